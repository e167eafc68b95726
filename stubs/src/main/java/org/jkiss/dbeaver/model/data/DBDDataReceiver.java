// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;

public interface DBDDataReceiver extends AutoCloseable {

    void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException;

    void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException;

    void fetchEnd(DBCSession session, DBCResultSet resultSet) throws DBCException;

    @Override
    void close();

    static void startFetchWorkflow(DBDDataReceiver receiver, DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
        receiver.fetchStart(session, resultSet, offset, maxRows);
    }

    static void fetchRowsWithStatistics(DBDDataReceiver receiver, DBCSession session, DBCResultSet resultSet, DBCStatistics statistics) throws DBCException {
        while (resultSet.nextRow()) {
            receiver.fetchRow(session, resultSet);
            statistics.addRowsFetched(1);
        }
        receiver.fetchEnd(session, resultSet);
    }
}
