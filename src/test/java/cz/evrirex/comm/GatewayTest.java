/*
 * Drives a Gateway with ticks, pushes and hand-built replies, and reads each request it puts on
 * outQueue back as NEP variables. A request holds oid 63 with 3, oid 110 with a channel or a null,
 * one unchecked variable, and oid 114 with 9. A reply sets the online state, the device name and
 * the RF address. Repeated unanswered pushes turn the gateway offline.
 */
package cz.evrirex.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.nep.Otlv;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/** Polling one gateway and following its replies. */
class GatewayTest {

    /** The channel that the next request carries, or -1 when it asks for it with a null. */
    private static int requestedChannel(Gateway g) {
        // poll returns null on an empty queue, so calling this when no request was sent fails on
        // m.id.
        CommMsg m = g.outQueue.poll();
        assertEquals(CommMsg.MSG_PACKET, m.id);
        Packet p = (Packet) m.o;
        Otlv r = new Otlv(p.getData(), 0, p.fill);
        assertTrue(r.getVariable());
        assertEquals(63, r.oid);
        assertEquals(3, r.decodeUnsigned());
        assertTrue(r.getVariable());
        assertEquals(110, r.oid);
        int channel = r.type == Otlv.T_NULL ? -1 : (int) r.decodeUnsigned();
        // The third variable is read past without checks.
        assertTrue(r.getVariable());
        assertTrue(r.getVariable());
        assertEquals(114, r.oid);
        assertEquals(9, r.decodeUnsigned());
        return channel;
    }

    private static void reply(Gateway g, int channel) {
        byte[] b = new byte[100];
        Otlv w = new Otlv(b, 0, b.length);
        w.putUnsigned(63, 4);
        w.putString(1, "GW-1");
        w.putInt(110, 1, channel);
        w.putInt(114, 1, 9);
        w.putOctets(118, 1, new byte[] {0x12, 0x34, 0x56, 0x78});
        g.pktIn(new Otlv(b, 0, w.length()));
    }

    @Test
    void pollsEveryTimeoutTicksAndFollowsTheReplies() {
        Gateway g = new Gateway();
        g.outQueue = new LinkedBlockingQueue<>();
        // The 5 set here comes back as the requested channel, and the 9 comes back in oid 114 and
        // as Group in the tooltip.
        g.setConfig(5, 9);
        assertEquals(Gateway.UNKNOWN, g.online());
        // Four ticks send nothing and the fifth sends the first request.
        for (int i = 0; i < 4; i++) g.tick();
        assertTrue(g.outQueue.isEmpty());
        g.tick();
        assertEquals(5, requestedChannel(g));

        // The reply names channel 4, which differs from the configured 5, so the next request
        // still asks for 5.
        reply(g, 4);
        assertEquals(Gateway.ONLINE, g.online());
        assertEquals("GW-1", g.device);
        // The four octets of oid 118 are read big-endian: 12 34 56 78 gives 0x12345678.
        assertEquals(0x12345678, g.rfa);
        assertEquals("<html>Device: GW-1<br>RF Address: 12345678<br>Channel: 5<br>Group: 9</html>",
            g.getToolTip());
        g.push();
        assertEquals(5, requestedChannel(g));

        reply(g, 5);
        // Once a reply names the configured channel 5, the next push asks with a null channel.
        g.push();
        assertEquals(-1, requestedChannel(g));
        g.push();
        g.push();
        // These are the second and third pushes with no reply since the last one; clearing them
        // leaves the gateway still ONLINE.
        g.outQueue.clear();
        assertEquals(Gateway.ONLINE, g.online());
        // The fourth unanswered push turns the gateway OFFLINE, clears device, and asks for
        // channel 5 again.
        g.push();
        assertEquals(Gateway.OFFLINE, g.online());
        assertNull(g.device);
        assertEquals(5, requestedChannel(g));
    }
}
