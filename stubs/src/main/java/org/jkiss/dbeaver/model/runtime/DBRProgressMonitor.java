// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void done();

    boolean isCanceled();
}
