/*
 * Tests formEl, the form control for one device variable, outside any window. sent() encodes a
 * value with Otlv and places a reader on it as the device would deliver it, and setValue shows
 * that value. written() calls writeValue and decodes what the control put, checking OID 20 and
 * index 3, or returns null after checking that nothing was written. The cases cover scaled
 * numbers, strings, octets, IPv4 addresses, lists, and read-only or never-read controls.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.nep.Otlv;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** How a form control shows a device value, and what it writes back. */
class formElTest {

    /** A variable as the device sends it. */
    private static Otlv sent(Consumer<Otlv> put) {
        byte[] b = new byte[100];
        Otlv w = new Otlv(b, 0, b.length);
        put.accept(w);
        // A second Otlv over only the written bytes reads them back; getVariable moves it onto the
        // first variable so oid, index and type are set.
        Otlv r = new Otlv(b, 0, w.length());
        r.getVariable();
        return r;
    }

    /** What the control writes, read back; null when it writes nothing. */
    private static Otlv written(formEl e) {
        byte[] b = new byte[100];
        Otlv w = new Otlv(b, 0, b.length);
        // A zero return must leave the buffer empty, so a refused value is never half written.
        if (e.writeValue(w) == 0) {
            assertEquals(0, w.length());
            return null;
        }
        Otlv r = new Otlv(b, 0, w.length());
        r.getVariable();
        assertEquals(20, r.oid);
        assertEquals(3, r.index);
        return r;
    }

    private static <T> T part(formEl e, Class<T> type) {
        for (Component c : e.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }

    private static JTextField text(formEl e) {
        return part(e, JTextField.class);
    }

    private static formEl control(String ro) {
        // A third argument of "true" makes the control read-only, and the last argument becomes
        // the name label's tooltip, as the last test shows.
        return new formEl(20, 3, ro, "s", "Period :", "seconds");
    }

    @Test
    void numbersAreShownScaledAndWrittenBackWithinTheirLimits() {
        formEl i = control("");
        // Limits are in device units: -55 shows as -5.5, typed -7.2 is written as -72, and 10.1
        // would be 101, over the max of 100, so nothing is written.
        i.setTypeInt(-100, 100, 0.1);
        i.setValue(sent(o -> o.putInt(20, 3, -55)));
        assertEquals("-5.5", text(i).getText());
        assertFalse(i.isChanged());
        text(i).setText("-7.2");
        assertTrue(i.isChanged());
        Otlv w = written(i);
        assertEquals(Otlv.T_NUMBER, w.type);
        assertEquals(-72, w.decodeInteger());
        text(i).setText("10.1");
        assertNull(written(i));
        text(i).setText("ten");
        assertNull(written(i));
        // Text that does not parse leaves the control unfilled as well as unwritten.
        assertFalse(i.isFilled());

        formEl u = control("");
        // Unsigned limits reach past 16 bits: 70000 is the max and is written, while 70001 is
        // refused.
        u.setTypeUInt(0, 70000, 1);
        u.setValue(sent(o -> o.putUnsigned(20, 3, 65535)));
        assertEquals("65535", text(u).getText());
        text(u).setText("70000");
        w = written(u);
        assertEquals(Otlv.T_UNUMBER, w.type);
        assertEquals(70000, w.decodeUnsigned());
        text(u).setText("70001");
        assertNull(written(u));

        formEl f = control("");
        // Floats scale the same way: 215 shows as 21.5, 30.5 is written as 305, and 125.1 would be
        // 1251, above 1250.
        f.setTypeFloat(-400f, 1250f, 0.1);
        f.setValue(sent(o -> o.putFloat(20, 3, 215f)));
        assertEquals("21.5", text(f).getText());
        text(f).setText("30.5");
        w = written(f);
        assertEquals(Otlv.T_FLOAT, w.type);
        assertEquals(305f, w.decodeFloat());
        text(f).setText("125.1");
        assertNull(written(f));
    }

    @Test
    void textOctetsAndAddressesKeepTheirForm() {
        formEl s = control("");
        // The argument is the maximum length, so five characters are written and six are refused.
        s.setTypeString(5);
        s.setValue(sent(o -> o.putString(20, 3, "abc")));
        assertEquals("abc", text(s).getText());
        assertTrue(s.isFilled());
        text(s).setText("abcde");
        assertEquals("abcde", written(s).decodeString());
        text(s).setText("abcdef");
        assertNull(written(s));

        formEl h = control("");
        // At most two octets; a hex pair may drop its leading zero, so 01 2 writes 0x01 0x02,
        // while a third pair or non-hex text is refused.
        h.setTypeByte(2);
        h.setValue(sent(o -> o.putOctets(20, 3, new byte[] {0x0a, (byte) 0xff})));
        assertEquals("0a ff ", text(h).getText());
        text(h).setText("01 2");
        Otlv w = written(h);
        assertEquals(Otlv.T_OCTETS, w.type);
        assertEquals("0x01 0x02 ", w.decode());
        text(h).setText("01 02 03");
        assertNull(written(h));
        text(h).setText("zz");
        assertNull(written(h));

        formEl ip = control("");
        ip.setTypeIp4();
        ip.setValue(sent(o -> o.putIpAddress(20, 3, "127.0.0.1")));
        assertEquals("127.0.0.1", text(ip).getText());
        text(ip).setText("127.0.0.2");
        w = written(ip);
        assertEquals(Otlv.T_IP, w.type);
        assertEquals("127.0.0.2", w.decode());
        // Each part must fit in a byte, and text that is not a dotted address, such as a host
        // name, is refused.
        text(ip).setText("127.0.0.256");
        assertNull(written(ip));
        text(ip).setText("localhost");
        assertNull(written(ip));

        // Without a setType call the value still shows, but the control never writes.
        formEl none = control("");
        none.setValue(sent(o -> o.putUnsigned(20, 3, 7)));
        assertEquals("7", text(none).getText());
        text(none).setText("8");
        assertNull(written(none));
    }

    @Test
    void listsSelectByKeyAndTakeUnknownKeys() {
        formEl u = control("");
        u.setTypeListUInt();
        u.addListValue(new listInt(1, "One"), false);
        // The item added with true is selected before any value arrives.
        u.addListValue(new listInt(2, "Two"), true);
        JComboBox<?> box = part(u, JComboBox.class);
        assertEquals("Two", box.getSelectedItem().toString());
        u.setValue(sent(o -> o.putUnsigned(20, 3, 1)));
        assertEquals("One", box.getSelectedItem().toString());
        assertFalse(u.isChanged());
        box.setSelectedIndex(1);
        assertTrue(u.isChanged());
        Otlv w = written(u);
        assertEquals(Otlv.T_UNUMBER, w.type);
        assertEquals(2, w.decodeUnsigned());
        // A key missing from the list is added as a new item shown by its number, so the list
        // grows from 2 items to 3.
        u.setValue(sent(o -> o.putUnsigned(20, 3, 5)));
        assertEquals("5", box.getSelectedItem().toString());
        assertEquals(3, box.getItemCount());

        formEl s = control("");
        s.setTypeListString();
        s.addListValue(new listString("A", "Automatic"), true);
        s.addListValue(new listString("M", "Manual"), false);
        s.setValue(sent(o -> o.putString(20, 3, "M")));
        assertEquals("Manual", part(s, JComboBox.class).getSelectedItem().toString());
        // A string list writes the key M, not the shown text Manual.
        assertEquals("M", written(s).decodeString());

        formEl i = control("");
        // An integer list with no items still shows the device value and writes it back.
        i.setTypeListInt();
        i.setValue(sent(o -> o.putInt(20, 3, -10)));
        assertEquals("-10", part(i, JComboBox.class).getSelectedItem().toString());
        w = written(i);
        assertEquals(Otlv.T_NUMBER, w.type);
        assertEquals(-10, w.decodeInteger());
    }

    @Test
    void readOnlyAndUnreadControlsAreNeverChanged() {
        formEl ro = control("true");
        ro.setTypeString(0);
        ro.setValue(sent(o -> o.putString(20, 3, "x")));
        assertFalse(text(ro).isEditable());
        // Text set from code on a read-only control, or on one that never got a value, does not
        // count as a change.
        text(ro).setText("y");
        assertFalse(ro.isChanged());

        formEl unread = control("");
        unread.setTypeString(0);
        text(unread).setText("y");
        assertFalse(unread.isChanged());
        assertEquals("seconds", unread.getLname().getToolTipText());
    }
}
