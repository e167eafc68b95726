// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String title) {
        return object.getDataSource().getDefaultContext(monitor, true).openSession(monitor, DBCExecutionPurpose.META, title);
    }

    /**
     * A null collection throws here, whereas DBeaver's findObject returns null for it.
     */
    public static <T extends DBSObject> T findObject(Collection<T> objects, String name) {
        for (T object : objects) {
            if (object.getName().equals(name)) {
                return object;
            }
        }
        return null;
    }
}
