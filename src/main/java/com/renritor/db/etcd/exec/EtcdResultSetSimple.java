/*
 * Shows fixed command output as a single "output" column. A collection becomes one row per
 * element, any other non-null object becomes one row, and null gives no rows. Rows are addressed
 * only through rowNumber, which nextRow and moveTo keep in the range -1 to the row count.
 */
package com.renritor.db.etcd.exec;

import com.renritor.db.etcd.EtcdConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;

public class EtcdResultSetSimple extends EtcdBaseResultSet {
    private final List<Object> outputLines = new ArrayList<>();
    private final EtcdBaseResultSet.OutputAttribute outputAttribute =
        new EtcdBaseResultSet.OutputAttribute(EtcdConstants.ATTR_OUTPUT, 0, 1, DBPDataKind.OBJECT);

    public EtcdResultSetSimple(EtcdBaseStatement statement, Object resultSet, long offset) {
        super(statement);
        if (offset > 0) {
            // A positive offset puts the cursor at offset - 1, so the first nextRow skips that
            // many rows. For example, with offset 1 and one row, nextRow returns false.
            rowNumber = (int) offset - 1;
        }
        if (resultSet instanceof Collection<?>) {
            outputLines.addAll((Collection<?>) resultSet);
        } else if (resultSet != null) {
            outputLines.add(resultSet);
        }
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        if (index != 0) {
            throw new DBCException("Index " + index + " out of range (expected 0)");
        }
        if (rowNumber < 0) {
            throw new DBCException("Row wasn't fetched");
        }
        if (rowNumber >= outputLines.size()) {
            throw new DBCException("Out of data");
        }
        return outputLines.get(rowNumber);
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        if (EtcdConstants.ATTR_OUTPUT.equals(name)) {
            return getAttributeValue(0);
        }
        throw new DBCException("Attribute '" + name + "' not supported");
    }

    @Override
    public boolean nextRow() {
        // Once the cursor reaches the row count it stays there, so repeated calls don't keep
        // increasing it.
        if (rowNumber >= outputLines.size()) {
            return false;
        }
        rowNumber++;
        return rowNumber < outputLines.size();
    }

    @Override
    public boolean moveTo(int position) {
        // The row count itself is accepted as the position after the last row, and
        // getAttributeValue reports "Out of data" there.
        if (position < -1 || position > outputLines.size()) {
            return false;
        }
        rowNumber = position;
        return true;
    }

    @Override
    protected void fillMetaData(List<DBCAttributeMetaData> attributes) {
        attributes.add(outputAttribute);
    }
}
