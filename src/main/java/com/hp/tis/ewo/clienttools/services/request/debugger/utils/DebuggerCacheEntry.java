/*
 * Holds one cache row: level, key and expiration as text, with size as a Long for column 3.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebuggerCacheEntry {

    private final String[] indexAccess;
    private final Long size;
    static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public DebuggerCacheEntry(String levelName, String key, Date expiration, long size) {
        // The expiration is formatted once here, so later changes to the Date object do not alter
        // the row.
        indexAccess = new String[] { levelName, key, formatter.format(expiration), Long.toString(size) };
        this.size = new Long(size);
    }

    public Object getValueByColumn(int column) {
        if (column == 3)
            return size;
        else
            return indexAccess[column];
    }

    public long getSize() {
        return size;
    }
}
