// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Query manager events. The stand-in keeps no query history, so every event is a no-op.
 */
public interface QMExecutionHandler {

    default void handleStatementOpen(DBCStatement statement) {
    }

    default void handleStatementExecuteBegin(DBCStatement statement) {
    }

    default void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
    }

    default void handleResultSetOpen(DBCResultSet resultSet) {
    }

    default void handleResultSetClose(DBCResultSet resultSet, long rowCount) {
    }
}
