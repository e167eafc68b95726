// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;

/**
 * An action that the host runs no script for: its work is done in afterExecute.
 */
public abstract class DirectDatabasePersistAction implements DBEPersistAction {
    private final String title;

    protected DirectDatabasePersistAction(String title) {
        this.title = title;
    }
}
