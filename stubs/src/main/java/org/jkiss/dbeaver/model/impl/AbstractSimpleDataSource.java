// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A data source with one main context and any number of isolated ones.
 */
public abstract class AbstractSimpleDataSource<EXEC_CONTEXT extends DBCExecutionContext> implements DBPDataSource, DBSObjectContainer {
    private final DBPDataSourceContainer container;
    private final List<EXEC_CONTEXT> allContexts = new ArrayList<>();
    protected EXEC_CONTEXT executionContext;

    protected AbstractSimpleDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        return null;
    }

    @Override
    public EXEC_CONTEXT getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return executionContext;
    }

    public void addExecutionContext(EXEC_CONTEXT context) {
        allContexts.add(context);
    }

    public void removeExecutionContext(EXEC_CONTEXT context) {
        allContexts.remove(context);
    }

    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        // Each context removes itself from the list as it closes.
        for (EXEC_CONTEXT context : new ArrayList<>(allContexts)) {
            context.close();
        }
    }
}
