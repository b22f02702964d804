/*
 * Serial-port transport that frames packets with SLIP and a CRC8 at 57600 baud, 8n1. The
 * constructor throws if the device cannot be opened, and CommThread then falls back to the dummy.
 * tx writes one encoded frame. rx drains the port in 20-byte chunks through a persistent decoder
 * and posts each complete frame.
 */
package cz.evrirex.comm;

import cz.lorlelix.Serial;

import java.util.concurrent.LinkedBlockingQueue;

public class SerialComm extends Communicator {
    public Serial port;
    boolean portOpened;
    private Slip8Packet rxPacket;
    private Slip8Packet txPacket;
    private byte[] data;
    private String device;

    public SerialComm(String device) throws Exception{
        this.device = device;
        port= new Serial();
        portOpened = port.open(device);
        if( !portOpened )
            throw new Exception();
        port.setBaud("57600", "8n1");
        port.setTimeout(10,0);
        rxPacket = new Slip8Packet(1024);
        txPacket = new Slip8Packet(1024);
        // Read chunk. Its size limits only how many bytes each read call returns.
        data = new byte[20];
   }

    @Override
    public void msgIn(CommMsg msg) {
        // nothing
    }

    @Override
    public void tx(Packet pkt) {
        txPacket.putPacket(pkt);
        port.write(txPacket.getData(), txPacket.fill);
        // Resets the frame buffer so the next tx starts from offset zero.
        txPacket.clear();
    }

    @Override
    public void rx(LinkedBlockingQueue outq) {
        int n, j;

        // Keeps reading until a read returns no bytes, so all pending input is handled in one rx
        // call.
        while(true) {
            n = port.read(data, data.length);
            if (n == 0)
                break;

            for (j = 0; j < n; j++) {
                // decode returns true only on a closing END with a valid CRC. rxPacket then holds
                // the payload without the CRC byte.
                if (rxPacket.decode(data[j]) == true) {
                    // Copies the fill bytes because rxPacket's buffer is reused for the next
                    // frame.
                    Packet pkt = new Packet(rxPacket.clone(0));
                    pkt.fill = rxPacket.fill;
                    try {
                        outq.put(new CommMsg(CommMsg.MSG_PACKET, pkt));
                    } catch (Exception ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

    }

    @Override
    public void close() {
        if( portOpened)
            port.close();
    }

    @Override
    public void tick() {
        // nothing
    }

    @Override
    public String toString() {
        return device;
    }
}
