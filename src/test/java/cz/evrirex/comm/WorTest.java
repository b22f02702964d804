/*
 * Unpacks the RF frame from a gateway packet and checks its header fields. Wor packets must carry
 * an interval of 3000 before the frame, address port PORT_WOR, and raise the tid by one modulo 128
 * with each packet. An RfPacket's gateway packet carries no interval and keeps the port and tid
 * set on it.
 */
package cz.evrirex.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.nep.Otlv;
import cz.evrirex.waco.SlrfHdr;

import org.junit.jupiter.api.Test;

/** Gateway packets that carry an RF frame. */
class WorTest {

    /** The RF frame inside a gateway packet; wor is the WOR interval it must carry, or -1. */
    private static byte[] frame(Packet p, int wor) {
        // Variables are read in this order: oid 63 with 6, an optional oid 128, then oid 119 with
        // index 1 whose data is the frame, and nothing after it.
        Otlv r = new Otlv(p.getData(), 0, p.fill);
        assertTrue(r.getVariable());
        assertEquals(63, r.oid);
        assertEquals(6, r.decodeUnsigned());
        assertTrue(r.getVariable());
        if (wor >= 0) {
            assertEquals(128, r.oid);
            assertEquals(wor, r.decodeUnsigned());
            assertTrue(r.getVariable());
        }
        assertEquals(119, r.oid);
        assertEquals(1, r.index);
        byte[] f = r.data;
        assertFalse(r.getVariable());
        return f;
    }

    @Test
    void worPacketsCarryTheFrameToPort7WithANewTid() {
        Wor wor = new Wor();
        byte[] a = frame(wor.getPacket(0x01020304, (byte) 0x55), 3000);
        byte[] b = frame(wor.getPacket(0x01020304), 3000);
        // With one payload byte the frame is 12 bytes and the payload sits at index 11; without a
        // payload the frame is exactly SLRF_HDR_SIZE long.
        assertEquals(12, a.length);
        assertEquals(0x01020304, SlrfHdr.getDst(a));
        assertEquals(SlrfHdr.PORT_WOR, SlrfHdr.getPort(a));
        assertEquals(0x55, a[11]);
        assertEquals(SlrfHdr.SLRF_HDR_SIZE, b.length);
        assertEquals((SlrfHdr.getTid(a) + 1) % 128, SlrfHdr.getTid(b));

        RfPacket rf = new RfPacket();
        rf.setHeader(0x10005, SlrfHdr.PORT_NEP, 1);
        rf.put((byte) 7);
        // The tid set here must appear unchanged in the frame, not one the gateway packet picks.
        rf.setTid(9);
        byte[] c = frame(rf.getGwPacket(100), -1);
        assertEquals(SlrfHdr.PORT_NEP, SlrfHdr.getPort(c));
        assertEquals(9, SlrfHdr.getTid(c));
        assertEquals(7, c[11]);
    }
}
