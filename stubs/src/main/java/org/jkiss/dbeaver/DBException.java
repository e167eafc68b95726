// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver;

public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
