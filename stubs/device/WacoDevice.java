/*
 * Stand-in for a WACO device on the far end of the serial line. socat makes a pseudo-terminal
 * pair: one end is linked to a name in the serial port list (/dev/ttyUSBwaco by default), the
 * device reads and writes the other. It takes SLIP/CRC8 frames, reads the NEP request with Otlv
 * and answers GET, GETNEXT and SET from a small table of typed variables: oid 1 the device name,
 * oid 2 and 3 the type and subtype (1.1, the shipped form type1.1.xml), and one variable for each
 * element of that form.
 */
package device;

import cz.evrirex.comm.Slip8Packet;
import cz.evrirex.nep.Otlv;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

public class WacoDevice implements Runnable, Closeable {
    public static final String PORT = "/dev/ttyUSBwaco";

    private static class Var {
        final int oid, index, type;
        final byte[] data;

        Var(Otlv v) {
            oid = v.oid;
            index = v.index;
            type = v.type;
            data = v.data;
        }
    }

    /** variables in (oid, index) order */
    private final TreeMap<Long, Var> table = new TreeMap<>();
    private final PtyPair line;
    private final Path end;
    private final InputStream in;
    private final OutputStream out;

    /** Starts the device on the given port name. */
    public WacoDevice(String port) throws IOException, InterruptedException {
        end = Files.createTempDirectory("waco").resolve("device");
        line = new PtyPair(port, end.toString());
        in = new FileInputStream(end.toFile());
        out = new FileOutputStream(end.toFile());

        byte[] b = new byte[300];
        Otlv t = new Otlv(b, 0, b.length);
        t.putString(1, "WACO stand-in");
        t.putUnsigned(2, 1);
        t.putUnsigned(3, 1);
        t.putOctets(10, new byte[] {1, 2, 3, 4});
        t.putString(11, "Lab");
        t.putString(12, "A");
        t.putInt(13, -5);
        t.putInt(14, 0);
        t.putUnsigned(16, 60);
        t.putUnsigned(17, 115200);
        t.putFloat(18, 215f);
        t.putIpAddress(19, "127.0.0.1");
        t.putUnsigned(21, 1, 3);
        t.putUnsigned(21, 2, 7);
        Otlv v = new Otlv(b, 0, t.length());
        while (v.getVariable()) store(v);

        Thread thread = new Thread(this, "WacoDevice");
        thread.setDaemon(true);
        thread.start();
    }

    private static long key(int oid, int index) {
        return ((long) oid << 16) + index + 1;
    }

    private Var store(Otlv v) {
        Var var = new Var(v);
        table.put(key(v.oid, v.index), var);
        return var;
    }

    private static void put(Otlv r, Var v) {
        if (v == null) return;
        r.oid = v.oid;
        r.index = v.index;
        r.type = v.type;
        r.len = v.data.length;
        r.data = v.data;
        r.putOID();
    }

    @Override
    public void run() {
        Slip8Packet rx = new Slip8Packet(300);
        byte[] buf = new byte[256];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    // the wake-up flood and frames with a bad CRC never decode
                    if (rx.decode(buf[i])) answer(rx.getData(), rx.fill);
                }
            }
        } catch (IOException e) {
            // the pseudo-terminal went away: the device is closed
        }
    }

    private void answer(byte[] req, int len) throws IOException {
        Otlv q = new Otlv(req, 0, len);
        if (!q.getVariable() || q.oid != Otlv.MSGTYPE) return;
        long msg = q.decodeUnsigned();
        byte[] b = new byte[1000];
        Otlv r = new Otlv(b, 0, b.length);
        r.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_RESPONSE);
        while (q.getVariable()) {
            long k = key(q.oid, q.index);
            if (msg == Otlv.MSG_GET) {
                put(r, table.get(k));
            } else if (msg == Otlv.MSG_GETNEXT) {
                Map.Entry<Long, Var> next = table.higherEntry(k);
                if (next != null) put(r, next.getValue());
            } else if (msg == Otlv.MSG_SET && table.containsKey(k)) {
                put(r, store(q));
            }
        }
        Slip8Packet tx = new Slip8Packet(b.length);
        tx.putPacket(b, r.length());
        out.write(tx.getData(), 0, tx.fill);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        line.close();
        in.close();
        out.close();
        Files.deleteIfExists(end);
        Files.deleteIfExists(end.getParent());
    }

    /** Runs the device on the port named first on the command line, or on PORT, until killed. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : PORT;
        final WacoDevice device = new WacoDevice(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    device.close();
                } catch (IOException e) {
                    // nothing left to close
                }
            }
        });
        System.out.println("WACO device stand-in on " + port + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
