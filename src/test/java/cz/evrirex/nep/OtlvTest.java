/*
 * Writes NEP variables of every type into one 300-byte buffer through a writing Otlv, then reads
 * them back with a second Otlv limited to the written length. Each read checks the oid, index,
 * type and decoded value. Puts without an index come back with index -1.
 */
package cz.evrirex.nep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** NEP variables encoded and decoded again. */
class OtlvTest {
    private final byte[] buf = new byte[300];
    private final Otlv w = new Otlv(buf, 0, buf.length);

    /**
     * The reader shares buf with the writer but sees only the w.length() bytes written so far.
     */
    private Otlv read() {
        return new Otlv(buf, 0, w.length());
    }

    private static void next(Otlv r, int oid, int index, int type) {
        assertTrue(r.getVariable());
        assertEquals(oid, r.oid);
        assertEquals(index, r.index);
        assertEquals(type, r.type);
    }

    @Test
    void everyTypeRoundTrips() {
        String longText = "longer than fifteen bytes";
        w.putString(1, "caf\u00e9");
        w.putOctets(300, 200, new byte[] {1, 2, 3});
        w.putInt(2, -200);
        w.putInt(3, 0);
        w.putInt(4, 5, 8388608);
        w.putUnsigned(5, (int) 3000000000L);
        w.putIpAddress(6, "127.0.0.5");
        w.putFloat(7, 1, -2.5f);
        w.putNull(8, 0);
        w.putString(9, longText);

        Otlv r = read();
        next(r, 1, -1, Otlv.T_STRING);
        assertEquals("caf\u00e9", r.decode());
        next(r, 300, 200, Otlv.T_OCTETS);
        assertEquals("0x01 0x02 0x03 ", r.decode());
        next(r, 2, -1, Otlv.T_NUMBER);
        // Numbers take as few bytes as they need: -200 needs 2, and 8388608 needs 4 because it is
        // one past the largest 3-byte signed value, 8388607.
        assertEquals(2, r.len);
        assertEquals(-200, r.decodeInteger());
        next(r, 3, -1, Otlv.T_NUMBER);
        assertEquals(0, r.decodeInteger());
        next(r, 4, 5, Otlv.T_NUMBER);
        assertEquals(4, r.len);
        assertEquals(8388608, r.decodeInteger());
        next(r, 5, -1, Otlv.T_UNUMBER);
        // The cast makes 3000000000 negative as an int, yet T_UNUMBER must decode it back to
        // 3000000000.
        assertEquals(3000000000L, r.decodeUnsigned());
        next(r, 6, -1, Otlv.T_IP);
        assertEquals("127.0.0.5", r.decode());
        next(r, 7, 1, Otlv.T_FLOAT);
        // The float is stored as an IEEE 754 single in big-endian order, so -2.5 is c0 20 00 00.
        assertArrayEquals(new byte[] {(byte) 0xc0, 0x20, 0, 0}, r.data);
        assertEquals(-2.5f, r.decodeFloat());
        next(r, 8, 0, Otlv.T_NULL);
        assertEquals("<null>", r.decode());
        next(r, 9, -1, Otlv.T_STRING);
        // A string longer than fifteen bytes must still come back at its full length.
        assertEquals(longText.length(), r.len);
        assertEquals(longText, r.decodeString());
        assertFalse(r.getVariable());
    }

    @Test
    void aTruncatedVariableIsNotRead() {
        w.putString(1, "abc");
        // With the last byte cut off, getVariable must return false rather than read a partial
        // value.
        assertFalse(new Otlv(buf, 0, w.length() - 1).getVariable());
    }
}
