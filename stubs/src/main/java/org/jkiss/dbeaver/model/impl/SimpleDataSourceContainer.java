// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * The connection as the host keeps it: a name, the driver and the configuration from the
 * connection dialog.
 */
public class SimpleDataSourceContainer implements DBPDataSourceContainer {
    private final String name;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration connectionConfiguration;

    public SimpleDataSourceContainer(String name, DBPDriver driver, DBPConnectionConfiguration connectionConfiguration) {
        this.name = name;
        this.driver = driver;
        this.connectionConfiguration = connectionConfiguration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DBPDriver getDriver() {
        return driver;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    @Override
    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return connectionConfiguration;
    }
}
