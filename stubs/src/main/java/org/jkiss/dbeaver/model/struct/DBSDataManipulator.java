// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;

public interface DBSDataManipulator extends DBSDataContainer {

    /**
     * Each row holds the values of attributes, in their order.
     */
    ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver,
                            DBCExecutionSource source, Map<String, Object> options) throws DBException;

    /**
     * Each row holds the values of updateAttributes, then those of keyAttributes.
     */
    ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes,
                            DBDDataReceiver keysReceiver, DBCExecutionSource source) throws DBException;

    /**
     * Each row holds the values of keyAttributes.
     */
    ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source) throws DBException;

    DBCStatistics truncateData(DBCSession session, DBCExecutionSource source) throws DBException;

    interface ExecuteBatch extends AutoCloseable {

        ExecuteBatch add(Object[] attributeValues) throws DBCException;

        DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBException;

        void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException;

        @Override
        void close();
    }
}
