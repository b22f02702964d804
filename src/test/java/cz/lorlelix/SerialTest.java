/*
 * Exercises Serial over a PtyPair: one end is opened as the port while the test reads and writes
 * the other end through plain file streams. It checks that opening a missing path fails and that
 * an empty read returns 0 only after the timeout. It also checks that pending bytes come back in
 * one read, that write reports each byte sent, and that a read after close returns -1.
 */
package cz.lorlelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.PtyPair;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The serial port calls the program's serial thread rests on. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialTest {

    @Test
    void readsWithinItsTimeoutAndWritesEveryByte(@TempDir Path dir) throws Exception {
        Serial port = new Serial();
        assertFalse(port.open(dir.resolve("none").toString()));
        try (PtyPair line = new PtyPair(dir.resolve("a").toString(), dir.resolve("b").toString());
             FileInputStream farIn = new FileInputStream(line.b);
             FileOutputStream farOut = new FileOutputStream(line.b)) {
            assertTrue(port.open(line.a));
            port.setBaud("115200", "8N1");
            // With 200 set, the empty read below must take at least 150 ms.
            port.setTimeout(200, 0);
            byte[] buf = new byte[10];
            long start = System.nanoTime();
            assertEquals(0, port.read(buf, buf.length));
            assertTrue(System.nanoTime() - start >= 150_000_000L);

            farOut.write(new byte[] {1, 2, 3});
            assertEquals(3, port.read(buf, buf.length));
            assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buf, 3));

            assertEquals(2, port.write("hi"));
            byte[] hi = new byte[2];
            // readFully blocks until both bytes arrive, so the check does not depend on how the
            // line splits them.
            new DataInputStream(farIn).readFully(hi);
            assertArrayEquals("hi".getBytes(), hi);
            port.close();
            assertEquals(-1, port.read(buf, buf.length));
        }
    }
}
