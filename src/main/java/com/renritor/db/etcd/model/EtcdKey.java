/*
 * Models one etcd key both as a node in a browsable tree and as a two-column table (name, value)
 * for the data editor. Folder keys load their children lazily through EtcdUtils.getKeys. addSubKey
 * builds children in memory instead, by splitting a full key path on the divider and reusing or
 * creating a node for each segment. getFullyQualifiedName joins the names back up the parent
 * chain. Reads send a single get command for the full name through an EtcdQueryStatement, while
 * inserts, updates and deletes are collected in an EtcdExecuteBatch and become put or delete calls
 * on the session's KV client, run either directly or as script actions.
 */
package com.renritor.db.etcd.model;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;
import com.renritor.db.etcd.exec.EtcdBaseResultSet;
import com.renritor.db.etcd.exec.EtcdQueryStatement;
import com.renritor.db.etcd.exec.EtcdSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryGeneratorSelect;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

public class EtcdKey
        implements DBSEntity, DBPNamedObject2, DBSObjectContainer, DBSDataContainer, DBSDataManipulator,
        DBPSaveableObject, DBPQualifiedObject, DBPRefreshableObject, SQLQueryGeneratorSelect {

    /**
     * Shared immutable empty list returned by getKeys for non-folder keys; it cannot be added to,
     * so addSubKey checks for it by identity and swaps in a fresh ArrayList before inserting
     * children.
     */
    private static final List<EtcdKey> EMPTY_SUB_KEYS = Collections.emptyList();

    private final EtcdDataSource dataSource;
    private final EtcdKey parentKey;
    /**
     * The constructor sets hasValue to !folder; markAsFolder can later turn a leaf into a folder
     * but leaves hasValue true, so such a key stays readable through readData after gaining
     * children.
     */
    private boolean folder;
    private boolean hasValue;

    private String keyName;

    /**
     * Starts true for every constructed key; only setPersisted changes it.
     */
    private boolean persisted;
    /**
     * Children cache: null means not loaded yet, getKeys fills it on first use, and refreshObject
     * resets it to null.
     */
    private List<EtcdKey> subKeys;
    /**
     * Lazily built name and value columns, also cleared by refreshObject.
     */
    private List<EtcdKeyAttribute> attributes;

    public EtcdKey(EtcdDataSource source, EtcdKey parentKey, String keyName, boolean folder) {
        this.dataSource = source;
        this.parentKey = parentKey;
        this.keyName = keyName;
        this.folder = folder;
        this.hasValue = !folder;
        this.persisted = true;
    }

    @Association
    public EtcdKey getParentKey() {
        return parentKey;
    }

    @Override
    public EtcdDataSource getDataSource() {
        return dataSource;
    }

    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    public String getName() {
        return keyName;
    }

    /**
     * Only the in-memory name changes; getFullyQualifiedName rebuilds the path from keyName on
     * each call, so the full names of this key and all its descendants change with it.
     */
    public void setName(String newName) {
        this.keyName = newName;
    }


    public boolean isFolder() {
        return folder;
    }

    public boolean isHasValue() {
        return hasValue;
    }

    /**
     * Called by addSubKey when an existing node turns out to be an intermediate path segment, so
     * that getKeys then returns its children instead of the empty list.
     */
    public void markAsFolder() {
        this.folder = true;
    }

    @Association
    public List<EtcdKey> getKeys(DBRProgressMonitor monitor) throws DBException {
        // Leaves never query the server; a folder loads once and reuses the cached list until
        // refreshObject clears it. Children created by addSubKey get a non-null empty list, so
        // getKeys on them returns that in-memory list rather than fetching.
        if (!folder) {
            return EMPTY_SUB_KEYS;
        }
        if (subKeys == null) {
            subKeys = EtcdUtils.getKeys(monitor, dataSource, this, null, true);
        }

        return subKeys;
    }

    @Override
    public Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor)
            throws DBException {
        return getKeys(monitor);
    }

    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        // Name lookup over the same list, so asking for a child of an unloaded folder triggers the
        // load.
        return DBUtils.findObject(getKeys(monitor), childName);
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return EtcdKey.class;
    }

    /**
     * The scope argument is ignored; loading the direct children is all the structure a key has.
     */
    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        // Cache keys
        getKeys(monitor);
    }

    /**
     * Walks the path segments from this key downward, reusing a child whose name matches and
     * creating one otherwise; every segment except the last is marked or created as a folder.
     * Example with divider "/": "a/b" on an empty key creates folder "a" holding leaf "b", and a
     * later "a/c" reuses "a" and adds leaf "c" beside "b".
     */
    public void addSubKey(String key, String divider) {
        List<String> foundSubKeys = splitSubKeys(key, divider);
        if (subKeys == null || subKeys == EMPTY_SUB_KEYS) {
            subKeys = new ArrayList<>();
        }
        EtcdKey parent = this;
        EtcdKey child = null;
        int i = 0;
        while (i < foundSubKeys.size()) {
            // An intermediate node may hold null or the shared empty list; either is replaced so
            // children can be added.
            if (parent.subKeys == null || parent.subKeys == EMPTY_SUB_KEYS) {
                parent.subKeys = new ArrayList<>();
            }
            for (EtcdKey k : parent.subKeys) {
                if (k.keyName.equals(foundSubKeys.get(i))) {
                    child = k;
                    if (i != foundSubKeys.size() - 1) {
                        child.markAsFolder();
                    }
                    break;
                }
            }
            // A new node gets an empty, non-null child list, so getKeys serves it from memory
            // instead of querying etcd.
            if (child == null) {
                child = new EtcdKey(dataSource, parent, foundSubKeys.get(i), i != foundSubKeys.size() - 1);
                parent.subKeys.add(child);
                child.subKeys = new ArrayList<>();
            }
            // child must be reset before descending; otherwise a match from this level would be
            // taken as the child at the next level when nothing matches there.
            if (i != foundSubKeys.size() - 1) {
                parent = child;
                child = null;
            }
            i++;
        }
    }

    /**
     * Returns the first divider position that is not part of the run of dividers starting at index
     * 0, or -1 if there is none. With "/", "/a/b" gives 2 and "//a/b" gives 3, because a divider
     * found exactly at the search start i still belongs to the leading run. An empty divider
     * matches at every i, so it yields -1.
     */
    public static int findIndexOfValidDivider(String key, String divider) {
        for (int i = 0; i < key.length(); i++) {
            int index = key.indexOf(divider, i);
            if (index == -1) {
                return -1;
            }
            if (index != i) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Splits a full key into path segments at each divider, but a leading divider stays attached
     * to the first segment instead of producing an empty one. Traces with "/": "a/b" gives [a, b],
     * "/a/b" gives [/a, b], "a/b/" gives [a, b, ""] because the trailing divider leaves an empty
     * remainder, and a key without a divider gives a one-element list.
     */
    public static List<String> splitSubKeys(String key, String divider) {
        List<String> listOfSubKeys = new ArrayList<>();
        do {
            int divPos = key.indexOf(divider);
            String keyName;
            String subKey;
            if (divPos == 0) {
                // Divider is the first char of the key. We should search next divider in other way.
                int newDivider = findIndexOfValidDivider(key, divider);
                if (newDivider != -1) {
                    subKey = key.substring(newDivider + divider.length());
                    keyName = key.substring(0, newDivider);
                } else {
                    keyName = key;
                    subKey = null;
                }
            } else if (divPos != -1) {
                subKey = key.substring(divPos + divider.length());
                keyName = key.substring(0, divPos);
            } else {
                keyName = key;
                subKey = null;
            }
            listOfSubKeys.add(keyName);
            // A null remainder ends the loop; an empty-string remainder still runs once more and
            // adds an empty segment.
            key = subKey;
        } while (key != null);
        return listOfSubKeys;
    }

    @Property(viewable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 2)
    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // Root keys return their bare name. Otherwise the names of this key and its ancestors are
        // prepended one by one, with the divider between them: root "app", child "db" and leaf
        // "url" with "/" give "app/db/url", and a root "/a" with child "b" gives "/a/b", which
        // splitSubKeys turns back into [/a, b]. The context argument is not used, so DDL and DML
        // callers get the same string.
        if (parentKey == null) {
            return getName();
        } else {
            String keyDivider = dataSource.getKeyDivider();
            StringBuilder fqn = new StringBuilder();
            EtcdKey key = this;
            while (key != null) {
                if (!fqn.isEmpty()) {
                    fqn.insert(0, keyDivider);
                }
                fqn.insert(0, key.keyName);
                key = key.parentKey;
            }
            return fqn.toString();
        }
    }


    @Override
    public void createSelectStatement(DBRProgressMonitor monitor, StringBuilder sql) {
        // Produces a get command for the full key ending in ';', which EtcdSQLDialect lists as a
        // statement delimiter.
        sql.append(EtcdConstants.CMD_GET)
                .append(' ')
                .append(getFullyQualifiedName(DBPEvaluationContext.DDL))
                .append(';');
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"data.select", "data.count", "data.update", "data.key.value"};
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session,
                                  DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        // Keys created as folders have no value and are rejected; a leaf later marked as a folder
        // still passes, because hasValue stays true.
        if (!hasValue) {
            throw new DBCException("Cannot read data from key folder");
        }
        DBCStatistics statistics = new DBCStatistics();
        if (firstRow > 0) {
            // only single row in the object
            return statistics;
        }

        // The receiver, statement and result set are each closed by try-with-resources, in reverse
        // order, even when the fetch throws.
        try (DBDDataReceiver receiver = dataReceiver) {
            try (EtcdQueryStatement statement = new EtcdQueryStatement(
                    (EtcdSession) session,
                    EtcdConstants.CMD_GET + " " + getFullyQualifiedName(DBPEvaluationContext.DML),
                    firstRow,
                    maxRows)) {
                statement.executeStatement();
                try (EtcdBaseResultSet resultSet = statement.openResultSet()) {
                    DBDDataReceiver.startFetchWorkflow(dataReceiver, session, resultSet, firstRow, maxRows);
                    DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                }
            }
        }
        return statistics;
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException {
        // Any key with a value counts as one row; only a pure folder counts its direct children,
        // loading them if needed. Example: a folder with three children gives 3, and a leaf gives
        // 1.
        return hasValue || !folder ? 1 : getKeys(session.getProgressMonitor()).size();
    }


    /////////////////////////////////////////////////
    // Table methods

    @Override
    public DBSEntityType getEntityType() {
        return EtcdConstants.TYPE_KEY;
    }

    @Override
    public List<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor) {
        // Built once and kept until refreshObject. The name column is ordinal 0 and the value
        // column ordinal 1, and EtcdKeyConstraint relies on index 0 being the name.
        if (attributes == null) {
            attributes = List.of(
                    new EtcdKeyAttribute(this, EtcdConstants.ATTR_NAME, 0),
                    new EtcdKeyAttribute(this, EtcdConstants.ATTR_VALUE, 1)
            );
        }
        return attributes;
    }

    @Override
    public DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String attributeName) {
        List<? extends DBSEntityAttribute> attributeList = getAttributes(monitor);
        if (attributeList == null) {
            return null;
        }
        for (DBSEntityAttribute attribute : attributeList) {
            // Matching ignores case, so "NAME" and "name" find the same column; null is returned
            // when neither column matches.
            if (attribute.getName().equalsIgnoreCase(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) {
        // A new constraint object is made on each call; it marks the name column as the unique key
        // of the two-column view.
        return Collections.singletonList(new EtcdKeyConstraint(this));
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getAssociations(DBRProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getReferences(DBRProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // Root keys sit directly under the data source.
        return parentKey != null ? parentKey : dataSource;
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) {
        // Only the caches are dropped; name, folder, hasValue and persisted keep their values, and
        // the next getKeys or getAttributes call rebuilds from scratch.
        subKeys = null;
        attributes = null;
        return this;
    }

    @Override
    public String toString() {
        return getFullyQualifiedName(DBPEvaluationContext.DML);
    }

    @Override
    public DBSDataManipulator.ExecuteBatch insertData(
            DBCSession session,
            DBSAttributeBase[] attributes,
            DBDDataReceiver keysReceiver,
            DBCExecutionSource source,
            Map<String, Object> options) throws DBException {
        // Inserts pass no key columns, so keyName finds the key name among the value columns.
        return new EtcdExecuteBatch(Operation.PUT, attributes, null);
    }

    @Override
    public DBSDataManipulator.ExecuteBatch updateData(
            DBCSession session,
            DBSAttributeBase[] updateAttributes,
            DBSAttributeBase[] keyAttributes,
            DBDDataReceiver keysReceiver,
            DBCExecutionSource source
    ) throws DBException {
        // Updates become a put, the same as inserts. keyName expects each row to hold the update
        // values first and the key values after them, and it uses valueAttributes.length as the
        // offset.
        return new EtcdExecuteBatch(Operation.PUT, updateAttributes, keyAttributes);
    }

    @Override
    public DBSDataManipulator.ExecuteBatch deleteData(
            DBCSession session,
            DBSAttributeBase[] keyAttributes,
            DBCExecutionSource source) throws DBException {
        // Deletes carry only key columns, so keyName reads them from offset 0 and no value is
        // sent.
        return new EtcdExecuteBatch(Operation.DELETE, null, keyAttributes);
    }

    @Override
    public DBCStatistics truncateData(DBCSession session, DBCExecutionSource source) throws DBException {
        throw new DBCException("Truncate not supported");
    }

    /**
     * PUT serves both inserts and updates, since an etcd put creates or overwrites a key.
     */
    private enum Operation {
        PUT,
        DELETE
    }

    /**
     * A single-column unique key over the owning key's name column; it is its own attribute
     * reference, so getAttributeReferences returns a list holding only itself.
     */
    private static final class EtcdKeyConstraint implements DBSEntityConstraint, DBSEntityReferrer, DBSEntityAttributeRef {
        private final EtcdKey key;

        private EtcdKeyConstraint(EtcdKey key) {
            this.key = key;
        }

        @Override
        public EtcdKey getParentObject() {
            return key;
        }

        @Override
        public DBSEntityConstraintType getConstraintType() {
            return DBSEntityConstraintType.UNIQUE_KEY;
        }

        @Override
        public String getName() {
            return "PK";
        }

        @Override
        public String getDescription() {
            return "Virtual key unique key";
        }

        @Override
        public EtcdDataSource getDataSource() {
            return key.getDataSource();
        }

        @Override
        public boolean isPersisted() {
            return true;
        }

        @Override
        public List<? extends DBSEntityAttributeRef> getAttributeReferences(DBRProgressMonitor monitor) throws DBException {
            return Collections.singletonList(this);
        }

        @Override
        public DBSEntityAttribute getAttribute() {
            // getAttributes does not use its monitor, so a VoidProgressMonitor is enough; index 0
            // is the name column.
            return key.getAttributes(new VoidProgressMonitor()).get(0);
        }
    }

    /**
     * Collects the rows passed to add and writes them either right away in execute or later
     * through the actions built by generatePersistActions. Both paths, and close, clear the
     * collected rows afterwards, so the same batch does not write a row twice.
     */
    private final class EtcdExecuteBatch implements DBSDataManipulator.ExecuteBatch {
        private final Operation operation;
        private final DBSAttributeBase[] valueAttributes;
        private final DBSAttributeBase[] keyAttributes;
        private final List<Object[]> rows = new ArrayList<>();

        private EtcdExecuteBatch(
                Operation operation,
                DBSAttributeBase[] valueAttributes,
                DBSAttributeBase[] keyAttributes) {
            this.operation = operation;
            // Null attribute arrays become empty ones, so keyName, value and attributeValue can
            // loop without null checks.
            this.valueAttributes = valueAttributes == null ? new DBSAttributeBase[0] : valueAttributes;
            this.keyAttributes = keyAttributes == null ? new DBSAttributeBase[0] : keyAttributes;
        }

        @Override
        public DBSDataManipulator.ExecuteBatch add(Object[] attributeValues) throws DBCException {
            rows.add(attributeValues);
            return this;
        }

        @Override
        public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBException {
            DBCStatistics statistics = new DBCStatistics();
            // Rows are written one at a time, and each counts as one updated row.
            for (Object[] row : rows) {
                apply(session, row);
                statistics.addRowsUpdated(1);
            }
            rows.clear();
            return statistics;
        }

        @Override
        public void generatePersistActions(
                DBCSession session,
                List<DBEPersistAction> actions,
                Map<String, Object> options) throws DBException {
            for (Object[] row : rows) {
                // Key and value are read here, before rows.clear() below, and captured by the
                // anonymous action. The script text only shows the command; the write itself
                // happens in afterExecute through the KV client.
                String key = keyName(row);
                String value = operation == Operation.PUT ? value(row) : null;
                actions.add(new DirectDatabasePersistAction(operation == Operation.PUT ? "Put key" : "Delete key") {
                    @Override
                    public String getScript() {
                        return operation == Operation.PUT
                                ? EtcdConstants.CMD_PUT + " " + key + " " + CommonUtils.notEmpty(value)
                                : EtcdConstants.CMD_DEL + " " + key;
                    }

                    @Override
                    public void afterExecute(DBCSession actionSession, Throwable error) throws DBException {
                        apply(actionSession, key, value);
                    }
                });
            }
            rows.clear();
        }

        private void apply(DBCSession session, Object[] row) throws DBCException {
            apply(session, keyName(row), operation == Operation.PUT ? value(row) : null);
        }

        private void apply(DBCSession session, String key, String value) throws DBCException {
            // The cast requires an etcd session. PUT sends a null value as an empty string via
            // notEmpty, and DELETE removes only this one key. Both pass the client's future to
            // EtcdUtils.await with the data source's request timeout and a short description of
            // the operation.
            EtcdSession etcdSession = (EtcdSession) session;
            if (operation == Operation.PUT) {
                EtcdUtils.await(
                        etcdSession.getKvClient().put(
                                EtcdUtils.stringToByteSequence(key),
                                EtcdUtils.stringToByteSequence(CommonUtils.notEmpty(value))),
                        dataSource.getRequestTimeout(),
                        "writing etcd key");
            } else {
                EtcdUtils.await(
                        etcdSession.getKvClient().delete(EtcdUtils.stringToByteSequence(key)),
                        dataSource.getRequestTimeout(),
                        "deleting etcd key");
            }
        }

        private String keyName(Object[] row) {
            // Looks for the name column among the key columns, which follow the value columns in
            // the row; only when there are no key columns at all does it search the value columns.
            // Example: an update with values [value], keys [name] and row ["v1", "app/x"] reads
            // row[1] = "app/x", and an insert with values [name, value] reads row[0]. With no name
            // column anywhere, the key's own full name is used.
            Object keyValue = attributeValue(row, keyAttributes, EtcdConstants.ATTR_NAME, valueAttributes.length);
            if (keyValue == null && keyAttributes.length == 0) {
                keyValue = attributeValue(row, valueAttributes, EtcdConstants.ATTR_NAME);
            }
            return keyValue == null ? getFullyQualifiedName(DBPEvaluationContext.DML) : CommonUtils.toString(keyValue);
        }

        private String value(Object[] row) {
            // A missing value column or a null cell gives an empty string, so a put never sends
            // null.
            Object value = attributeValue(row, valueAttributes, EtcdConstants.ATTR_VALUE);
            return value == null ? "" : CommonUtils.toString(value);
        }

        private Object attributeValue(Object[] row, DBSAttributeBase[] attributes, String name) {
            return attributeValue(row, attributes, name, 0);
        }

        private Object attributeValue(Object[] row, DBSAttributeBase[] attributes, String name, int offset) {
            // Column i maps to row[i + offset]; the bound on row.length stops a short row from
            // being indexed past its end, and names match ignoring case.
            for (int i = 0; i < attributes.length && i + offset < row.length; i++) {
                if (name.equalsIgnoreCase(attributes[i].getName())) {
                    return row[i + offset];
                }
            }
            return null;
        }

        @Override
        public void close() {
            // Rows that were added but never executed are discarded on close.
            rows.clear();
        }
    }
}
