/*
 * Right-aligns cell text in a monospaced font, using the table's own colours or the theme's
 * selection colours. Selection colours are read in updateUI, which JLabel's constructor calls, so
 * they are ready before the first paint and refresh after a look-and-feel change.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.utils.DefaultFontSize;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class RightAlignedRenderer extends JLabel implements TableCellRenderer {

    private Color foreSel;
    private Color backSel;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Both colors are set on every call because one label paints every cell.
        if (isSelected) {
            setForeground(foreSel);
            setBackground(backSel);
        } else {
            // Unselected cells take the table's current colours rather than stored ones, so
            // changes to the table's colours show up directly.
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        setText(value.toString());
        return this;
    }

    @Override
    public void updateUI() {
        super.updateUI();

        setHorizontalAlignment(RIGHT);
        setFont(new Font("Monospaced", Font.PLAIN, DefaultFontSize.getFontSize("Label.font")));
        // Without opaque, the background colour would not be painted.
        setOpaque(true);
        backSel = UIManager.getColor("Table.selectionBackground");
        foreSel = UIManager.getColor("Table.selectionForeground");
    }

}
