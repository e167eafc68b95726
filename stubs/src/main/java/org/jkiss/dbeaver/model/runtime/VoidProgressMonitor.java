// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.runtime;

/**
 * A monitor that shows nothing and is never cancelled.
 */
public class VoidProgressMonitor implements DBRProgressMonitor {

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
