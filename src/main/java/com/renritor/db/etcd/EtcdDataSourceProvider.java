package com.renritor.db.etcd;

import com.renritor.db.etcd.model.EtcdDataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DatabaseURL;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Connects the etcd data source to the host platform's provider mechanism. The URL comes from the
 * driver's template, no extra connection properties or feature flags are declared, and each open
 * call builds a new EtcdDataSource for the given container.
 */
public class EtcdDataSourceProvider extends AbstractDataSourceProvider<EtcdDataSource> {

    public EtcdDataSourceProvider() {
        super(EtcdDataSource.class);
    }

    @Override
    public long getFeatures() {
        return 0L;
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver, DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration connectionInfo) {
        // The empty array means no provider-specific properties are declared here. The read limits
        // are still read through getProviderProperty in EtcdUtils.getKeys.
        return new DBPPropertyDescriptor[0];
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) throws DBException {
        return DatabaseURL.generateUrlByTemplate(driver, connectionInfo);
    }

    @Override
    public EtcdDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new EtcdDataSource(monitor, container);
    }
}
