/*
 * Starts cz.evrirex.Serial in a separate JVM on one end of a PtyPair and reads its output line by
 * line. The program is expected to print a port list between a header and a dashed line, then an
 * open message, then a length line for each read. Bytes written at the far end must come back as a
 * length line and a hex line.
 */
package cz.evrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.PtyPair;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** cz.evrirex.Serial's own main, started as a user starts it. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialMainTest {

    @Test
    void mainListsThePortsAndPrintsWhatArrives(@TempDir Path dir) throws Exception {
        // The first path is the end the program opens, and it must appear in the detected port
        // list.
        try (PtyPair line = new PtyPair("/dev/ttyUSBmain", dir.resolve("far").toString());
             FileOutputStream far = new FileOutputStream(line.b)) {
            // The child uses the test's own java binary and native library path, and its stderr is
            // merged so error text arrives in the same stream.
            Process main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", "target/classes", "cz.evrirex.Serial", line.a).redirectErrorStream(true).start();
            try {
                BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream()));
                List<String> ports = new ArrayList<>();
                assertEquals("Detected ports:", out.readLine());
                // The line after the header is skipped unchecked.
                out.readLine();
                // Lines are collected until one starts with four dashes; if the stream ends first,
                // readLine returns null and startsWith throws.
                for (String l; !(l = out.readLine()).startsWith("----"); ) ports.add(l);
                assertTrue(ports.contains("/dev/ttyUSBmain"), ports.toString());
                assertEquals("Open device: /dev/ttyUSBmain", out.readLine());
                assertEquals("len:0", out.readLine()); // the port is open: nothing came within 1 s

                far.write(new byte[] {0x01, (byte) 0xab, 0x7f});
                String l;
                // Any number of empty reads may come before the written bytes arrive, so every
                // len:0 line is skipped.
                while ((l = out.readLine()).equals("len:0")) { }
                assertEquals("len:3", l);
                assertEquals("01 ab 7f ", out.readLine());
            } finally {
                // The child is ended even when an assertion fails, so no process outlives the
                // test.
                main.destroy();
            }
        }
    }
}
