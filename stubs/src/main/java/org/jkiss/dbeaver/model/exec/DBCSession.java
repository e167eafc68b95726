// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCSession extends AutoCloseable {

    DBCExecutionContext getExecutionContext();

    DBPDataSource getDataSource();

    DBRProgressMonitor getProgressMonitor();

    DBCStatement prepareStatement(DBCStatementType type, String query, boolean scrollable, boolean updatable,
                                  boolean returnGeneratedKeys) throws DBCException;

    @Override
    void close();
}
