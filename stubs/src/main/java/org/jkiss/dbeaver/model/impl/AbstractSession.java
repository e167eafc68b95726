// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractSession implements DBCSession {
    private final DBRProgressMonitor monitor;
    private final DBCExecutionPurpose purpose;
    private final String taskTitle;

    protected AbstractSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.monitor = monitor;
        this.purpose = purpose;
        this.taskTitle = taskTitle;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    public boolean isLoggingEnabled() {
        return true;
    }

    @Override
    public void close() {
        // Nothing is held by the session itself.
    }
}
