// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.connection;

public interface DBPDriver {

    /**
     * The driver's URL template, e.g. "etcd://{host}:{port}/".
     */
    String getSampleURL();
}
