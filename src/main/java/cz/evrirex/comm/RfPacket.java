package cz.evrirex.comm;

import cz.evrirex.nep.Otlv;
import cz.evrirex.waco.SlrfHdr;

/**
 * 63-byte RF frame: an 11-byte header, then the payload appended by put.
 */
public class RfPacket extends Packet {
        public static final int NO_RSSI = 1000;

    public int rssi;

    public RfPacket() {
        super(63);
    }

    public void setHeader(int a, int port, int tid){
        SlrfHdr.putDst(data,a);
        data[8] =(byte)(port & 0xff);
        data[10] =(byte)(tid & 0xff);
        // Port goes in byte 8 and tid in byte 10; fill = 11 makes later put calls append after the
        // header.
        fill = 11;
    }

    /**
     * change tid in packet header
     * @param tid new tid
     */
    public void setTid(int tid){
        // Rewrites only byte 10, so it can be called after the payload is added.
        data[10] =(byte)(tid & 0xff);
    }

    /**
     * set rf data to gateway packet
     *
     * @param size max size of returned packet
     * @return gateway packet with SlRF data
     */
    public Packet getGwPacket(int size){
        Packet pkt = new Packet( size );
        Otlv otlv = new Otlv(pkt.getData(), 0, size );
        otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_INFO);
        // Copies only fill bytes, so the unused tail of the 63-byte buffer is not sent.
        byte[] d = new byte[fill];
        System.arraycopy(data, 0,d,0, fill);
        otlv.putOctets(119,1, d );
        pkt.fill = otlv.length();
        return pkt;
    }

    /**
     * set rf data and WOR to gateway packet
     *
     * @param size max size of returned packet
     * @param wor WOR interval in ms
     * @return gateway packet with SlRF data
     */
    public Packet getGwPacket(int size, int wor){
        Packet pkt = new Packet( size );
        Otlv otlv = new Otlv(pkt.getData(), 0, size );
        otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_INFO);
        // Same as above, plus the WOR interval field before the frame data.
        otlv.putUnsigned(128,1, wor); //wor interval
        byte[] d = new byte[fill];
        System.arraycopy(data, 0,d,0, fill);
        otlv.putOctets(119,1, d );
        pkt.fill = otlv.length();
        return pkt;
    }

}
