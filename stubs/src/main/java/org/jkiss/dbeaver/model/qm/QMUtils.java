// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.qm;

public class QMUtils {
    private static final QMExecutionHandler DEFAULT_HANDLER = new QMExecutionHandler() {
    };

    public static QMExecutionHandler getDefaultHandler() {
        return DEFAULT_HANDLER;
    }
}
