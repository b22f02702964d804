/*
 * Renders a raw SLRF packet as hex bytes of its payload only, skipping the header, and attaches a
 * tooltip chosen by the packet's port byte. Tooltip builders are registered with addTooltip under
 * a port code, and ports with none get no tooltip. One buffer field is reused to build each dump.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.utils.DefaultFontSize;
import cz.evrirex.waco.SlrfHdr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class SlrfDataRenderer extends JLabel
                        implements TableCellRenderer {

    private StringBuffer hexString;
    private Color bc;
    private HashMap<Integer, SlrfDataTooltip> hash;

    public SlrfDataRenderer(Color bc) {
        hash = new HashMap<>();
        hexString = new StringBuffer(200);
        setFont(new Font("Monospaced", Font.PLAIN,
                         DefaultFontSize.getFontSize("Label.font")));
        setBackground(bc);
        setOpaque(true);
        this.bc = bc;
    }

    public void addTooltip(int code, SlrfDataTooltip tooltip) {
        hash.put(code, tooltip);
    }

    @Override
    public Component getTableCellRendererComponent(
                                                JTable table, Object value,
                                                boolean isSelected, boolean hasFocus, int row, int column) {
        byte[] data = (byte[]) value;
        // Example: a 14-byte packet shows bytes 11 to 13, such as "01 02 ff ". The packet must
        // hold at least the header because the port byte is read next.
        setText(hexDump(data, SlrfHdr.SLRF_HDR_SIZE, data.length));

        // The lookup uses the unsigned port value, matching the integer codes given to addTooltip.
        SlrfDataTooltip tooltip = hash.get(data[SlrfHdr.SLRF_PORT_OFFS] & 0xFF);
        if (tooltip != null) {
            setToolTipText(tooltip.getTooltip(data));
        } else {
            // Cleared explicitly because the label is shared, so otherwise a previous cell's
            // tooltip would stay.
            setToolTipText(null);
        }

        return this;
    }

    private String hexDump(byte[] data, int offs, int fill) {
        // Reset first because the buffer is a field reused across cells.
        hexString.setLength(0);
        for (int i = offs; i < fill; i++) {
            hexString.append(String.format("%02x ", data[i] & 0xFF));
        }
        return hexString.toString();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setFont(new Font("Monospaced", Font.PLAIN,
                         DefaultFontSize.getFontSize("Label.font")));
        // During the JLabel constructor bc is still null; the constructor then sets the background
        // again.
        setBackground(bc);
        setOpaque(true);
    }
}
