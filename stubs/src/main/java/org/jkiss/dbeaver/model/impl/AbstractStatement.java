// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public abstract class AbstractStatement<SESSION extends DBCSession> implements DBCStatement {
    private final SESSION session;

    protected AbstractStatement(SESSION session) {
        this.session = session;
    }

    public SESSION getSession() {
        return session;
    }

    @Override
    public void close() {
        // Nothing is held by the statement itself.
    }
}
