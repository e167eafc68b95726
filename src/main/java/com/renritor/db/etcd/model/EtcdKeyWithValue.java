/*
 * Extends EtcdKey with the key's value as a string, shown and editable as a property ordered after
 * the key's name properties. setValue changes only this field and sends nothing to etcd.
 */
package com.renritor.db.etcd.model;

import org.jkiss.dbeaver.model.meta.Property;

public class EtcdKeyWithValue extends EtcdKey {

    private String value;

    public EtcdKeyWithValue(EtcdDataSource source, EtcdKey parentKey, String keyName, boolean folder, String value) {
        super(source, parentKey, keyName, folder);
        this.value = value;
    }

    @Property(viewable = true, editable = true, order = 10)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
