// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSEntity extends DBSObject {

    DBSEntityType getEntityType();

    List<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor);

    DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String attributeName);

    Collection<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor);

    Collection<? extends DBSEntityAssociation> getAssociations(DBRProgressMonitor monitor);

    Collection<? extends DBSEntityAssociation> getReferences(DBRProgressMonitor monitor);
}
