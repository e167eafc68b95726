// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;

public interface DBSObject {

    String getName();

    String getDescription();

    DBSObject getParentObject();

    DBPDataSource getDataSource();

    boolean isPersisted();
}
