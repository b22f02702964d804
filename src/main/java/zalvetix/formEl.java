package zalvetix;

import cz.evrirex.nep.Otlv;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One control of a device form: the editor of one device value, with its unit after it, and the
 * label that the form puts in its left column. A setType method chooses how the value is shown,
 * checked and written back; before any, the value is shown as Otlv.decode() and never written.
 */
public class formEl extends JPanel {
    private static final int T_NONE = 0, T_BYTE = 1, T_STRING = 2, T_INT = 3, T_UINT = 4,
        T_FLOAT = 5, T_IP4 = 6, T_LIST_STRING = 7, T_LIST_INT = 8, T_LIST_UINT = 9;

    private final int oid;
    private final int index;
    private final boolean ro;
    private final JLabel lname;
    private final JTextField text = new JTextField(10);
    private final JComboBox<Object> list = new JComboBox<>();
    private int type = T_NONE;
    private int size;           // most bytes or characters, 0 for no limit
    private double min, max;    // limits of the device value
    private double mult = 1.0;  // shown value = device value * mult
    private Object value;       // what setValue showed last, null before

    public formEl(int oid, int index, String ro, String unit, String name, String desc) {
        super(new BorderLayout(4, 0));
        this.oid = oid;
        this.index = index;
        this.ro = "true".equals(ro);
        lname = new JLabel(name);
        if (!desc.isEmpty()) lname.setToolTipText(desc);
        text.setEditable(!this.ro);
        list.setEnabled(!this.ro);
        add(text, BorderLayout.CENTER);
        if (!unit.isEmpty()) add(new JLabel(unit), BorderLayout.EAST);
    }

    public int getOid() { return oid; }
    public int getIndex() { return index; }
    public JLabel getLname() { return lname; }

    /** Text-like controls stretch across the form's row. */
    public boolean isFilled() {
        return type == T_BYTE || type == T_STRING || type == T_IP4;
    }

    public void setTypeByte(int size) { type = T_BYTE; this.size = size; }
    public void setTypeString(int maxlen) { type = T_STRING; size = maxlen; }
    public void setTypeIp4() { type = T_IP4; }
    public void setTypeInt(long min, long max, double m) { setNumber(T_INT, min, max, m); }
    public void setTypeUInt(long min, long max, double m) { setNumber(T_UINT, min, max, m); }
    public void setTypeFloat(float min, float max, double m) { setNumber(T_FLOAT, min, max, m); }
    public void setTypeListString() { setList(T_LIST_STRING); }
    public void setTypeListInt() { setList(T_LIST_INT); }
    public void setTypeListUInt() { setList(T_LIST_UINT); }

    private void setNumber(int t, double min, double max, double m) {
        type = t;
        this.min = min;
        this.max = max;
        mult = m;
    }

    private void setList(int t) {
        type = t;
        remove(text);
        add(list, BorderLayout.CENTER);
    }

    /** Adds a listInt or listString item; def selects it. */
    public void addListValue(Object item, boolean def) {
        list.addItem(item);
        if (def) list.setSelectedItem(item);
    }

    /** Shows the value the device sent and takes it as the unchanged value. */
    public void setValue(Otlv otlv) {
        switch (type) {
            case T_BYTE:
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < otlv.len; i++) sb.append(String.format("%02x ", otlv.data[i]));
                text.setText(sb.toString());
                break;
            case T_STRING: text.setText(otlv.decodeString()); break;
            case T_INT: text.setText(scaled(otlv.decodeInteger())); break;
            case T_UINT: text.setText(scaled(otlv.decodeUnsigned())); break;
            case T_FLOAT: text.setText(decimal(otlv.decodeFloat() * mult, 7)); break;
            case T_LIST_STRING: select(otlv.decodeString()); break;
            case T_LIST_INT: select(otlv.decodeInteger()); break;
            case T_LIST_UINT: select(otlv.decodeUnsigned()); break;
            default: text.setText(otlv.decode()); break;
        }
        value = current();
    }

    private String scaled(long v) {
        if (mult == 1.0) return Long.toString(v);
        return decimal(v * mult, 15);
    }

    /** d rounded to the given significant digits, with no trailing zeros. */
    private static String decimal(double d, int digits) {
        return new BigDecimal(d).round(new MathContext(digits)).stripTrailingZeros().toPlainString();
    }

    private void select(Object key) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (key.equals(keyOf(list.getItemAt(i)))) {
                list.setSelectedIndex(i);
                return;
            }
        }
        Object item;
        if (key instanceof Long) item = new listInt((Long) key);
        else item = new listString((String) key);
        list.addItem(item);
        list.setSelectedItem(item);
    }

    private static Object keyOf(Object item) {
        if (item instanceof listInt) return ((listInt) item).getKey();
        return ((listString) item).getKey();
    }

    private Object current() {
        return type >= T_LIST_STRING ? list.getSelectedItem() : text.getText();
    }

    /** True when the shown value differs from the one setValue showed; never when read-only. */
    public boolean isChanged() {
        return !ro && value != null && !value.equals(current());
    }

    /**
     * Puts the shown value with this oid and index. Returns 1, or 0 with nothing put when the
     * input does not parse or breaks its limits.
     */
    public int writeValue(Otlv otlv) {
        String s = text.getText().trim();
        try {
            switch (type) {
                case T_BYTE:
                    String[] hex = s.isEmpty() ? new String[0] : s.split("\\s+");
                    if (size > 0 && hex.length > size) return 0;
                    byte[] b = new byte[hex.length];
                    for (int i = 0; i < hex.length; i++) {
                        int v = Integer.parseInt(hex[i], 16);
                        if (v < 0 || v > 255) return 0;
                        b[i] = (byte) v;
                    }
                    otlv.putOctets(oid, index, b);
                    return 1;
                case T_STRING:
                    s = text.getText();
                    if (size > 0 && s.length() > size) return 0;
                    otlv.putString(oid, index, s);
                    return 1;
                case T_INT:
                case T_UINT:
                    long l = Math.round(Double.parseDouble(s) / mult);
                    if (l < min || l > max) return 0;
                    if (type == T_INT) otlv.putInt(oid, index, (int) l);
                    else otlv.putUnsigned(oid, index, (int) l);
                    return 1;
                case T_FLOAT:
                    float f = (float) (Double.parseDouble(s) / mult);
                    if (f < min || f > max) return 0;
                    otlv.putFloat(oid, index, f);
                    return 1;
                case T_IP4:
                    if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return 0;
                    for (String p : s.split("\\.")) {
                        if (Integer.parseInt(p) > 255) return 0;
                    }
                    otlv.putIpAddress(oid, index, s);
                    return 1;
                case T_LIST_STRING:
                    otlv.putString(oid, index, ((listString) list.getSelectedItem()).getKey());
                    return 1;
                case T_LIST_INT:
                    otlv.putInt(oid, index, (int) ((listInt) list.getSelectedItem()).getKey());
                    return 1;
                case T_LIST_UINT:
                    otlv.putUnsigned(oid, index, (int) ((listInt) list.getSelectedItem()).getKey());
                    return 1;
                default:
                    return 0;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
