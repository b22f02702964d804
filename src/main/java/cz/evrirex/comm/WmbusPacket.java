/*
 * Packet with a fixed 255-byte buffer and an rssi field that callers fill in.
 */
package cz.evrirex.comm;

public class WmbusPacket  extends Packet {
    public static final int NO_RSSI = 1000;

    public int rssi;

    public WmbusPacket() {
        super(255);
    }
}
