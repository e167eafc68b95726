// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, DEFAULTS> implements DBCExecutionContext {
    protected final DATASOURCE dataSource;
    private final String purpose;
    private boolean open;

    protected AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
        this.purpose = purpose;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    /**
     * This stub only marks the context open and ignores monitor and autoCommit, unlike the host
     * class, which applies connection bootstrap settings.
     */
    protected void initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) {
        open = true;
    }

    protected void closeContext() {
        open = false;
    }
}
