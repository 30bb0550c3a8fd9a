/*
 * A read-only table model for cache entries that keeps its own list of DebuggerCacheEntry rows in
 * place of DefaultTableModel's storage. It serves four fixed columns from that list. Rows are only
 * appended or all cleared, and each change fires a full data-changed event. Row access methods
 * share the model's lock.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class CacheInfoModel extends DefaultTableModel {
    
    private final String LEVEL = "Level";
    private final String KEY = "Key";
    private final String EXPIRATION = "Expiration";
    private final String SIZE = "Size";
    
    private final Object[] columnNames = new Object[] { LEVEL, KEY, EXPIRATION, SIZE };
    private List<DebuggerCacheEntry> data = new ArrayList<DebuggerCacheEntry>();

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int index) {
        return columnNames[index].toString();
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Reporting Long for the Size column lets JTable sort and render it as a number. Other
        // columns fall back to Object.
        if(columnIndex == 3)return Long.class;
        return super.getColumnClass(columnIndex);
    }

    public synchronized Object getValueAt(int row, int column) {
        // Delegates to the row's entry; row must be below getRowCount().
        return data.get(row).getValueByColumn(column);
    }

    // data may still be null while the superclass constructor runs
    @Override
    public synchronized  int getRowCount() {
        if (data != null)
            return data.size();
        else
            return 0;
    }

    public synchronized void insertEntry(DebuggerCacheEntry entry) {
        data.add(entry);
        this.fireTableDataChanged();
    }

    public synchronized void clearCache() {
        data.clear();
        this.fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int colum) {
        return false;
    }

}
