// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCExecutionContext {

    DBPDataSource getDataSource();

    boolean isConnected();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle);

    void checkContextAlive(DBRProgressMonitor monitor) throws DBException;

    void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase);

    void close();
}
