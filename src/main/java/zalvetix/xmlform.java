/*
 * Builds a Swing form for one device type from an XML description and turns its fields into
 * request packets and back. readForm loads the XML file for a type and subtype, and createPanel
 * lays out labelled formEl fields, registering each data field under a doubleKey of oid and index.
 * The Read and Write buttons set the read/write mode and notify the owning listener. The caller
 * then pulls packets in batches with getQuery, which walks klist with a shared cursor, and feeds
 * reply packets to recvPkt to fill values. action enables or disables both buttons based on the
 * queue message type.
 */
package zalvetix;

import cz.evrirex.nep.Otlv;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class xmlform implements eventListener {

    /**
     * Keys in the order their fields appear in the XML; getQuery walks this list by index, so it
     * fixes the order of variables in outgoing packets.
     */
    private final ArrayList<doubleKey> klist;
    /**
     * Lookup from key to field, used both to skip duplicate keys while building and to route
     * incoming values in recvPkt.
     */
    private final HashMap<doubleKey, formEl> items;
    private Document document;
    private String errmsg;
    private String name;
    private JPanel panel;
    private JButton btw;
    private JButton btr;
    public int tabindex;
    private final eventListener evt;
    /**
     * Cursor into klist for the next getQuery batch; lastposition keeps the start of the current
     * batch so qtype 2 can resend it.
     */
    private int position;
    private int lastposition;
    /**
     * Selects MSG_SET (true) or MSG_GET (false) in getQuery; set only by the Write and Read button
     * handlers.
     */
    private boolean btwrite = false;
    /**
     * Can be overridden by the device element's maxmsgs attribute in createPanel.
     */
    private int maxmsgs = 10;  // maximum of items in one packet

    /**
     * @param evt - event listener - send msgQueue
     */
    public xmlform(eventListener evt) {
        // evt is the listener told about Read/Write presses; items and klist start empty and are
        // filled by createPanel.
        items = new HashMap<>();
        klist = new ArrayList<>();
        this.evt = evt;
    }

    /**
     *
     * @param ev - message queue from main form
     */
    @Override
    public void action(msgQueue ev) {
        // The buttons exist only after createPanel reached at least one row, so the null check
        // covers forms not yet read or empty; btr is created together with btw, so checking one is
        // enough.
        if (btw != null) {
            btw.setEnabled(ev.type == 0);
            btr.setEnabled(ev.type == 0);
        }
    }

    /**
     * store the packet to form - fill data values
     *
     * @param otlv - packet buffer
     * @param all - true to read all variables from the packet
     * @return number of filled items
     */
    public int recvPkt(Otlv otlv, boolean all) {
        doubleKey k;
        int r = 0;
        formEl e;

        if (all) {
            // In bulk mode each call to getVariable moves to the next variable, and its oid and
            // index pick the field; variables with no matching field are skipped and not counted.
            while (otlv.getVariable()) {
                k = new doubleKey(otlv.oid, otlv.index);
                e = items.get(k);
                if (e != null) {
                    e.setValue(otlv);
                    r++;
                }
            }
        } else {
            // Single mode uses the variable already current in otlv without advancing, and leaves
            // r at 0.
            k = new doubleKey(otlv.oid, otlv.index);
            e = items.get(k);
            if (e != null) {
                e.setValue(otlv);
            }
        }
        return r;
    }

    /**
     * get the packet with requests
     *
     * @param qtype - type of request to build
     * @return packet to send out
     */
    public byte[] getQuery(int qtype) {
        byte[] result = null;
        formEl el;

        // qtype == 1 ... read all
        // qtype == 2 ... repeat last
        // other ... go to next
        int count = 0;
        // Every packet is encoded into this fixed 200-byte buffer and then trimmed to
        // otlv.length() bytes.
        byte[] buf = new byte[200];
        // Example with 25 keys and maxmsgs 10 in read mode: qtype 1 sends keys 0 to 9, a later
        // call with another qtype sends 10 to 19, the next sends 20 to 24, and a further call
        // finds nothing and returns null.
        if (qtype == 1) {
            position = 0;
            lastposition = 0;
        } else if (qtype == 2) {
            position = lastposition;
        } else {
            lastposition = position;
        }
        Otlv otlv = new Otlv(buf, 0, buf.length);
        if (btwrite) {
            otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_SET);
        } else {
            otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_GET);
        }
        // In write mode only changed fields that wrote more than zero bytes are counted, so one
        // batch may scan past more than maxmsgs keys to collect its entries.
        while (count < maxmsgs && position < klist.size()) {
            doubleKey k = klist.get(position++);
            el = null;
            if (k != null) {
                el = items.get(k);
            }
            if (el != null) {
                if (btwrite) {
                    if (el.isChanged()) {
                        if (el.writeValue(otlv) > 0)
                            count++;
                    }
                } else {
                    // A read request carries only oid and index with a null value for each field.
                    otlv.putNull(el.getOid(), el.getIndex());
                    count++;
                }
            }
        }
        if (count > 0) {
            // When a write batch ends exactly at the end of the list, an extra unsigned variable
            // is appended and position is moved past the list size, so the next non-reset call
            // sends nothing and returns null.
            if (btwrite && (position == klist.size())) {
                position++;
                otlv.putUnsigned(15, 2);
            } 
            // If no entry was added, for example in write mode with no changed fields, result
            // stays null.
            result = new byte[otlv.length()];
            System.arraycopy(buf, 0, result, 0, result.length);
        }
        return result;
    }

    /**
     * read the configuration parameters from XML
     *
     * @param type of device
     * @param subtype of device
     * @return >0 ok, 0 no elements, -1 file not found, -2 error reading file
     */
    public int readForm(int type, int subtype) {
        // The file name is built from the configured path, e.g. type 3 and subtype 1 give
        // "type3.1.xml" in that directory.
        String s = String.format("%s%stype%d.%d.xml",
                xmlconfig.getPath(null),
                File.separator, type, subtype);
        document = null;
        errmsg = null;
        int ret = -1;
        File f = new File(s);
        if (f.canRead()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(f);
                // A parsed file returns the row count from createPanel, which is 0 when no device
                // or form element is found.
                ret = createPanel();
            } catch (IOException | ParserConfigurationException | SAXException e) {
                // Read, parser setup and parse errors all return -2, with the exception message
                // kept for getErrMsg.
                errmsg = e.getMessage();
                ret = -2;
            }
        } else {
            errmsg = "File not found\n" + s;
        }
        return ret;
    }

    /**
     * get the error message after readForm execution
     *
     * @return error message
     */
    public String getErrMsg() {
        return errmsg;
    }

    /**
     * get the panel with all the components
     *
     * @return JPanel
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * get the name of panel
     *
     * @return string with panel name
     */
    public String getPanelName() {
        return name;
    }

    /*
    private methods 
     */
    private int createPanel() {
        // Lays out the form in a GridBagLayout: column 0 holds labels anchored east through cs,
        // column 1 holds the fields through cs1. Each element, group or buttons block takes one
        // row; afterwards a filler row and a Write/Read row are added. Returns the number of rows
        // used, so a form with three plain elements returns 5.
        NodeList list;
        Element root = null;
        Element form = null;
        Element group = null;
        int row = 0;

        panel = new JPanel(new GridBagLayout());
        list = document.getElementsByTagName("device");
        if (list != null) {
            // Only the first device element and, inside it, the first form element are used.
            root = (Element) list.item(0);
        }
        if (root != null) {
            name = root.getAttribute("name");
            String q = root.getAttribute("maxmsgs");
            if (!q.isEmpty()) {
                // When the attribute is present, 5 is passed as the fallback for toInt; when it is
                // absent, maxmsgs keeps its current value.
                maxmsgs = xmlconfig.toInt(q, 5);
            }
            list = root.getElementsByTagName("form");
            if (list != null) {
                form = (Element) list.item(0);
            }
        }
        if (form != null) {
            GridBagConstraints cs = new GridBagConstraints();
            cs.insets = new Insets(2, 2, 2, 2);
            cs.gridx = 0;
            cs.gridy = 0;
            cs.gridwidth = 1;
            cs.gridheight = 1;
            cs.fill = GridBagConstraints.NONE;
            cs.anchor = GridBagConstraints.EAST;

            GridBagConstraints cs1 = new GridBagConstraints();
            cs1.insets = new Insets(2, 2, 2, 2);
            cs1.gridx = 1;
            cs1.gridy = 0;
            cs1.gridwidth = GridBagConstraints.REMAINDER;
            cs1.gridheight = 1;
            cs1.fill = GridBagConstraints.HORIZONTAL;
            cs1.anchor = GridBagConstraints.WEST;
            cs1.weightx = 1.0;

            list = form.getChildNodes(); // elements, group, buttons
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n instanceof Element) {
                    formEl el;
                    // form is reused as the current child element; the child list was already
                    // taken from the form element, so the loop still walks it.
                    form = (Element) n;
                    if (form.getTagName().equals("element")) {
                        el = createElement(form, false);
                        if (el != null) {
                            doubleKey k = new doubleKey(el.getOid(), el.getIndex());
                            klist.add(k);
                            items.put(k, el);
                            cs.gridy = row;
                            cs1.gridy = row++;
                            // A filled field spans the remaining columns and stretches
                            // horizontally; otherwise it keeps its preferred size in column 1.
                            if (el.isFilled()) {
                                cs1.gridwidth = GridBagConstraints.REMAINDER;
                                cs1.fill = GridBagConstraints.HORIZONTAL;
                                cs1.weightx = 1.0;
                            } else {
                                cs1.gridwidth = 1;
                                cs1.fill = GridBagConstraints.NONE;
                                cs1.weightx = 0.0;
                            }
                            panel.add(el.getLname(), cs);
                            panel.add(el, cs1);
                        }
                    } else if (form.getTagName().equals("group")) {
                        // A group becomes one row: its name as a label in column 0 and a nested
                        // GridBagLayout panel in column 1 holding the group's fields side by side.
                        String nn = form.getAttribute("name");
                        JLabel lb = new JLabel(nn + " : ");
                        JPanel jpl = new JPanel(new GridBagLayout());
                        NodeList list2 = form.getChildNodes();
                        cs.gridy = row;
                        cs1.gridy = row++;
                        cs1.gridwidth = 1;
                        cs1.fill = GridBagConstraints.NONE;
                        cs1.weightx = 0.0;
                        panel.add(lb, cs);
                        panel.add(jpl, cs1);
                        // Inside the nested panel both constraints restart at row 0; each field
                        // moves the pair two columns right, so label and field alternate across
                        // one row.
                        cs.gridy = 0;
                        cs1.gridy = 0;
                        for (int j = 0; j < list2.getLength(); j++) {
                            n = list2.item(j);
                            if (n instanceof Element) {
                                form = (Element) n;
                                if (form.getTagName().equals("element")) {
                                    el = createElement(form, false);
                                    if (el != null) {
                                        if (el.isFilled()) {
                                            cs1.gridwidth = GridBagConstraints.REMAINDER;
                                            cs1.fill = GridBagConstraints.HORIZONTAL;
                                            cs1.weightx = 1.0;
                                        } else {
                                            cs1.gridwidth = 1;
                                            cs1.fill = GridBagConstraints.NONE;
                                            cs1.weightx = 0.0;
                                        }
                                        // Group fields are registered in klist and items like
                                        // top-level fields, so they take part in queries and
                                        // replies.
                                        doubleKey k = new doubleKey(el.getOid(), el.getIndex());
                                        jpl.add(el.getLname(), cs);
                                        jpl.add(el, cs1);
                                        klist.add(k);
                                        items.put(k, el);
                                        cs.gridx += 2;
                                        cs1.gridx += 2;
                                    }
                                }
                            }
                        }
                        // The column reset lets the next top-level row go back to columns 0 and 1;
                        // gridy is set again from row there.
                        cs.gridx = 0;
                        cs1.gridx = 1;
                    } else if (form.getTagName().equals("buttons")) {
                        // The buttons block is placed only in column 1, with no label, inside a
                        // single-row grid.
                        JPanel jpl = new JPanel(new GridLayout(1, 0, 2, 2));
                        jpl.setBorder(new TitledBorder(""));
                        NodeList list2 = form.getChildNodes();
                        cs.gridy = row;
                        cs1.gridy = row++;
                        cs1.gridwidth = 1;
                        cs1.fill = GridBagConstraints.NONE;
                        cs1.weightx = 0.0;
                        panel.add(jpl, cs1);
                        cs.gridy = 0;
                        cs1.gridy = 0;
                        for (int j = 0; j < list2.getLength(); j++) {
                            n = list2.item(j);
                            if (n instanceof Element) {
                                form = (Element) n;
                                if (form.getTagName().equals("button")) {
                                    // Buttons are created with bt true, which lets them through
                                    // without an oid or duplicate check, and they are not added to
                                    // klist or items, so getQuery and recvPkt never touch them.
                                    el = createElement(form, true);
                                    if (el != null) {
                                        if (el.isFilled()) {
                                            cs1.gridwidth = GridBagConstraints.REMAINDER;
                                            cs1.fill = GridBagConstraints.HORIZONTAL;
                                            cs1.weightx = 1.0;
                                        } else {
                                            cs1.gridwidth = 1;
                                            cs1.fill = GridBagConstraints.NONE;
                                            cs1.weightx = 0.0;
                                        }
                                        jpl.add(el.getLname(), cs);
                                        jpl.add(el, cs1);
                                        cs.gridx += 2;
                                        cs1.gridx += 2;
                                    }
                                }
                            }
                        }
                        cs.gridx = 0;
                        cs1.gridx = 1;
                    }
                }
            }
            // Built only when at least one row was added, so btw and btr stay null for an empty
            // form.
            if (row > 0) {
                // The filler takes all extra vertical space, pushing the rows above to the top.
                cs.gridy = row++;
                cs.fill = GridBagConstraints.VERTICAL;
                cs.weighty = 1.0;
                Box.Filler filler = new Box.Filler(null, null, null);
                panel.add(filler, cs);

                JPanel jpz = new JPanel(new GridLayout(1, 1, 2, 2));
                jpz.setBorder(BorderFactory.createTitledBorder(""));
                btw = new JButton("Write");
                btw.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        writeAction(e);
                    }
                });
                jpz.add(btw);
                btr = new JButton("Read");
                btr.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        readAction(e);
                    }
                });
                jpz.add(btr);

                // The Write/Read pair goes into column 1 of the last row, anchored east.
                cs1.gridy = row++;
                cs1.fill = GridBagConstraints.NONE;
                cs1.weightx = 0.0;
                cs1.anchor = GridBagConstraints.EAST;
                panel.add(jpz, cs1);
            }
        } else {
            errmsg = "No element form";
        }
        return row;
    }

    /**
     * Reads the attributes of one element or button node and creates a formEl typed by the type
     * attribute. Returns null for a non-button whose oid is not above 0 or whose oid and index key
     * is already registered.
     */
    private formEl createElement(Element n, boolean bt) {
        formEl el = null;
        doubleKey dk;
        String sid = n.getAttribute("oid");
        String idx = n.getAttribute("index");
        String nn = n.getAttribute("name");
        String type = n.getAttribute("type");
        String ro = n.getAttribute("ro");
        String desc = n.getAttribute("description");
        String unit = n.getAttribute("unit");
        String mu = n.getAttribute("multiplier");
        double m = 1.0;
        // A multiplier attribute wins over divider; a divider d gives 1/d, e.g. "10" gives 0.1,
        // while a divider of 0 leaves the factor at 1.0.
        if (!mu.isEmpty()) {
            m = xmlconfig.toDouble(mu, 1.0);
        } else {
            mu = n.getAttribute("divider");
            if (!mu.isEmpty()) {
                m = xmlconfig.toDouble(mu, 1.0);
                if (m != 0.0) {
                    m = 1.0 / m;
                } else {
                    m = 1.0;
                }
            }
        }
        // Both values are parsed with -1 passed as the fallback.
        int id = xmlconfig.toInt(sid, -1);
        int index = xmlconfig.toInt(idx, -1);
        dk = new doubleKey(id, index);
        // The precedence is bt || (id > 0 && !containsKey), so the duplicate check applies only to
        // non-button fields.
        if (bt || id > 0 && !items.containsKey(dk)) {
            // The label text is the name attribute followed by " :".
            el = new formEl(id, index, ro, unit, nn + " :", desc);
            if (null != type) {
                switch (type) {
                    case "hex":
                        sid = n.getAttribute("size");
                        el.setTypeByte(xmlconfig.toInt(sid, 0));
                        break;
                    case "string":
                        sid = n.getAttribute("maxlen");
                        idx = n.getAttribute("list");
                        // A string field becomes a list when list is "true"; otherwise maxlen sets
                        // its length, with 0 as fallback.
                        if ("true".equals(idx)) {
                            el.setTypeListString();
                            addListItems(0, el, n);
                        } else {
                            el.setTypeString(xmlconfig.toInt(sid, 0));
                        }   break;
                    case "integer":
                        sid = n.getAttribute("list");
                        if ("true".equals(sid)) {
                            el.setTypeListInt();
                            addListItems(1, el, n);
                        } else {
                            sid = n.getAttribute("min");
                            idx = n.getAttribute("max");
                            // Without min or max attributes the fallbacks are -32768 and 32767;
                            // the multiplier m is passed to the field together with the range.
                            long l1 = xmlconfig.toLong(sid, -32768L);
                            long l2 = xmlconfig.toLong(idx, 32767);
                            el.setTypeInt(l1, l2, m);
                        }   break;
                    case "unsigned":
                        sid = n.getAttribute("list");
                        if ("true".equals(sid)) {
                            el.setTypeListUInt();
                            addListItems(2, el, n);
                        } else {
                            sid = n.getAttribute("min");
                            idx = n.getAttribute("max");
                            long l1 = xmlconfig.toLong(sid, -32768L);
                            long l2 = xmlconfig.toLong(idx, 32767);
                            el.setTypeUInt(l1, l2, m);
                        }   break;
                    case "float":
                        sid = n.getAttribute("min");
                        idx = n.getAttribute("max");
                        float l1 = xmlconfig.toFloat(sid, -32768f);
                        float l2 = xmlconfig.toFloat(idx, 32767f);
                        el.setTypeFloat(l1, l2, m);
                        break;
                    case "ip4":
                        el.setTypeIp4();
                        break;
                    // An unknown type leaves the field without any setType call.
                    default:
                        break;
                }
            }
        }
        return el;
    }

    /**
     * Switching to read mode before notifying evt makes the following getQuery calls build MSG_GET
     * packets.
     */
    private void readAction(ActionEvent e) {
        msgQueue msg;

        btwrite = false;
        msg = new msgQueue(1, null, this);
        evt.action(msg);
    }

    private void writeAction(ActionEvent e) {
        msgQueue msg;

        // Switching to write mode before notifying evt makes the following getQuery calls build
        // MSG_SET packets carrying only changed fields.
        btwrite = true;
        msg = new msgQueue(1, null, this);
        evt.action(msg);
    }

    /**
     * Adds each item child of n as a list choice: npri 1 or 2 parses key as a long with 0 as
     * fallback, any other value keeps key as a string. Items with an empty key are skipped, and
     * default="true" marks the item as the default one.
     */
    private void addListItems(int npri, formEl el, Element n) {
        NodeList list;
        Node n1;

        list = n.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            n1 = list.item(i);
            if (n1 instanceof Element) {
                // n is reused for the current item; the child list was taken before the loop, so
                // this does not change what is iterated.
                n = (Element) n1;
                if (n.getTagName().equals("item")) {
                    String key = n.getAttribute("key");
                    String lname = n.getAttribute("name");
                    String def = n.getAttribute("default");
                    if (!key.isEmpty()) {
                        if (npri == 1 || npri == 2) {
                            long k = xmlconfig.toLong(key, 0);
                            el.addListValue(new listInt(k, lname), def.equals("true"));
                        } else {
                            el.addListValue(new listString(key, lname), def.equals("true"));
                        }
                    }
                }
            }
        }
    }
}
