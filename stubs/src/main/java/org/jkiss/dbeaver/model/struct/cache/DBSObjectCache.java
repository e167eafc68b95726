// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct.cache;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> {

    void cacheObject(OBJECT object);

    void removeObject(OBJECT object);
}
