package cz.evrirex.waco.gui;

import cz.evrirex.waco.PortDescription;
import cz.evrirex.waco.PortsTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

//
// Converts the port number to translated string if it exists
// The PortDescription has optional remark that can be used
// for tooltips for example, this remark has to be filled using
// PortDescription.setRemark
//
public class WacoPortRenderer extends JLabel implements TableCellRenderer {

    private Color backSel;
    private Color foreSel;
    private PortsTable portsTable;

    /**
     * pt must not be null; every cell looks its port up here.
     */
    public WacoPortRenderer(PortsTable pt) {
        portsTable = pt;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                    boolean isSelected, boolean hasFocus, int row, int column) {

        // value must be a non-null Integer.
        Integer n = (Integer) value;
        // Both colors are set on every call because one label paints every cell.
        if (isSelected) {
            setForeground(foreSel);
            setBackground(backSel);
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        PortDescription portDescr = portsTable.find(n);
        // An unknown port shows its number with no tooltip. A known port shows its description,
        // with the number as the tooltip.
        if (portDescr == null) {
            setText(Integer.toString(n));
            setToolTipText(null);
        } else {
            setText(portDescr.getDescr());
            setToolTipText(Integer.toString(n));
        }

        return this;
    }

    @Override
    public void updateUI() {
        // Runs from the JLabel constructor and on each look-and-feel change, reloading the
        // selection colors from the current theme.
        super.updateUI();
        setOpaque(true);
        backSel = UIManager.getColor("Table.selectionBackground");
        foreSel = UIManager.getColor("Table.selectionForeground");
    }
}
