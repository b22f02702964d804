/*
 * Checks that serialJThr and serialXThr each keep a single reading thread when setSerial is called
 * a second time, and that the reader has moved to the second line. Both implementations go through
 * the same steps in a loop, each with its own queue fed by the receive callback. A SLIP frame
 * written at the far end of the second pseudo-terminal pair must reach that queue. Each port
 * object is closed in finally, so a failed check does not leave its thread running into the next
 * pass.
 */
package zalvetix.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.comm.Slip8Packet;
import device.PtyPair;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The port threads under the program's walk and reads, on both serial libraries. */
class serialThrTest {

    /**
     * Counts live threads by exact name, so a reader left over from the first port would make the
     * count 2.
     */
    private static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    @Test
    void aSecondPortLeavesOneThreadReadingIt(@TempDir Path dir) throws Exception {
        byte[] data = {1, 2, 3};
        Slip8Packet tx = new Slip8Packet(100);
        tx.putPacket(data, data.length);
        for (String name : new String[] {"serialJThr", "serialXThr"}) {
            LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            serialThr s = name.equals("serialJThr") ? new serialJThr(e -> got.add(e.data)) : new serialXThr(e -> got.add(e.data));
            try (PtyPair one = new PtyPair(dir.resolve("1a").toString(), dir.resolve("1b").toString());
                 PtyPair two = new PtyPair(dir.resolve("2a").toString(), dir.resolve("2b").toString());
                 FileOutputStream far = new FileOutputStream(two.b)) {
                assertTrue(s.setSerial(one.a));
                assertTrue(s.setSerial(two.a));
                assertEquals(1, threads(name), name);
                // Writes the tx.fill encoded bytes to two.b, the far end of the second line, so
                // only a reader on two.a can deliver them.
                far.write(tx.getData(), 0, tx.fill);
                // If nothing arrives within 5 seconds, poll returns null and Arrays.copyOf throws.
                // Only the first three bytes are compared, so extra trailing bytes in the
                // delivered array are ignored.
                assertArrayEquals(data, Arrays.copyOf(got.poll(5, TimeUnit.SECONDS), data.length), name);
            } finally {
                s.close();
            }
        }
    }
}
