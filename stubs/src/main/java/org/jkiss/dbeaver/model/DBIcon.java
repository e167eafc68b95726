// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

public class DBIcon implements DBPImage {
    public static final DBIcon TREE_DATA_TYPE = new DBIcon("tree/data_type");

    private final String location;

    private DBIcon(String location) {
        this.location = location;
    }
}
