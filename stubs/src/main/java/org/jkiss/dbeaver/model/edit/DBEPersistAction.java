// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBEPersistAction {

    String getScript();

    void afterExecute(DBCSession session, Throwable error) throws DBException;
}
