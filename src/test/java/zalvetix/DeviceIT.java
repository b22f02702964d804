/*
 * Drives the whole program through its window against a WacoDevice on PORT, covering port opening,
 * walks, form read and write, closing form tabs, the Waco list and exit. Each test gets a fresh
 * settings home and device from startDevice. stopDevice disposes every window before it closes the
 * device. Helpers find form controls by OID on the event thread through Gui, and after each action
 * the test waits for a button to become enabled again, which marks the end of the program's read
 * or write.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvetix.Gui.button;
import static zalvetix.Gui.click;
import static zalvetix.Gui.edt;
import static zalvetix.Gui.find;
import static zalvetix.Gui.waitFor;

import cz.evrirex.comm.Slip8Packet;
import cz.evrirex.nep.Otlv;

import device.PtyPair;
import device.WacoDevice;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The program's jobs against the device stand-in, through its window. */
class DeviceIT {
    private static final String PORT = WacoDevice.PORT;
    private WacoDevice device;
    private Path home;

    @BeforeEach
    void startDevice() throws Exception {
        // The new home is set before the program starts, so forms and settings go to a folder of
        // this test only.
        home = Gui.newHome();
        device = new WacoDevice(PORT);
    }

    @AfterEach
    void stopDevice() throws Exception {
        Gui.closeAll();
        device.close();
    }

    /**
     * Returns once Walk device is enabled, which openPort waits for.
     */
    private mainwin startWithPort() throws Exception {
        mainwin w = Gui.start();
        Gui.openPort(w, PORT);
        return w;
    }

    /** The editor of the form element oid (its first index); call on the event thread. */
    private static JTextField field(mainwin w, int oid) {
        // Takes the first formEl with this OID in component order and its first JTextField, so for
        // an indexed OID this reaches index 1 only; other indexes need their own search, as in
        // readDeviceOpensTheFormAndReadsEveryValue.
        return find(find(w, formEl.class, e -> e.getOid() == oid), JTextField.class, x -> true);
    }

    private static String text(mainwin w, int oid) throws Exception {
        return edt(() -> field(w, oid).getText());
    }

    private static String choice(mainwin w, int oid) throws Exception {
        return edt(() -> String.valueOf(
            find(find(w, formEl.class, e -> e.getOid() == oid), JComboBox.class, x -> true).getSelectedItem()));
    }

    private static void type(mainwin w, int oid, String s) throws Exception {
        // setText runs on the event thread and is waited for, so a following click sees the new
        // text.
        Gui.onEdt(() -> field(w, oid).setText(s));
    }

    /** Read device, then waits for the read to end with the form open. */
    private static void readDevice(mainwin w) throws Exception {
        click(button(w, "Read device"));
        // Waits until some formEl exists and Read device is enabled again.
        waitFor("a read form", () -> find(w, formEl.class, e -> true) != null && button(w, "Read device").isEnabled());
    }

    @Test
    void portIsOpenedFromTheMenuAndReopenedAtTheNextStart() throws Exception {
        mainwin w = Gui.start();
        // Before a port is chosen, Walk device is disabled.
        assertFalse(edt(() -> button(w, "Walk device").isEnabled()));
        Gui.openPort(w, PORT);
        // After the close, the next start opens the same port by itself and marks it selected in
        // the menu.
        Gui.closeAll();

        mainwin again = Gui.start();
        assertTrue(edt(() -> button(again, PORT).isSelected()));
        assertTrue(edt(() -> button(again, "Walk device").isEnabled()));
    }

    @Test
    void walkPrintsEveryValueOfTheDevice() throws Exception {
        mainwin w = startWithPort();
        click(button(w, "Walk device"));
        // waitInfo returns the whole Info text once OID 21[2] is shown and the walk has ended.
        String info = Gui.waitInfo(w, "OID 21[2] : 7");
        // Each value prints as OID, an index in brackets when it has one, the list name when
        // known, then the value; octets print as 0x pairs, each followed by a space.
        assertTrue(info.startsWith("Reading ...\nOID 1 - Device name : WACO stand-in\nOID 2 : 1\nOID 3 : 1\n"), info);
        assertTrue(info.contains("\nOID 10 : 0x01 0x02 0x03 0x04 \nOID 11 : Lab\nOID 12 : A\nOID 13 : -5\n"), info);
        assertTrue(info.contains("\nOID 19 : 127.0.0.1\nOID 21[1] : 3\nOID 21[2] : 7"), info);
    }

    /** Reads the far end of a silent line and counts the good SLIP/CRC8 frames on it. */
    private static AtomicInteger countFrames(String far) throws Exception {
        // The counter is returned at once and raised by a daemon thread, so callers read it after
        // the traffic they expect.
        AtomicInteger frames = new AtomicInteger();
        FileInputStream in = new FileInputStream(far);
        Thread reader = new Thread(() -> {
            Slip8Packet rx = new Slip8Packet(300);
            byte[] b = new byte[256];
            try {
                // Bytes go through decode one at a time and each true result counts as one frame;
                // the loop ends on a read of 0 or -1, and an IOException ends the thread quietly.
                for (int n; (n = in.read(b)) > 0; ) {
                    for (int i = 0; i < n; i++) {
                        if (rx.decode(b[i])) frames.incrementAndGet();
                    }
                }
            } catch (IOException e) {
                // the line is gone
            }
        });
        // Daemon, so this reader cannot keep the JVM running after the tests.
        reader.setDaemon(true);
        reader.start();
        return frames;
    }

    @Test
    void walkWithNoAnswerTriesThreeTimesThenTimesOutAndALateAnswerStartsNoQuery() throws Exception {
        // Nothing answers on this line: its far end is only read by countFrames and written once
        // by the test.
        try (PtyPair line = new PtyPair("/dev/ttyUSBmute", home.resolve("far").toString());
             FileOutputStream out = new FileOutputStream(line.b)) {
            AtomicInteger frames = countFrames(line.b);
            mainwin w = Gui.start();
            Gui.openPort(w, line.a);
            click(button(w, "Walk device"));
            // The program reports the timeout in an Error dialog; message closes it so the walk
            // can end.
            assertEquals("Read timeout", Gui.message(Gui.dialog("Error")));
            Gui.waitInfo(w, "Read error !");
            // Three frames on the line means the query went out three times before the program
            // gave up.
            assertEquals(3, frames.get());

            byte[] b = new byte[100];
            Otlv r = new Otlv(b, 0, b.length);
            // A response with one string value, framed with Slip8Packet like the program's
            // queries, arrives after the walk has ended.
            r.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_RESPONSE);
            r.putString(1, "late");
            Slip8Packet tx = new Slip8Packet(b.length);
            tx.putPacket(b, r.length());
            out.write(tx.getData(), 0, tx.fill);
            // A second later the count must still be 3 and Info unchanged, so the late answer made
            // the program send nothing.
            Thread.sleep(1000);
            assertEquals(3, frames.get());
            assertEquals("Read error !", Gui.waitInfo(w, "Read error !"));
        }
    }

    @Test
    void readDeviceOpensTheFormAndReadsEveryValue() throws Exception {
        mainwin w = startWithPort();
        readDevice(w);
        JTabbedPane tabs = find(w, JTabbedPane.class, x -> true);
        // The main view is tab 0, so the read adds the form as tab 1.
        assertEquals("WACO 1.1", edt(() -> tabs.getTitleAt(1)));
        assertEquals("01 02 03 04 ", text(w, 10));
        assertEquals("Lab", text(w, 11));
        assertEquals("Automatic", choice(w, 12));
        assertEquals("-5", text(w, 13));
        assertEquals("0 dBm", choice(w, 14));
        assertEquals("60", text(w, 16));
        // The list shows numbers with the default locale's grouping, so the expected text is
        // formatted the same way.
        assertEquals(String.format("%,d", 115200), choice(w, 17));
        assertEquals("21.5", text(w, 18));
        assertEquals("127.0.0.1", text(w, 19));
        assertEquals("3", edt(() -> find(find(w, formEl.class, e -> e.getOid() == 21 && e.getIndex() == 1),
            JTextField.class, x -> true).getText()));
    }

    @Test
    void readDeviceWithoutItsFormFileShowsFormError() throws Exception {
        mainwin w = startWithPort();
        // With the device's form file gone from the settings folder, the read must fail with a
        // Form Error.
        Files.delete(home.resolve(".zalvetix").resolve("type1.1.xml"));
        click(button(w, "Read device"));
        assertTrue(Gui.message(Gui.dialog("Form Error")).startsWith("File not found"));
        waitFor("the read to end", () -> button(w, "Read device").isEnabled());
        // No form tab is added when the file is missing.
        assertEquals(1, edt(() -> find(w, JTabbedPane.class, x -> true).getTabCount()));
    }

    @Test
    void formReadShowsTheDeviceValuesAgain() throws Exception {
        mainwin w = startWithPort();
        readDevice(w);
        type(w, 11, "Nowhere");
        type(w, 21, "9");
        click(button(w, "Read"));
        // Read takes the values from the device again and overwrites both edits.
        waitFor("the read to end", () -> button(w, "Read").isEnabled());
        assertEquals("Lab", text(w, 11));
        assertEquals("3", text(w, 21));
    }

    @Test
    void formWriteSendsChangedValuesWithinTheirLimits() throws Exception {
        mainwin w = startWithPort();
        readDevice(w);
        type(w, 11, "Roof");
        type(w, 13, "42");
        type(w, 16, "0");       // below min 1: not sent
        type(w, 18, "30.5");    // shown with divider 10: the device gets 305
        click(button(w, "Write"));
        waitFor("the write to end", () -> button(w, "Write").isEnabled());
        // After Write, a control that was sent is no longer marked changed, while the refused
        // period keeps its mark.
        formEl location = edt(() -> find(w, formEl.class, e -> e.getOid() == 11));
        formEl period = edt(() -> find(w, formEl.class, e -> e.getOid() == 16));
        assertFalse(edt(location::isChanged));
        assertTrue(edt(period::isChanged));

        click(button(w, "Read"));
        waitFor("the read to end", () -> button(w, "Read").isEnabled());
        // The device still holds 60, since 0 was never sent.
        assertEquals("60", text(w, 16));
        assertEquals("Roof", text(w, 11));
        assertEquals("42", text(w, 13));
        assertEquals("30.5", text(w, 18));
        click(button(w, "Walk device"));
        // Walk prints the stored float, 305, not the 30.5 the form shows.
        assertTrue(Gui.waitInfo(w, "OID 21[2]").contains("\nOID 18 : 305.000000\n"));
    }

    @Test
    void readDeviceOfSubtypeZeroEndsWithoutAForm() throws Exception {
        mainwin w = startWithPort();
        // This form has a single Subtype element, so writing 0 sets OID 3 on the device to 0.
        Files.writeString(home.resolve(".zalvetix").resolve("type1.1.xml"), "<device name=\"Subtype\" version=\"1\"><form>"
            + "<element oid=\"3\" name=\"Subtype\" type=\"unsigned\" min=\"0\" max=\"9\"/></form></device>");
        readDevice(w);
        type(w, 3, "0");
        click(button(w, "Write"));
        waitFor("the write to end", () -> button(w, "Write").isEnabled());
        click(button(w, "Read device"));
        waitFor("the read to end", () -> button(w, "Read device").isEnabled());
        // Reading a device of subtype 0 adds no tab, leaving the main tab and the one form.
        assertEquals(2, edt(() -> find(w, JTabbedPane.class, x -> true).getTabCount()));
    }

    @Test
    void closingAFormTabLeavesTheOtherFormsWorking() throws Exception {
        mainwin w = startWithPort();
        // a form of subtype 1 that sets the device's subtype, and the shipped form as subtype 2
        Path forms = home.resolve(".zalvetix");
        // The shipped form is kept as type1.2.xml before type1.1.xml is overwritten.
        Files.copy(forms.resolve("type1.1.xml"), forms.resolve("type1.2.xml"));
        Files.writeString(forms.resolve("type1.1.xml"), "<device name=\"Subtype\" version=\"1\"><form>"
            + "<element oid=\"3\" name=\"Subtype\" type=\"unsigned\" min=\"1\" max=\"9\"/></form></device>");
        readDevice(w);
        // Writing 2 makes the next read open type1.2.xml, the copied full form, as tab 2.
        type(w, 3, "2");
        click(button(w, "Write"));
        waitFor("the write to end", () -> button(w, "Write").isEnabled());
        readDevice(w);
        JTabbedPane tabs = find(w, JTabbedPane.class, x -> true);
        assertEquals("WACO 1.1", edt(() -> tabs.getTitleAt(2)));

        // Each tab header holds a button labelled x that closes that tab.
        click(button(edt(() -> tabs.getTabComponentAt(1)), "x"));
        assertEquals(2, edt(() -> tabs.getTabCount()));
        type(w, 11, "Nowhere");
        readDevice(w);
        // With the subtype form closed, the next read selects the remaining form at index 1 and
        // refills it.
        assertEquals(1, edt(() -> tabs.getSelectedIndex()));
        assertEquals("Lab", text(w, 11));

        click(button(edt(() -> tabs.getTabComponentAt(1)), "x"));
        // Closing the last form tab leaves only the main tab, so the next read must build a new
        // form tab.
        assertEquals(1, edt(() -> tabs.getTabCount()));
        readDevice(w);
        assertEquals(2, edt(() -> tabs.getTabCount()));
        assertEquals("Lab", text(w, 11));
        click(button(w, "Walk device"));
        Gui.waitInfo(w, "OID 21[2] : 7");
    }

    @Test
    void wacoListNamesTheOidsOfTheWalk() throws Exception {
        mainwin w = startWithPort();
        click(button(w, "Waco list"));
        JDialog list = Gui.dialog("Waco list");
        click(button(list, "Add"));
        JTable table = find(list, JTable.class, x -> true);
        Gui.onEdt(() -> {
            // The last model row is the one Add appended; convertRowIndexToView maps it to its
            // view row in case the table is sorted.
            int row = table.getModel().getRowCount() - 1;
            table.getModel().setValueAt(16, row, 0);
            // the name is still being typed when Save is clicked
            table.editCellAt(table.convertRowIndexToView(row), 1);
            ((JTextField) table.getEditorComponent()).setText("Period");
        });
        // After Save, the walk must name OID 16 now and again after a restart.
        click(button(list, "Save"));
        click(button(w, "Walk device"));
        assertTrue(Gui.waitInfo(w, "OID 21[2]").contains("\nOID 16 - Period : 60\n"));
        // The list dialog has also stored its window size under wacoList.
        assertTrue(new xmlconfig().getInitWinSize("wacoList", null) != null);
        Gui.closeAll();

        mainwin again = Gui.start();
        click(button(again, "Walk device"));
        assertTrue(Gui.waitInfo(again, "OID 21[2]").contains("\nOID 16 - Period : 60\n"));
    }

    /** The threads that outlive the window when the program does not end: its port and event threads. */
    private static boolean programRuns() {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals("serialJThr") || t.getName().startsWith("AWT-EventQueue"));
    }

    @Test
    void exitAfterAWalkEndsTheProgramAndStoresTheWindowSize() throws Exception {
        mainwin w = startWithPort();
        click(button(w, "Walk device"));
        Gui.waitInfo(w, "OID 21[2] : 7");
        Gui.onEdt(() -> w.setSize(700, 500));
        click(button(w, "Exit"));
        assertFalse(edt(w::isDisplayable));
        // Gives the threads up to 10 s to end, then checks for 2.5 s that none of them is running.
        for (int i = 0; i < 200 && programRuns(); i++) Thread.sleep(50);
        for (int i = 0; i < 50; i++) {
            assertFalse(programRuns());
            Thread.sleep(50);
        }

        mainwin again = Gui.start();
        // The next start restores the size set before Exit.
        assertEquals(new java.awt.Dimension(700, 500), edt(again::getSize));
    }
}
