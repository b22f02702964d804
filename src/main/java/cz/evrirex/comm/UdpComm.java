/*
 * UDP transport that sends each packet as one datagram to a fixed IPv4 host and port. rx posts
 * each received datagram as a Packet. It uses a 10 ms receive timeout, so a quiet socket ends rx
 * and returns control to CommThread. tick can optionally send an empty datagram every
 * zeroPacketInterval milliseconds.
 */
package cz.evrirex.comm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.util.concurrent.LinkedBlockingQueue;

public class UdpComm extends Communicator {
    private String hostname;
    private int dstPort;
    private int srcPort;
    private DatagramSocket sock;
    private Inet4Address addr;
    private DatagramPacket dp;
    private long lastTime;
    private byte[] dummyData;
    public boolean sendZeroPacket = false;
    public int zeroPacketInterval = 5000;

    public UdpComm(String host, int dstPort) throws Exception {
        commonInit(host, dstPort);
    }

    public UdpComm(String hoststring) throws Exception {

        // Accepts "host" or "host:port". The port goes through Integer.decode, so "0x475" also
        // works; without a port, 1141 is used.
        String[] strings = hoststring.split(":");
        if (strings.length == 0)
            throw new Exception();

        int dstp;
        if (strings.length > 1)
            dstp = Integer.decode(strings[1]);
        else
            dstp = 1141;

        commonInit(strings[0], dstp);
    }

    private void commonInit(String host, int dstPort) throws Exception {
        dummyData = new byte[1];
        lastTime = System.currentTimeMillis();
        this.dstPort = dstPort;
        srcPort = -1;
        // The cast requires the host to resolve to an IPv4 address; otherwise the constructor
        // throws before a socket is opened.
        addr = (Inet4Address) Inet4Address.getByName(host);
        // Bound to a local port picked by the system; replies must come back to it.
        sock = new DatagramSocket();
        // One outgoing DatagramPacket is reused; send only swaps its data and length.
        dp = new DatagramPacket(dummyData, 0, addr, dstPort);
        // Receive buffer of 1500 bytes. Any longer datagram is cut to this size.
        dpin = new DatagramPacket(new byte[1500], 1500);
        hostname = host;
    }

    /**
     * Send errors are ignored, so a failed send leaves no trace.
     */
    private void send(byte[] data, int len) {
        try {
            dp.setData(data, 0, len);
            sock.send(dp);
        } catch (Exception ex) {
        }
    }

    @Override
    public void msgIn(CommMsg msg) {
        // nothing
    }

    @Override
    public void tx(Packet pkt) {
        send(pkt.getData(), pkt.fill);
    }

    DatagramPacket dpin;

    @Override
    public void rx(LinkedBlockingQueue outq) {

        while (true) {
            try {
                sock.setSoTimeout(10);
                // receive() shrinks the length to the last datagram, restore full buffer
                dpin.setLength(dpin.getData().length);
                sock.receive(dpin);
            } catch (Exception ex) {
                // The receive timeout, or any other error, ends this rx call. That includes use
                // after close, when sock is null.
                return;
            }
            try {
                // Copies the buffer because dpin is reused for the next datagram.
                Packet pkt = new Packet(dpin.getData().clone());
                pkt.fill = dpin.getLength();
                outq.put(new CommMsg(CommMsg.MSG_PACKET, pkt));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() {
        if (sock != null) {
            sock.close();
            sock = null;
        }
        if (addr != null)
            addr = null;
    }

    @Override
    public void tick() {
        long t = System.currentTimeMillis();
        // Example: with the default 5000, a tick 5001 ms after lastTime qualifies. lastTime moves
        // on even when sendZeroPacket is false.
        if (t - lastTime > zeroPacketInterval) {
            lastTime = t;

            if (sendZeroPacket)
                send(dummyData, 0);
        }
    }

    @Override
    public String toString() {
        return String.format("%s:%d", hostname, dstPort);
    }
}
