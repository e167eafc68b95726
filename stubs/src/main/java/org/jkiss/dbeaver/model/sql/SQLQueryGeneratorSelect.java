// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SQLQueryGeneratorSelect {

    void createSelectStatement(DBRProgressMonitor monitor, StringBuilder sql);
}
