/*
 * SLIP framing with a trailing CRC8. putPacket encodes a frame: END, escaped payload, escaped
 * complemented CRC, END. decode is a four-state parser fed one byte at a time. It rebuilds the
 * unescaped payload in this packet's own buffer and reports when a frame passes the CRC check.
 */
package cz.evrirex.comm;

import cz.evrirex.crc.Crc8;

/**
 * Slip packet with CRC8
 *
 */
public class Slip8Packet extends Packet {
    private final static byte END = (byte)0xc0;
    private final static byte ESC = (byte)0xdb;
    private final static byte ESC_END = (byte)0xdc;
    private final static byte ESC_ESC = (byte)0xdd;
    private int slipState;

    /**
     *
     * @param size valid data size, maximal booking doubled
     */
    public Slip8Packet(int size){
        // Every payload byte and the CRC can double when escaped, plus two END bytes. Example:
        // size 1024 gives (1025)*2+2 = 2052.
        super( (size +1)*2 +2);

    }

    private void putSingle( byte b ){
        super.put(b);
    }

    @Override
    public void put(byte b ){
        // END and ESC inside data become two-byte escapes, so END only ever appears as a frame
        // boundary.
        switch( b ){
            case END:
                putSingle(ESC);
                putSingle(ESC_END);
                break;
            case ESC:
                putSingle(ESC);
                putSingle(ESC_ESC);
                break;

            default:
                putSingle(b);
                break;
        }
    }

    public void putPacket(byte[] d, int len){
        int i=0;
        // The CRC starts at 0xff and is taken over the raw bytes before escaping. Its complement
        // is appended and escaped like data.
        char crc = 0xff;
        putSingle(END);
        while( len-- >0 ){
            crc = Crc8.crc8(crc, (char) d[i] );
            put(d[i++]);
        }
        put( (byte)(~crc) ); //CRC
        putSingle(END);
    }

    public void putPacket(Packet p){
        putPacket( p.getData(),p.fill);
    }

    public boolean decode(byte b){
        // States: 0 waits for END; 1 follows an END; 2 is inside a frame; 3 follows an ESC.
        switch(slipState){
            case 0:
                if( b == END )
                    slipState = 1;
                break;
            case 1:
                // Repeated END bytes between frames are ignored.
                if( b == END )
                    break; // double END
                // The first data byte after END starts a new frame, discarding whatever the buffer
                // held.
                fill = 0;
                if( b == ESC){
                    slipState = 3;
                }else{
                    slipState = 2;
                    putSingle(b);
                }
                break;
            case 2:
                if( b == END ){
                    slipState = 1;
                    // The check covers the payload together with its received CRC byte. If it
                    // fails, state 1 means the next byte restarts the frame, so the failed frame
                    // is dropped.
                    if( Crc8.checkCrc(data, fill ) ){
                        fill--; // drop crc
                        return true;
                    }
                }
                if( b == ESC ){
                    slipState = 3;
                    break;
                }
                putSingle(b);
                break;

            case 3:
                if( b == ESC_ESC) {
                    slipState = 2;
                    putSingle(ESC);
                    break;
                }
                if( b == ESC_END) {
                    slipState = 2;
                    putSingle(END);
                    break;
                }
                // An ESC followed by anything else drops the frame until the next END.
                slipState = 0;
                break;
        }
        return false;
    }
}
