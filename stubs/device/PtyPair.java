/*
 * Part of the device stand-in: the serial line it sits on, two pseudo-terminals joined by socat.
 * Tests use it as a plain line too.
 */
package device;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;

/** Two pseudo-terminals joined by socat: what is written to one end is read at the other. */
public final class PtyPair implements Closeable {
    public final String a;
    public final String b;
    private final Process socat;

    public PtyPair(String a, String b) throws IOException, InterruptedException {
        this.a = a;
        this.b = b;
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(Files.exists(Path.of(a)) && Files.exists(Path.of(b))); i++) {
            Thread.sleep(50);
        }
        if (!Files.exists(Path.of(b))) throw new IOException("socat made no pseudo-terminals");
    }

    @Override
    public void close() {
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
