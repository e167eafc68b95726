/*
 * Provides an execution context that uses the data source's single etcd client rather than a
 * connection of its own, so opening, checking and invalidating it all come down to a data source
 * ping. connect pings, bootstraps the context and registers it with the data source, all between
 * the start and finish of context initiation; close unregisters it. Each openSession call returns
 * a new EtcdSession bound to this context.
 */
package com.renritor.db.etcd.model;

import com.renritor.db.etcd.exec.EtcdSession;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Etcd execution context
 */
public class EtcdExecutionContext extends AbstractExecutionContext<EtcdDataSource, EtcdDataSource> {

  public EtcdExecutionContext(@NotNull EtcdDataSource dataSource, @NotNull String purpose) {
    super(dataSource, purpose);
  }

  public void connect(@NotNull DBRProgressMonitor monitor) throws DBCException {
    // finishContextInitiation runs in finally, so the container's initiation state is cleared even
    // when the ping fails.
    DBExecUtils.startContextInitiation(dataSource.getContainer());
    try {
      monitor.subTask("Open etcd session");
      // The ping runs before registration, so a context whose ping fails is never added; any
      // failure is wrapped in a DBCException tied to this context.
      dataSource.ping();
      super.initContextBootstrap(monitor, true);
      dataSource.addExecutionContext(this);
    } catch (Exception e) {
      throw new DBCException(e, this);
    } finally {
      DBExecUtils.finishContextInitiation(dataSource.getContainer());
    }
  }

  @Override
  public boolean isConnected() {
    // Always true because there is no per-context connection to lose; liveness is checked by
    // pinging instead.
    return true;
  }

  @Nullable
  @Override
  public EtcdSession openSession(@NotNull DBRProgressMonitor monitor, @NotNull DBCExecutionPurpose purpose, @NotNull String taskTitle) {
    return new EtcdSession(monitor, purpose, taskTitle, this);
  }

  @Override
  public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
    dataSource.ping();
  }

  @Override
  public void invalidateContext(@NotNull DBRProgressMonitor monitor, @NotNull DBCInvalidatePhase phase) {
    // Only the INVALIDATE phase pings; the result is ignored, so invalidation never fails.
    if (phase == DBCInvalidatePhase.INVALIDATE) {
      try {
        dataSource.ping();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  @Override
  public void close() {
    // Unregistering and closing happen under this context's lock as one step.
    synchronized (this) {
      dataSource.removeExecutionContext(this);
      super.closeContext();
    }
  }
}
