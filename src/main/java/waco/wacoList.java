/*
 * Modal dialog that shows the caller's OID-to-wacodef map as a sortable three-column table where
 * the user can edit cells, add rows and delete selected rows. The constructor fills the table,
 * restores a stored window size and then blocks in setVisible until the dialog is disposed. Only
 * Save changes the map: it rebuilds the same map object in place from the table rows and passes it
 * to config.saveWacoValues. Close and the window close box discard table edits. Each way of
 * closing ends in dispose, which fires the windowClosed listener that stores the window size.
 */
package waco;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.table.DefaultTableModel;

import zalvetix.xmlconfig;

/**
 * Dialog show and edit list of WACOs 
 */
public class wacoList extends JDialog {
        /**
         * Supplies the stored window size at start and receives both the saved map and the final
         * window size.
         */
        private final xmlconfig config;
        /**
         * The caller's own map, kept by reference: Save clears and refills this object, so the
         * caller sees the edited set after the dialog returns.
         */
        private final HashMap<Integer, wacodef> wacos;
        /**
         * Rows here are in model order, which differs from the on-screen order once the sorter is
         * active.
         */
        private final DefaultTableModel model;

    /**
     * Show and edit list of WACOs
     * @param parent parent component
     * @param conf xmlconfig pointer
     * @param wacos map of WACO definitions by OID
     */
    public wacoList(java.awt.Frame parent, xmlconfig conf, HashMap<Integer, wacodef> wacos) {
        // Modal, so the later setVisible(true) does not return until the dialog is disposed.
        super(parent, true);
        this.config=conf;
        this.wacos=wacos;
        initComponents();
        // Read only after initComponents, because list and its model are created there.
        model = (DefaultTableModel) list.getModel();
        // The row sorter exists because initComponents turns on auto-creation; one toggle on
        // column 0 sorts by OID ascending, and rows added later are placed by the sorter.
        list.getRowSorter().toggleSortOrder(0);
        // One array is reused for every row; DefaultTableModel.addRow copies its values into a new
        // row.
        Object[] row = new Object[3];
        for (Integer id : wacos.keySet()) {
            wacodef def = wacos.get(id);
            row[0] = id;
            row[1] = def.name;
            row[2] = def.descr;
            model.addRow(row);
        }
        // Null means no size is stored, and the packed size stays.
        Dimension d = config.getInitWinSize("wacoList", null);
        if (d != null) setSize(d); // preferred size
        setLocationRelativeTo(parent); // center over parent
        setVisible(true);
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        list = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        addBt = new javax.swing.JButton();
        deleteBt = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        saveBt = new javax.swing.JButton();
        closeBt = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE makes the close box dispose the dialog, which fires windowClosed and so
        // stores the window size.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Waco list");
        setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // Needed for getRowSorter in the constructor to return a sorter; clicking a header also
        // re-sorts.
        list.setAutoCreateRowSorter(true);
        list.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "OID", "Name", "Description"
            }
        ) {
            // Declaring OID as Integer makes the sorter order it numerically, so 2 comes before 10
            // rather than after it as text.
            Class[] types = new Class [] {
                java.lang.Integer.class, java.lang.String.class, java.lang.String.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        jScrollPane1.setViewportView(list);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel2.setLayout(new java.awt.GridLayout(1, 0, 2, 2));

        addBt.setMnemonic('a');
        addBt.setText("Add");
        addBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addBtActionPerformed(evt);
            }
        });
        jPanel2.add(addBt);

        deleteBt.setMnemonic('d');
        deleteBt.setText("Delete");
        deleteBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteBtActionPerformed(evt);
            }
        });
        jPanel2.add(deleteBt);

        jPanel1.add(jPanel2, java.awt.BorderLayout.WEST);

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel3.setLayout(new java.awt.GridLayout(1, 0, 2, 2));

        saveBt.setMnemonic('s');
        saveBt.setText("Save");
        saveBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveBtActionPerformed(evt);
            }
        });
        jPanel3.add(saveBt);

        closeBt.setMnemonic('c');
        closeBt.setText("Close");
        closeBt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeBtActionPerformed(evt);
            }
        });
        jPanel3.add(closeBt);

        jPanel1.add(jPanel3, java.awt.BorderLayout.EAST);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * Leaves the map untouched; dispose still triggers the size save.
     */
    private void closeBtActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Runs after every dispose, from Close, Save or the close box, and stores the size under the
     * same "wacoList" key the constructor reads.
     */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        config.saveInitWinSize("wacoList", this, null);
    }

    private void saveBtActionPerformed(ActionEvent evt) {
        // Commits a cell still being edited; without this the last typed value would not be in the
        // model and would be lost.
        if (list.isEditing()) list.getCellEditor().stopCellEditing();
        // Clearing first means rows deleted from the table also disappear from the map.
        wacos.clear();
        int rowCount = model.getRowCount();
        // Walks model rows, so the current sort order has no effect on the result.
        for (int r=0; r<rowCount; r++) {
            Object value = model.getValueAt(r, 0);
            if (value instanceof Integer) {
                Integer oid = (Integer) value;
                value = model.getValueAt(r, 1);
                // A row with no name is dropped, while a missing description is stored as null.
                if (value != null) {
                    String name = value.toString();
                    value = model.getValueAt(r, 2);
                    String descr;
                    if (value != null) {
                        descr = value.toString();
                    } else {
                        descr = null;
                    }
                    // Duplicate OIDs collapse: if two rows both have OID 5, the later one in model
                    // order replaces the earlier.
                    wacos.put(oid, new wacodef(name, descr));
                }
            }
        }
        // Persists the map, then closes; dispose also triggers the window-size save.
        config.saveWacoValues(wacos);
        dispose();
    }

    /**
     * Returns one more than the largest Integer OID in the table, or 1 when there is none; for
     * OIDs 3 and 7 it returns 8, and gaps such as 4 to 6 are not reused.
     */
    private int getNextOid() {
        int next = 1;
        int count = model.getRowCount();
        for (int r=0; r<count; r++) {
            Object value = model.getValueAt(r, 0);
            if (value instanceof Integer) {
                Integer oid = (Integer) value;
                if (oid>= next) next = oid+1;
            }
        }
        return next;
    }

    /**
     * The row exists only in the table until Save; the sorter places it by its OID.
     */
    private void addBtActionPerformed(ActionEvent evt) {
        Object[] row = new Object[3];
        row[0] = getNextOid();
        row[1] = "New record";
        row[2] = null;
        model.addRow(row);
    }

    private void deleteBtActionPerformed(ActionEvent evt) {
        // These are view indices, in the sorted on-screen order.
        int[] rows = list.getSelectedRows();
        if (rows != null && rows.length>0) {
            for (int i=0; i<rows.length; i++) {
                // The model order can differ from the view order under the sorter, so each index
                // is mapped before removal.
                rows[i] = list.convertRowIndexToModel(rows[i]);
            }
            // Removing from the highest index down keeps the rest valid: with model rows 2 and 5,
            // removing 2 first would shift the old row 5 to index 4.
            Arrays.sort(rows);
            for (int i=rows.length-1; i>=0; i--) {
                model.removeRow(rows[i]);
            }
        }
    }


    private javax.swing.JButton addBt;
    private javax.swing.JButton closeBt;
    private javax.swing.JButton deleteBt;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable list;
    private javax.swing.JButton saveBt;



}
