// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;

/**
 * This stub does not extend DBSObject, unlike DBeaver's interface, which does.
 */
public interface DBSDataContainer {

    String[] getSupportedFeatures();

    DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter,
                           long firstRow, long maxRows, long flags, int fetchSize) throws DBException;

    long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException;
}
