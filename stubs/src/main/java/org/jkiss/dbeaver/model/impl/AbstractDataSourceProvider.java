// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceProvider;

public abstract class AbstractDataSourceProvider<T extends DBPDataSource> implements DBPDataSourceProvider {
    private final Class<T> dataSourceType;

    protected AbstractDataSourceProvider(Class<T> dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
}
