// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

public interface DBPNamedObject2 {

    void setName(String newName);
}
