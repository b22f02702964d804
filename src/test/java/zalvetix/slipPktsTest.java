/*
 * Checks that slipPkts and Slip8Packet agree on SLIP framing in both directions. A frame built by
 * Slip8Packet is fed byte by byte into slipPkts. A frame sent through a real Serial port by
 * slipPkts.sendJSlip is read at the far pty end and decoded by Slip8Packet. Finally the same frame
 * with one bit flipped must be rejected by both decoders.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.comm.Slip8Packet;
import device.PtyPair;
import cz.lorlelix.Serial;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's SLIP framing and the library's must agree on the wire. */
class slipPktsTest {
    // END and ESC inside the data are escaped
    private static final byte[] DATA = {1, (byte) 0xc0, 2, (byte) 0xdb, 3};

    /**
     * ORs every decode result, so the answer is true if any byte of the frame completes a packet.
     */
    private static boolean decodes(Slip8Packet rx, byte[] frame) {
        boolean ok = false;
        for (byte b : frame) ok |= rx.decode(b);
        return ok;
    }

    @Test
    void slipPktsAndSlip8PacketReadEachOthersFrames(@TempDir Path dir) throws Exception {
        Slip8Packet tx = new Slip8Packet(100);
        tx.putPacket(DATA, DATA.length);
        slipPkts in = new slipPkts();
        int last = 0;
        // Only the return value for the last byte is kept; 1 there means the byte completed an
        // accepted packet.
        for (int i = 0; i < tx.fill; i++) last = in.putByte(tx.getData()[i]);
        assertEquals(1, last);
        byte[] got = in.getLastPacket();
        assertArrayEquals(DATA, Arrays.copyOf(got, DATA.length));
        // Five data bytes come back as six, the sixth being the CRC byte.
        assertEquals(DATA.length + 1, got.length); // with the CRC byte

        byte[] frame;
        try (PtyPair line = new PtyPair(dir.resolve("a").toString(), dir.resolve("b").toString());
             FileInputStream far = new FileInputStream(line.b)) {
            Serial port = new Serial();
            assertTrue(port.open(line.a));
            // The count that sendJSlip returns sizes the buffer, so readFully waits for exactly
            // that many bytes at line.b.
            frame = new byte[slipPkts.sendJSlip(port, DATA)];
            new DataInputStream(far).readFully(frame);
            port.close();
        }
        Slip8Packet rx = new Slip8Packet(100);
        assertTrue(decodes(rx, frame));
        assertArrayEquals(DATA, rx.clone(0));

        // Flips the low bit of the second frame byte. Slip8Packet must then report no packet, and
        // slipPkts must return -1 on the final byte.
        frame[1] ^= 1;
        assertFalse(decodes(new Slip8Packet(100), frame));
        slipPkts damaged = new slipPkts();
        for (byte b : frame) last = damaged.putByte(b);
        assertEquals(-1, last);
    }
}
