/*
 * Presents a list of etcd key-value pairs as rows with a name column and, unless keysOnly is set,
 * a value column. Keys and values are converted to strings only when they are read. The cursor
 * moves through nextRow or moveTo, and each move updates both rowNumber and currentRow, so
 * attribute reads always use the row the cursor is on.
 */
package com.renritor.db.etcd.exec;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;

import io.etcd.jetcd.KeyValue;

import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;

public class EtcdResultSetList extends EtcdBaseResultSet {
    private final List<KeyValue> keyValues;
    private final boolean keysOnly;
    private final EtcdBaseResultSet.OutputAttribute nameAttribute =
        new EtcdBaseResultSet.OutputAttribute(EtcdConstants.ATTR_NAME, 0, 1, DBPDataKind.STRING);
    private final EtcdBaseResultSet.OutputAttribute valueAttribute =
        new EtcdBaseResultSet.OutputAttribute(EtcdConstants.ATTR_VALUE, 1, 1, DBPDataKind.OBJECT);
    /**
     * This stays null until the cursor is on a row, and getAttributeValue rejects any read made
     * before that.
     */
    private KeyValue currentRow;

    public EtcdResultSetList(EtcdBaseStatement statement, List<KeyValue> keyValues, boolean keysOnly) {
        super(statement);
        this.keyValues = keyValues;
        this.keysOnly = keysOnly;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        if (currentRow == null) {
            throw new DBCException("Row wasn't fetched");
        }
        if (index == 0) {
            return EtcdUtils.byteSequenceToString(currentRow.getKey());
        }
        // In a keys-only list, index 1 falls through to the bad-index error, which matches the
        // single column that fillMetaData reports.
        if (!keysOnly && index == 1) {
            return EtcdUtils.byteSequenceToString(currentRow.getValue());
        }
        throw new DBCException("Bad attribute index '" + index + "'");
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        if (EtcdConstants.ATTR_NAME.equals(name)) {
            return getAttributeValue(0);
        }
        if (!keysOnly && EtcdConstants.ATTR_VALUE.equals(name)) {
            return getAttributeValue(1);
        }
        throw new DBCException("Attribute '" + name + "' not supported");
    }

    @Override
    public boolean nextRow() {
        // The cursor moves only when a next row exists, so further calls at the end keep it on the
        // last row.
        int nextRow = rowNumber + 1;
        if (nextRow >= keyValues.size()) {
            return false;
        }
        rowNumber = nextRow;
        currentRow = keyValues.get(rowNumber);
        return true;
    }

    @Override
    public boolean moveTo(int position) {
        // Valid positions run from -1, which means before the first row and clears currentRow, to
        // size - 1. Nothing changes for a position outside that range.
        if (position < -1 || position >= keyValues.size()) {
            return false;
        }
        rowNumber = position;
        currentRow = position >= 0 ? keyValues.get(position) : null;
        return true;
    }

    @Override
    protected void fillMetaData(List<DBCAttributeMetaData> attributes) {
        attributes.add(nameAttribute);
        if (!keysOnly) {
            attributes.add(valueAttribute);
        }
    }
}
