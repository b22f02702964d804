/*
 * Shows signal strength values right-aligned and shades the background redder as the value falls.
 * Values are decoded from text, and anything unparsable counts as 0 and gets the white band.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.utils.DefaultFontSize;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RssiRenderer extends JLabel
                        implements TableCellRenderer {


    public RssiRenderer() {
        setHorizontalAlignment(RIGHT);
        setFont(new Font("Monospaced", Font.PLAIN,
                DefaultFontSize.getFontSize("Label.font")));
    }

    @Override
    public void updateUI() {
            super.updateUI();
            setFont(new Font("Monospaced", Font.PLAIN,
                DefaultFontSize.getFontSize("Label.font")));
    }
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column)
    {
        int n;
        try {
            // value must be a String; any other object or malformed text ends up in the catch.
            n = Integer.decode((String) value);
        } catch (Exception e) {
            n = 0;
        }

        setOpaque(true);
        // The trailing space keeps right-aligned text off the cell edge.
        setText(value.toString() + " ");

        // Bands: above -70 is white, -84 to -70 light pink, -99 to -85 pink, and -100 or below the
        // strongest red. Example: -92 fails the first two tests and gets (255, 200, 200).
        if (n > -70) {
            setBackground(new Color(255, 255, 255));
            return this;
        } else if (n > -85) {
            setBackground(new Color(255, 240, 240));
            return this;
        } else if (n > -100) {
            setBackground(new Color(255, 200, 200));
            return this;
        } else {
            setBackground(new Color(255, 150, 150));
            return this;
        }
    }

}
