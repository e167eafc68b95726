// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.exec;

public interface DBCResultSet extends AutoCloseable {

    Object getAttributeValue(int index) throws DBCException;

    Object getAttributeValue(String name) throws DBCException;

    boolean nextRow() throws DBCException;

    boolean moveTo(int position) throws DBCException;

    DBCResultSetMetaData getMeta() throws DBCException;

    Object getFeature(String name);

    @Override
    void close();
}
