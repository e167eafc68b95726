/*
 * Holds the state every etcd statement shares: the query text, the offset and limit, the update
 * count and the etcd request future still in progress. A subclass runs the request, keeps its
 * future in currentFuture so cancelBlock can cancel it, and passes any failure to
 * handleExecuteError. That method records the error for the execution-end log and returns it as a
 * DBCException.
 */
package com.renritor.db.etcd.exec;

import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.impl.AbstractStatement;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class EtcdBaseStatement extends AbstractStatement<EtcdSession> {
    protected String query;
    protected DBCExecutionSource source;
    protected Throwable executeError;
    protected long offset;
    protected long limit;
    /**
     * -1 means no count is known yet, and nextResults sets it back to that value.
     */
    protected long updateCount = -1;
    protected CompletableFuture<?> currentFuture;

    protected EtcdBaseStatement(EtcdSession session, String query) {
        this(session, query, 0, 0);
    }

    protected EtcdBaseStatement(EtcdSession session, String query, long firstRow, long maxRows) {
        super(session);
        this.query = query;
        this.offset = firstRow;
        this.limit = maxRows;
        if (session.isLoggingEnabled()) {
            // Open logging happens here, in the constructor, so it runs once per statement and
            // only when the session has logging turned on.
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    @Override
    public String getQueryString() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public DBCExecutionSource getStatementSource() {
        return source;
    }

    @Override
    public void setStatementSource(DBCExecutionSource source) {
        this.source = source;
    }

    @Override
    public long getUpdateRowCount() {
        return updateCount;
    }

    @Override
    public boolean nextResults() {
        // A statement produces one result and never a second, so this always returns false, and
        // the count is cleared so the old value isn't read again.
        updateCount = -1;
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public Throwable[] getStatementWarnings() {
        return null;
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) {
        // Only an unfinished request is cancelled, and the blocked thread is also interrupted so
        // that a thread stuck waiting wakes up.
        if (currentFuture != null && !currentFuture.isDone()) {
            currentFuture.cancel(true);
        }
        if (blockThread != null) {
            blockThread.interrupt();
        }
    }

    @Override
    public void setStatementTimeout(int timeout) {
    }

    @Override
    public void setResultsFetchSize(int fetchSize) {
    }

    protected DBCException handleExecuteError(Throwable ex) {
        // The error is stored before the method returns, so the caller's finally block can give it
        // to the execution-end log.
        executeError = ex;
        if (ex instanceof DBCException) {
            return (DBCException) ex;
        }
        return new DBCException(ex, getSession().getExecutionContext());
    }
}
