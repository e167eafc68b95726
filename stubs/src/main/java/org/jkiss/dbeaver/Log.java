// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(Logger.getLogger(forClass.getName()));
    }

    public void debug(String message, Throwable error) {
        logger.log(Level.FINE, message, error);
    }
}
