// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPImage;

public class DBSEntityType {
    private final String id;
    private final String name;
    private final DBPImage icon;
    private final boolean physical;

    public DBSEntityType(String id, String name, DBPImage icon, boolean physical) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.physical = physical;
    }
}
