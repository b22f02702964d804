/*
 * Drives CommThread only through queues, as its owner does: the test owns the out queue that
 * CommThread reports on, and takes CommThread's own input queue from the first message, MSG_QUEUE.
 * Transport choices and packets to send go into that input queue. Data from the far end comes back
 * on out as MSG_PACKET. Serial traffic is checked as Slip8Packet frames at the far end of a
 * PtyPair, and UDP traffic as raw datagrams on a loopback socket.
 */
package cz.evrirex.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.PtyPair;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The transports behind CommThread, driven by its messages as its owner does. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CommThreadTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue.
     */
    private final LinkedBlockingQueue<CommMsg> out = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<CommMsg> in;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void start() throws Exception {
        // The new object is not kept; everything after this goes through the queues, starting with
        // the handover of its input queue.
        new CommThread(out);
        CommMsg ready = take(CommMsg.MSG_QUEUE);
        in = (LinkedBlockingQueue<CommMsg>) ready.o;
    }

    /**
     * Waits at most five seconds and fails on a timeout or on a message with another id, so a
     * missing or unexpected report ends the test instead of blocking it.
     */
    private CommMsg take(int id) throws InterruptedException {
        CommMsg m = out.poll(5, TimeUnit.SECONDS);
        assertNotNull(m);
        assertEquals(id, m.id);
        return m;
    }

    /**
     * A Packet sized exactly to its bytes.
     */
    private static Packet packet(byte... b) {
        Packet p = new Packet(b.length);
        p.put(b, b.length);
        return p;
    }

    /**
     * Encodes the bytes as one Slip8Packet frame and returns only the fill bytes, which are what
     * the far end writes to the line.
     */
    private static byte[] frame(byte... b) {
        Slip8Packet tx = new Slip8Packet(100);
        tx.putPacket(b, b.length);
        return Arrays.copyOf(tx.getData(), tx.fill);
    }

    @Test
    void serialCommSendsFramedPacketsAndReceivesCheckedOnes(@TempDir Path dir) throws Exception {
        try (PtyPair line = new PtyPair(dir.resolve("a").toString(), dir.resolve("b").toString());
             FileInputStream farIn = new FileInputStream(line.b);
             FileOutputStream farOut = new FileOutputStream(line.b)) {
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_SER, line.a));
            in.put(new CommMsg(CommMsg.MSG_PACKET, packet((byte) 1, (byte) 0xc0, (byte) 3)));
            Slip8Packet rx = new Slip8Packet(100);
            // Single bytes are read until decode reports a whole frame; the 0xc0 byte inside the
            // payload must come back unchanged.
            while (!rx.decode((byte) farIn.read())) { }
            assertArrayEquals(new byte[] {1, (byte) 0xc0, 3}, rx.clone(0));

            // Changing the frame's second byte spoils it, so only the good frame written after it
            // may show up on out.
            byte[] bad = frame((byte) 9, (byte) 9);
            bad[1] = 8;
            farOut.write(bad);
            farOut.write(frame((byte) 4, (byte) 5, (byte) 6));
            Packet p = (Packet) take(CommMsg.MSG_PACKET).o;
            assertArrayEquals(new byte[] {4, 5, 6}, p.clone(0));

            // A null serial name closes the transport; after the pause, a frame from the far end
            // must produce no message within half a second.
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_SER, null));
            Thread.sleep(200);
            farOut.write(frame((byte) 7));
            assertNull(out.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void udpCommSendsAndReceivesDatagrams() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            // The target is host:port text, and the peer's ephemeral port means the test needs no
            // fixed port.
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_UDP, "127.0.0.1:" + peer.getLocalPort()));
            in.put(new CommMsg(CommMsg.MSG_PACKET, packet((byte) 7, (byte) 8, (byte) 9)));
            DatagramPacket d = new DatagramPacket(new byte[100], 100);
            peer.receive(d);
            assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOf(d.getData(), d.getLength()));

            // Replying to the source address of the received datagram reaches the socket
            // CommThread sent from, and the two bytes must come back as a MSG_PACKET.
            peer.send(new DatagramPacket(new byte[] {1, 2}, 2, d.getSocketAddress()));
            Packet p = (Packet) take(CommMsg.MSG_PACKET).o;
            assertArrayEquals(new byte[] {1, 2}, p.clone(0));
        }
    }

    @Test
    void aTransportThatCannotOpenIsReportedAsNoCommAndALaterOneWorks(@TempDir Path dir) throws Exception {
        try (PtyPair line = new PtyPair(dir.resolve("a").toString(), dir.resolve("b").toString());
             FileInputStream farIn = new FileInputStream(line.b)) {
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_SER, line.a));
            // A path that does not exist is reported as MSG_NO_COMM, and so is a UDP target whose
            // port is not a number.
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_SER, dir.resolve("none").toString()));
            take(CommMsg.MSG_NO_COMM);
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_UDP, "127.0.0.1:port"));
            take(CommMsg.MSG_NO_COMM);
            // Reopening the first end must still work, so a failed open leaves the thread taking
            // new transport commands.
            in.put(new CommMsg(CommMsg.MSG_COMMUNICATOR_SER, line.a));
            in.put(new CommMsg(CommMsg.MSG_PACKET, packet((byte) 2)));
            Slip8Packet rx = new Slip8Packet(100);
            while (!rx.decode((byte) farIn.read())) { }
            assertArrayEquals(new byte[] {2}, rx.clone(0));
        }
        // Checked after the pair is closed: no report beyond the two MSG_NO_COMM messages may have
        // arrived.
        assertTrue(out.isEmpty());
    }
}
