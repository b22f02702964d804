/*
 * Walks one byte array of M-Bus data records with MbusVar, starting each record at the previous
 * offset plus the previous record's length. Each record's description, scaled value, storage
 * number, unit text, or raw vif and data bytes are checked. The last record must end exactly at
 * the array's end, and an unknown variable length must be refused.
 */
package cz.evrirex.mbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** M-Bus data records, decoded one after another as a telegram holds them. */
class MbusVarTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    void recordsOfEveryDataKindAreDecodedAndScaled() throws Exception {
        // Worked values: 10 27 00 00 read little-endian is 10000, and 10^-3 makes it 10.0; the BCD
        // bytes 78 56 34 12, read from the last byte, give 12345678, which 10^-3 makes 12345.678;
        // fe ff is -2 in 16 bits, which 10^-2 makes -0.02.
        byte[] t = bytes(
            0x01, 0x03, 0x2a,                           // 8 bit integer, energy 10^0
            0x84, 0x01, 0x13, 0x10, 0x27, 0x00, 0x00,   // 32 bit integer with a DIFE, volume 10^-3
            0x0c, 0x3b, 0x78, 0x56, 0x34, 0x12,         // 8 digit BCD, volume flow 10^-3
            0x02, 0x22, 0x05, 0x00,                     // 16 bit integer, on time in hours
            0x02, 0x61, 0xfe, 0xff,                     // 16 bit integer -2, temperature difference 10^-2
            0x0d, 0xfd, 0x0e, 0x03, 'a', 'b', 'c',      // variable length
            0x0f, 0x01, 0x02, 0xff);                    // manufacturer specific, to the end

        MbusVar v = new MbusVar(t, 0);
        assertEquals("Energy", v.description);
        assertEquals(42.0, v.value);
        int offs = v.length();

        v = new MbusVar(t, offs);
        assertEquals("Volume", v.description);
        assertEquals(10.0, v.value, 1e-9);
        // The DIF 0x84 gives storage bit 0 as zero, and its DIFE 0x01 adds bit 1, so the storage
        // number is 2.
        assertEquals(2, v.storage);
        offs += v.length();

        v = new MbusVar(t, offs);
        assertEquals("Volume Flow", v.description);
        assertEquals(12345.678, v.value, 1e-6);
        offs += v.length();

        v = new MbusVar(t, offs);
        assertEquals("On Time", v.description);
        assertEquals("hours", v.dim);
        assertEquals(5.0, v.value);
        offs += v.length();

        v = new MbusVar(t, offs);
        assertEquals("Temperature Difference", v.description);
        assertEquals(-0.02, v.value, 1e-9);
        offs += v.length();

        v = new MbusVar(t, offs);
        // vif keeps both bytes 0xfd and 0x0e, and data keeps the length byte 3 together with the
        // three characters.
        assertArrayEquals(bytes(0xfd, 0x0e), v.vif);
        assertArrayEquals(bytes(0x03, 'a', 'b', 'c'), v.data);
        offs += v.length();

        v = new MbusVar(t, offs);
        // A DIF of 0x0f takes every remaining byte as data.
        assertArrayEquals(bytes(0x01, 0x02, 0xff), v.data);
        assertEquals(t.length, offs + v.length());
    }

    @Test
    void anUnknownVariableLengthIsRefused() {
        // 0x0d announces a variable length, and a length byte of 0xfa must make construction
        // throw.
        assertThrows(Exception.class, () -> new MbusVar(bytes(0x0d, 0x13, 0xfa, 0, 0), 0));
    }
}
