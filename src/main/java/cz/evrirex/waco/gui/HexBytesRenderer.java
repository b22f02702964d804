/*
 * Renders a cell value's text on a fixed background colour with a monospaced font. The per-row
 * tooltip is null, which clears any tooltip left by an earlier cell.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.utils.DefaultFontSize;
import cz.evrirex.waco.OidTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class HexBytesRenderer extends JLabel implements TableCellRenderer {

    private Color bc;

    public HexBytesRenderer(Color bc, OidTable oidMap) {
        this.bc = bc;
        setFont(new Font("Monospaced", Font.PLAIN,
                         DefaultFontSize.getFontSize("Label.font")));
        setBackground(bc);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(
                                                JTable table, Object value,
                                                boolean isSelected, boolean hasFocus, int row, int column) {

        setText(value.toString());
        setToolTipText(tooltip(row));
        return this;
    }

    private String tooltip(int row) {
        return null;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // JLabel's constructor runs this first, and then the constructor sets Monospaced. Later
        // look-and-feel updates switch the font to this one.
        setFont(new Font("courier", Font.PLAIN,
                         DefaultFontSize.getFontSize("Label.font")));
    }
}
