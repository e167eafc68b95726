/*
 * Describes one column of the two-column view an EtcdKey builds, either name or value, declared
 * with type name "String" and the ordinal the key passes in. It keeps a link to its key for
 * getParentObject and takes its data source from that key, and it reports no default value.
 */
package com.renritor.db.etcd.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.struct.AbstractAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class EtcdKeyAttribute extends AbstractAttribute
        implements DBSEntityAttribute {

    private final EtcdKey key;

    public EtcdKeyAttribute(EtcdKey key, String name, int ordinalPosition) {
        super(name, "String", 0, ordinalPosition, Integer.MAX_VALUE, 0, 0, true, false);
        this.key = key;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public EtcdKey getParentObject() {
        return key;
    }

    @Override
    public EtcdDataSource getDataSource() {
        return key.getDataSource();
    }

    @Override
    public DBPDataKind getDataKind() {
        // Both columns are declared "String", so both are strings.
        return DBPDataKind.STRING;
    }

}
