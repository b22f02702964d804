/*
 * Checks text conversions against exact strings: Dump's hex dump, TimeConv's time formats, and
 * RfAddress's parsing, printing and byte forms.
 */
package cz.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.evrirex.waco.RfAddress;

import org.junit.jupiter.api.Test;

/** Text forms of dumps, times and RF addresses. */
class UtilsTest {

    @Test
    void hexDumpPrintsSixteenBytesALine() {
        byte[] b = new byte[18];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (0x3e + i);
        // The short last line pads the fourteen missing byte columns with 42 spaces, three for
        // each byte, and pads the text column with spaces, so both lines align.
        assertEquals("00000000: 3e 3f 40 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d  |>?@ABCDEFGHIJKLM|\n"
            + "00000010: 4e 4f" + " ".repeat(42) + "  |NO              |\n", Dump.hexDump(b, b.length));
        assertEquals("", Dump.hexDump(b, 0));
    }

    @Test
    void timesAreShownInHoursMinutesAndSeconds() {
        // Every input is in milliseconds: 3723456 is 1 h 2 min 3.456 s, and secs2hours drops the
        // fraction.
        assertEquals("1:02:03", TimeConv.secs2hours(3723456));
        assertEquals("1:02:03.456", TimeConv.milisecs2hours(3723456));
        assertEquals("65.432", TimeConv.milsec2sec(65432));
        // milsec2hours adds a space on each side and leaves out leading parts that are zero, so
        // 65000 prints as 1:05.000.
        assertEquals(" 1:02:03.456 ", TimeConv.milsec2hours(3723456));
        assertEquals(" 1:05.000 ", TimeConv.milsec2hours(65000));
        assertEquals(" 5.000 ", TimeConv.milsec2hours(5000));
    }

    @Test
    void rfAddressesReadAndWriteTheirTextForms() throws Exception {
        assertEquals(0, RfAddress.fromText(" broadcast "));
        // g 5 gives 0x10005, with 1 in the upper 16 bits and 5 in the lower.
        assertEquals(0x10005, RfAddress.fromText("g 5"));
        assertEquals(0x01020304, RfAddress.fromText("0x01020304"));
        assertThrows(Exception.class, () -> RfAddress.fromText(" "));
        assertThrows(Exception.class, () -> RfAddress.fromText("x1"));
        assertEquals("Broadcast", RfAddress.toText(0));
        assertEquals("G: 5", RfAddress.toText(0x10005));
        // An upper half of 2 prints as ?? followed by that upper value, unlike the G form shown
        // for 1.
        assertEquals("?? 2", RfAddress.toText(0x20000));
        // Other addresses print as eight upper-case hex digits.
        assertEquals("0102A3F4", RfAddress.toText(0x0102a3f4));
        byte[] b = new byte[6];
        RfAddress.toByte(0x8899aabb, b, 2);
        // toByte and fromByte round-trip at an offset, including an address with its top bit set.
        assertEquals(0x8899aabb, RfAddress.fromByte(b, 2));
    }
}
