/*
 * Describes the fixed SLRF packet header layout and the well-known port numbers, and reads or
 * writes header fields in a raw byte array. Destination and source are four-byte big-endian
 * addresses handled by RfAddress, followed by one byte each for port, info and tid. Arrays passed
 * in must hold at least the header.
 */
package cz.evrirex.waco;

public class SlrfHdr {

    public static final int PORT_PING       = 1;
    public static final int PORT_LINK       = 2;
    public static final int PORT_JOIN       = 3;
    public static final int PORT_SECURITY   = 4;
    public static final int PORT_FREQ       = 5;
    public static final int PORT_MGMT       = 6;
    public static final int PORT_WOR        = 7;
    public static final int PORT_HELLO      = 8;
    public static final int PORT_TRACE      = 9;

    public static final int PORT_TEST       =   31;
    public static final int PORT_VIRTCHAN   =   32;
    public static final int PORT_CONFIG     =   33;
    public static final int PORT_SISA       =   34;
    public static final int PORT_NEP        =   35;
    public static final int PORT_SLIP       =   36;
    public static final int PORT_SISA_TX    =   37;


    /**
     * The sum of the field widths: 4 + 4 + 1 + 1 + 1.
     */
    public static final int SLRF_HDR_SIZE = 11;

    public static final int SLRF_DSTA_OFFS = 0;
    public static final int SLRF_SRCA_OFFS = 4;
    public static final int SLRF_PORT_OFFS = 8;
    public static final int SLRF_INFO_OFFS = 9;
    public static final int SLRF_TID_OFFS = 10;

    public static int getDst(byte[] hdr) {
        return RfAddress.fromByte(hdr, SLRF_DSTA_OFFS);
    }

    public static int getSrc(byte[] hdr) {
        return RfAddress.fromByte(hdr, SLRF_SRCA_OFFS);
    }

    public static void putDst(byte[] hdr, int dst) {
        RfAddress.toByte(dst, hdr, SLRF_DSTA_OFFS);
    }

    public static void putSrc(byte[] hdr, int src) {
        RfAddress.toByte(src, hdr, SLRF_SRCA_OFFS);
    }

    public static int getPort(byte[] hdr) {
        // Masking keeps ports above 127 positive instead of negative.
        return hdr[SLRF_PORT_OFFS] & 0xFF;
    }

    public static int getTid(byte[] hdr) {
        return hdr[SLRF_TID_OFFS] & 0xFF;
    }
}
