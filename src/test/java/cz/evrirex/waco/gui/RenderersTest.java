/*
 * Checks the table cell renderers of the RF packet views, and the ColumnWidth helper, by calling
 * each renderer directly on a one-cell JTable and reading back the JLabel it returns. Test frames
 * come from frame(), which puts a zeroed SLRF header with its port and info bytes ahead of the
 * payload. The NEP test fills that payload through Otlv so the tooltip decodes real records. A
 * renderer reuses one component, so text, tooltip and colours are read from it right after the
 * call that set them.
 */
package cz.evrirex.waco.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evrirex.nep.Otlv;
import cz.evrirex.utils.ColumnWidth;
import cz.evrirex.waco.OidDescription;
import cz.evrirex.waco.OidTable;
import cz.evrirex.waco.PortDescription;
import cz.evrirex.waco.PortsTable;
import cz.evrirex.waco.SlrfHdr;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

/** Table cells of the RF packet views. */
class RenderersTest {
    /**
     * Shared by every cell() call; the renderers take its selection and plain colours, which the
     * loop at the end of the port test compares against.
     */
    private final JTable table = new JTable(1, 1);

    /**
     * Row and column are always 0 and focus is false, so only the value and the selection vary;
     * the cast expects each renderer used here to hand back a JLabel.
     */
    private JLabel cell(TableCellRenderer r, Object value, boolean selected) {
        return (JLabel) r.getTableCellRendererComponent(table, value, selected, false, 0, 0);
    }

    /** An RF frame to the given port with its payload after the header. */
    private static byte[] frame(int port, int info, byte... payload) {
        // Copying a header-sized zero array to the full length gives an all-zero frame of header
        // plus payload size; a 10-byte payload, for example, makes SLRF_HDR_SIZE + 10 bytes.
        byte[] f = Arrays.copyOf(new byte[SlrfHdr.SLRF_HDR_SIZE], SlrfHdr.SLRF_HDR_SIZE + payload.length);
        f[SlrfHdr.SLRF_PORT_OFFS] = (byte) port;
        f[SlrfHdr.SLRF_INFO_OFFS] = (byte) info;
        System.arraycopy(payload, 0, f, SlrfHdr.SLRF_HDR_SIZE, payload.length);
        return f;
    }

    @Test
    void slrfDataShowsThePayloadWithTheTooltipOfItsPort() {
        SlrfDataRenderer r = new SlrfDataRenderer(Color.WHITE);
        r.addTooltip(SlrfHdr.PORT_TRACE, new SlrfTraceTooltip());
        // The payload holds -5 as a signed byte, which the hex text shows as fb and the trace
        // tooltip as -5.
        byte[] trace = frame(SlrfHdr.PORT_TRACE, 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) -5,
            (byte) 0, (byte) 1, (byte) 0, (byte) 7, (byte) 10);
        JLabel c = cell(r, trace, false);
        assertEquals("01 02 03 04 fb 00 01 00 07 0a ", c.getText());
        assertEquals("<html>01020304 -5<br>G: 7 10<br></html>", c.getToolTipText());
        // Only PORT_TRACE has a tooltip registered, so a frame to PORT_NEP gets none.
        assertNull(cell(r, frame(SlrfHdr.PORT_NEP, 0, (byte) 1), false).getToolTipText());
    }

    @Test
    void nepTooltipNamesTheOidsOfItsTable() {
        OidTable oids = new OidTable();
        OidDescription type = new OidDescription(63, OidDescription.NO_IDX, Otlv.T_UNUMBER);
        type.name = "Message";
        oids.add(type);
        OidDescription name = new OidDescription(1, OidDescription.NO_IDX, Otlv.T_STRING);
        name.name = "Name";
        oids.add(name);
        byte[] b = new byte[50];
        Otlv w = new Otlv(b, 0, b.length);
        w.putUnsigned(63, 1);
        w.putString(1, "abc");
        // OID 2 is not in the table, so the tooltip falls back to its raw OID, index, type and
        // value fields.
        w.putUnsigned(2, 3, 5);
        // Only the w.length() bytes that Otlv wrote become the payload, so no zero padding follows
        // the last record.
        byte[] nep = frame(SlrfHdr.PORT_NEP, 0, Arrays.copyOf(b, w.length()));

        SlrfNepTooltip t = new SlrfNepTooltip(oids);
        // OID 63 holding 1 is shown as GET, and named OIDs take their table name.
        assertEquals("<html>Message: GET<br>Name: abc<br>OID=2  Index=3  Type=2  Value=5<br></html>",
            t.getTooltip(nep));
        // Setting the top bit of the info byte makes getTooltip return null.
        nep[SlrfHdr.SLRF_INFO_OFFS] = (byte) 0x80;
        assertNull(t.getTooltip(nep));
    }

    @Test
    void portRssiHexAndColorCells() {
        PortsTable ports = new PortsTable();
        ports.add(new PortDescription(35, "NEP"));
        WacoPortRenderer p = new WacoPortRenderer(ports);
        assertEquals("NEP", cell(p, 35, false).getText());
        // A port with a table entry is shown by its name, with its number as the tooltip; an
        // unknown port is shown as its number and has no tooltip.
        assertEquals("35", p.getToolTipText());
        assertEquals("36", cell(p, 36, false).getText());
        assertNull(p.getToolTipText());

        RssiRenderer rssi = new RssiRenderer();
        // The text gets a trailing space; -69 stays white, while -70, -90 and -100 step to redder
        // backgrounds, and text that is not a number stays white.
        assertEquals("-69 ", cell(rssi, "-69", false).getText());
        assertEquals(new Color(255, 255, 255), rssi.getBackground());
        assertEquals(new Color(255, 240, 240), cell(rssi, "-70", false).getBackground());
        assertEquals(new Color(255, 200, 200), cell(rssi, "-90", false).getBackground());
        assertEquals(new Color(255, 150, 150), cell(rssi, "-100", false).getBackground());
        assertEquals(new Color(255, 255, 255), cell(rssi, "n/a", false).getBackground());

        ColorRenderer color = new ColorRenderer(Color.YELLOW);
        assertEquals(Color.YELLOW, cell(color, "v", false).getBackground());
        // A selected cell takes the look and feel's selection colour instead of the fixed colour.
        assertEquals(UIManager.getColor("Table.selectionBackground"), cell(color, "v", true).getBackground());

        RightAlignedRenderer right = new RightAlignedRenderer();
        assertEquals("12", cell(right, 12, false).getText());
        assertEquals(JLabel.RIGHT, right.getHorizontalAlignment());
        // Both renderers follow the table's own selection, background and foreground colours.
        for (TableCellRenderer r : new TableCellRenderer[] {p, right}) {
            assertEquals(table.getSelectionBackground(), cell(r, 35, true).getBackground());
            assertEquals(table.getBackground(), cell(r, 35, false).getBackground());
            assertEquals(table.getForeground(), cell(r, 35, false).getForeground());
        }
        // With null as its second argument, the hex renderer shows a String value unchanged.
        assertEquals("0a", cell(new HexBytesRenderer(Color.WHITE, null), "0a", false).getText());
    }

    @Test
    void columnWidthWidensAColumnToItsWidestValue() {
        DefaultTableModel model = new DefaultTableModel(new Object[] {"A", "B"}, 0);
        JTable t = new JTable(model);
        ColumnWidth widths = new ColumnWidth(t);
        // Preferred widths taken before any row exists are the baseline for the later checks.
        int a = t.getColumnModel().getColumn(0).getPreferredWidth();
        int b = t.getColumnModel().getColumn(1).getPreferredWidth();
        model.addRow(new Object[] {"a value much wider than its header", "b"});
        // addLastRow measures the row already added to the model; B's short value leaves that
        // column at its header width.
        widths.addLastRow();
        int wide = t.getColumnModel().getColumn(0).getPreferredWidth();
        assertTrue(wide > a);
        assertEquals(b, t.getColumnModel().getColumn(1).getPreferredWidth());
        // A narrower row added through addRow never shrinks a column that has already widened.
        widths.addRow(new Object[] {"x", "y"});
        assertEquals(wide, t.getColumnModel().getColumn(0).getPreferredWidth());
    }
}
