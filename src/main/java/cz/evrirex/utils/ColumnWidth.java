/*
 * Sizes the preferred widths of a JTable's columns to fit header and cell content, keeping in
 * widths the largest width seen for each view column. A constructor fills widths first: setDefault
 * measures the header and every row, while preview mode copies the current preferred widths plus
 * padding and keeps FontMetrics from the table's graphics. addRow, addLastRow, changeRow and
 * setPreColumnWidth then measure values through the cell renderer and set a column's width only
 * when the new size beats the stored one, so columns only grow.
 */
package cz.evrirex.utils;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ColumnWidth
	{
	/**
	 * Pixels added to measured widths in setDefault and setPrev, and to widths measured with font
	 * when a cell has no renderer.
	 */
	private int padding = 5;
	/**
	 * Per view column, the largest width applied so far; the size checks compare against it before
	 * widening a column.
	 */
	private int [] widths;
	private FontMetrics font;
	private JTable table;

	public ColumnWidth( JTable t )
		{
		table = t;
		setDefault();
		}
	
	public ColumnWidth( JTable t, boolean preview )
		{
		table = t;
		if ( preview )
			{
			// Used only as a fallback when getCellRenderer returns null.
			font = table.getGraphics().getFontMetrics();
			widths = new int [ table.getColumnCount() ];
			setPrev();
			}
		else setDefault();
		}

	public final synchronized void setPrev()
		{
        // Skips the copy when the column count differs from the widths array, for example after
        // columns were added.
        if ( widths.length != table.getColumnCount() ) return;
        for ( int col = 0; col < widths.length; col++ )
        	{
    		widths[ col ] = table.getColumnModel().getColumn( col ).getPreferredWidth() + padding;
        	}
		}
	
	public synchronized void addRow( Object [] o )
		{
		TableColumnModel columns = table.getColumnModel();
		int margin = columns.getColumnMargin();
        // A row whose value count differs from the tracked columns is ignored.
        if ( widths.length != o.length ) return;
        for ( int col = 0; col < widths.length; col++ )
        	{
            // The row 0 renderer measures a value that is not yet in the table.
            TableCellRenderer renderer = table.getCellRenderer( 0, col );
    		int size;
            if ( renderer != null )
            	{
                Component comp = renderer.getTableCellRendererComponent( table, o[ col ], false, false, 0, col );
                // Clears any preferred size left on the shared renderer component, so
                // getPreferredSize is computed from the value just set.
                comp.setPreferredSize( null );
                size = comp.getPreferredSize().width + margin;
                // A width over 800 becomes 10, so one very long value cannot widen the column; 900
                // is stored as 10 and loses to any stored width of 10 or more.
                if ( size > 800 ) size = 10; // Avoid too long values
                }
            else size = font.stringWidth( o[ col ].toString() ) + padding;
    		if ( size > widths[ col ] )
    			{
				widths[ col ] = size;
	            table.getColumnModel().getColumn( col ).setPreferredWidth( size );
    			}
        	}
		}

	public synchronized void addLastRow()
		{
		TableColumnModel columns = table.getColumnModel();
		int margin = columns.getColumnMargin();
		// An empty table gives -1, which makes the check below return without measuring.
		int last = table.getRowCount() - 1;
        if ( widths.length != table.getColumnCount() || last < 0 ) return;
        for ( int col = 0; col < widths.length; col++ )
        	{
            TableCellRenderer renderer = table.getCellRenderer( last, col );
    		int size;
            if ( renderer != null )
            	{
                Component comp = renderer.getTableCellRendererComponent( table, table.getValueAt( last, col ), false, false, last, col );
                comp.setPreferredSize( null );
                size = comp.getPreferredSize().width + margin;
                }
            else size = font.stringWidth( table.getValueAt( last, col ).toString() ) + padding;
    		if ( size > widths[ col ] )
    			{
				widths[ col ] = size;
	            table.getColumnModel().getColumn( col ).setPreferredWidth( size );
    			}
        	}
		}

	public synchronized void changeRow( int row )
		{
		TableColumnModel columns = table.getColumnModel();
		int margin = columns.getColumnMargin();
		int rowCount = table.getRowCount();
        // A row at or past the row count is ignored.
        if ( widths.length != table.getColumnCount() || row >= rowCount ) return;
        for ( int col = 0; col < widths.length; col++ )
        	{
            TableCellRenderer renderer = table.getCellRenderer( row, col );
    		int size;
            if ( renderer != null )
            	{
                Component comp = renderer.getTableCellRendererComponent( table, table.getValueAt( row, col), false, false, row, col );
                comp.setPreferredSize( null );
                size = comp.getPreferredSize().width + margin;
                }
            else size = font.stringWidth( table.getValueAt( row, col ).toString() ) + padding;
    		if ( size > widths[ col ] )
    			{
				widths[ col ] = size;
	            table.getColumnModel().getColumn( col ).setPreferredWidth( size );
    			}
        	}

		}
	
	/**
	 * Widens a column for text given by the caller plus offset; the renderer path adds no padding,
	 * and an out-of-range column is ignored.
	 */
	public void setPreColumnWidth ( int column, Object text, int offset )
		{
		if ( column < 0 || column >= table.getColumnCount() ) return;
        TableCellRenderer renderer = table.getCellRenderer( 0, column );
		int size;
        if ( renderer != null )
        	{
            Component comp = renderer.getTableCellRendererComponent( table, text, false, false, 0, column );
            comp.setPreferredSize( null );
    		size = comp.getPreferredSize().width;
            }
        else size = font.stringWidth( text.toString() ) + padding;
		// Offset counts after measuring: text measured at 60 pixels with offset 20 is compared as
		// 80.
		size += offset;
		if ( size > widths[ column ] )
			{
	        widths[ column ] = size;
	        table.getColumnModel().getColumn( column ).setPreferredWidth( size );
			}
		}

	/**
	 * Rebuilds widths from scratch, taking for each column the larger of the header width and the
	 * widest cell in the model.
	 */
	public final synchronized void setDefault()
		{
		JTableHeader header = table.getTableHeader();
		TableCellRenderer defaultHeaderRenderer = null;
		if ( header != null ) defaultHeaderRenderer = header.getDefaultRenderer();
		TableColumnModel columns = table.getColumnModel();
		TableModel data = table.getModel();
		int rowCount = data.getRowCount();
		widths = new int [ columns.getColumnCount() ];
		for ( int col = columns.getColumnCount() - 1; col >= 0; col-- )
			{
			TableColumn column = columns.getColumn( col );
			// Cells are read from the model by the column's model index, since the view order of
			// columns can differ from the model.
			int columnIndex = column.getModelIndex();
			// Stays -1 only when there is neither a header renderer nor any row; that case stores
			// 25 without changing the column.
			int width = -1;
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if ( headerRenderer == null ) headerRenderer = defaultHeaderRenderer;
			if ( headerRenderer != null )
				{
				// Row -1 is passed because a header belongs to no row.
				Component comp = headerRenderer.getTableCellRendererComponent( table, column.getHeaderValue(), false, false, -1, col );
				comp.setPreferredSize( null );
				width = comp.getPreferredSize().width;
				}
			for ( int row = rowCount - 1; row >= 0; row-- )
				{
				TableCellRenderer renderer = table.getCellRenderer( row, col );
				Component comp = renderer.getTableCellRendererComponent( table, data.getValueAt( row, columnIndex ), false, false, row, col);
				width = Math.max( width, comp.getPreferredSize().width );
				}
			if ( width >= 0 )
				{
				// A header of 40 pixels and a widest cell of 70 give 70 plus padding 5, so 75.
				widths[ col ] = width + padding;
				column.setPreferredWidth( widths[ col ] );
				} 
			else widths[ col ] = 25;
			}
		}
	}
