// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private long rowsFetched;
    private long rowsUpdated;

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }

    public long getRowsUpdated() {
        return rowsUpdated;
    }

    public void addRowsUpdated(long rows) {
        rowsUpdated += rows;
    }
}
