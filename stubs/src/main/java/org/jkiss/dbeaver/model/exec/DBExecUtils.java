// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBExecUtils {

    /**
     * Runs the initializer on the context and returns the context. A failure goes to the caller.
     */
    public static DBCExecutionContext tryOpenContext(DBCExecutionContext context, ContextInitializer initializer) throws DBException {
        initializer.initContext(context);
        return context;
    }

    public static void startContextInitiation(DBPDataSourceContainer container) {
        // Host bookkeeping only.
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
        // Host bookkeeping only.
    }

    public interface ContextInitializer {
        void initContext(DBCExecutionContext context) throws DBException;
    }
}
