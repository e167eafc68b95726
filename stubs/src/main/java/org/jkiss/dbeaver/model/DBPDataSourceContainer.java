// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public interface DBPDataSourceContainer {

    String getName();

    DBPDriver getDriver();

    DBPConnectionConfiguration getConnectionConfiguration();

    DBPConnectionConfiguration getActualConnectionConfiguration();
}
