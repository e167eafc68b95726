/*
 * Links an execution context to its etcd data source and creates the statements that run against
 * it. Statements get the jetcd client and KV interface from the data source through this session
 * each time they ask, and they check the session's logging flag before writing to the query
 * manager.
 */
package com.renritor.db.etcd.exec;

import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdExecutionContext;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class EtcdSession extends AbstractSession {
    private final EtcdExecutionContext executionContext;

    public EtcdSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle, EtcdExecutionContext executionContext) {
        super(monitor, purpose, taskTitle);
        this.executionContext = executionContext;
    }

    @Override
    public EtcdExecutionContext getExecutionContext() {
        return executionContext;
    }

    @Override
    public EtcdDataSource getDataSource() {
        return executionContext.getDataSource();
    }

    @Override
    public DBCStatement prepareStatement(DBCStatementType type, String query, boolean scrollable, boolean updatable,
                                         boolean returnGeneratedKeys) {
        // The statement type and the scroll, update and generated-key flags are ignored, and the
        // statement gets no offset or limit.
        return new EtcdQueryStatement(this, query);
    }

    /**
     * This only interrupts the blocked thread, while a statement's own cancelBlock also cancels
     * its pending etcd request.
     */
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) {
        if (blockThread != null) {
            blockThread.interrupt();
        }
    }

    public Client getClient() {
        return getDataSource().getClient();
    }

    public KV getKvClient() {
        return getClient().getKVClient();
    }
}
