/*
 * Runs the library's Main with System.out redirected into a buffer and checks chosen lines of what
 * it printed: a title line, hex dump lines, an address line and two text lines.
 */
package Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The library's example. */
class MainTest {

    @Test
    void examplePrintsADumpAnAddressAndPorts() {
        // The real stream is kept so the finally block can put it back even when main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\n");
        assertEquals("Packet", lines[0]);
        assertTrue(lines[1].startsWith("00000000: 00 01 02 03"));
        // Offset 0x120 is 288 bytes, or eighteen sixteen-byte lines, so the line indexes asserted
        // here depend on the dump's exact line count.
        assertTrue(lines[19].startsWith("00000120: 20 21 22 23 24 25 26 27 28 29 2a 2b"));
        assertEquals("addr = 65537", lines[21]);
        assertEquals("?", lines[22]);
        assertEquals("SISA", lines[23]);
    }
}
