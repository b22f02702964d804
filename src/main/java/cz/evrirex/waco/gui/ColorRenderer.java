/*
 * Table cell renderer that paints unselected cells with a fixed background colour in a monospaced
 * font, and selected cells with the theme's selection colours. One label is reused for every cell,
 * so colours are set on each call. updateUI reloads the theme colours after a look-and-feel
 * change.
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

public class ColorRenderer extends JLabel implements TableCellRenderer {
    private Color fc;
    private Color bc;
    private Color backgroundSelected;
    private Color foregroundSelected;

    public ColorRenderer(Color bc) {
        this.bc = bc;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // JLabel's constructor calls updateUI before bc is assigned, so this first pass sets a
        // null background. Rendering always sets the colour again.
        setFont(new Font("Monospaced", Font.PLAIN,
             DefaultFontSize.getFontSize("Label.font")));
        setBackground(bc);
        setOpaque(true);
        backgroundSelected = UIManager.getColor("Table.selectionBackground");
        foregroundSelected = UIManager.getColor("Table.selectionForeground");
        fc = UIManager.getColor("Table.foreground");
        setForeground(fc);
    }
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (isSelected) {
            setForeground(foregroundSelected);
            setBackground(backgroundSelected);
        } else {
            setBackground(bc);
            setForeground(fc);
        }

        // Expects a non-null value, whose toString is shown as it is.
        setText(value.toString());
        return this;
    }
}
