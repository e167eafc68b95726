// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

public enum DBCInvalidatePhase {
    INVALIDATE
}
