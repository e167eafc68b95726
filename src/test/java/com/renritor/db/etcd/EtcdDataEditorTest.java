/*
 * Tests the data-editor and key-manager paths against the shared etcd server. Before each test the
 * server is cleared and given three keys, row with old, dir/k with 1 and dir/k/below with 2, so
 * dir is a folder without a value and dir/k a folder with one; a data source and session are then
 * opened, and the data source is shut down after the test. The tests read a key as a one-row
 * table, write through insert, update and delete batches, show persist actions writing only in
 * afterExecute, and create and delete keys with EtcdKeyManager.
 */
package com.renritor.db.etcd;

import static com.renritor.db.etcd.EtcdServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.etcd.edit.EtcdKeyManager;
import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdKey;
import com.renritor.db.etcd.model.EtcdKeyWithValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EtcdDataEditorTest {
    private static final Map<String, Object> OPTIONS = Map.of();

    private EtcdServer server;
    private EtcdDataSource dataSource;
    private EtcdSession session;

    @BeforeEach
    void connect() throws Exception {
        server = EtcdServer.shared();
        server.clear();
        // put takes alternating key and value arguments.
        server.put("row", "old", "dir/k", "1", "dir/k/below", "2");
        dataSource = EtcdServer.open(server.configuration());
        session = EtcdServer.session(dataSource);
    }

    @AfterEach
    void disconnect() {
        dataSource.shutdown(MONITOR);
    }

    @Test
    void dataEditorReadsTheKeyRow() throws Exception {
        EtcdKey row = key("row");
        RowCollector rows = new RowCollector();
        // A key reads as one row of name and value; starting at row 1 returns nothing.
        assertEquals(1, row.readData(null, session, rows, null, 0, 0, 0, 0).getRowsFetched());
        assertEquals(List.of(List.of("row", "old")), rows.rows);
        assertEquals(DBPDataKind.STRING, row.getAttribute(MONITOR, "value").getDataKind());
        assertEquals(1, row.countData(null, session, null, 0));
        assertEquals(0, row.readData(null, session, new RowCollector(), null, 1, 0, 0, 0).getRowsFetched());

        EtcdKey dir = key("dir");
        // A folder without a value cannot be read, yet countData still reports 1 for it.
        assertEquals("Cannot read data from key folder",
            assertThrows(DBCException.class, () -> dir.readData(null, session, new RowCollector(), null, 0, 0, 0, 0)).getMessage());
        assertEquals(1, dir.countData(null, session, null, 0));
    }

    @Test
    void savedEditsWriteTheirRows() throws Exception {
        EtcdKey row = key("row");
        // Attributes come in the order name, value.
        DBSAttributeBase name = row.getAttributes(MONITOR).get(0);
        DBSAttributeBase value = row.getAttributes(MONITOR).get(1);
        DBSAttributeBase[] keyColumns = {keyColumn(row)};

        // Columns are given as value then name, so the row new, added stores new under key added:
        // values follow the column order passed, not the attribute order.
        DBSDataManipulator.ExecuteBatch insert = row.insertData(session, new DBSAttributeBase[]{value, name}, null, null, OPTIONS);
        assertEquals(1, insert.add(new Object[]{"new", "added"}).execute(session, OPTIONS).getRowsUpdated());
        assertEquals("new", server.get("added"));
        // An update row lists the value columns first and the key column last.
        row.updateData(session, new DBSAttributeBase[]{value}, keyColumns, null, null).add(new Object[]{"changed", "row"}).execute(session, OPTIONS);
        assertEquals("changed", server.get("row"));
        row.deleteData(session, keyColumns, null).add(new Object[]{"added"}).execute(session, OPTIONS);
        assertNull(server.get("added"));
        // Truncation is refused rather than clearing keys.
        assertEquals("Truncate not supported", assertThrows(DBCException.class, () -> row.truncateData(session, null)).getMessage());
    }

    @Test
    void persistActionsShowTheirScriptAndWriteInAfterExecute() throws Exception {
        EtcdKey row = key("row");
        DBSAttributeBase[] keyColumns = {keyColumn(row)};
        DBSAttributeBase[] allColumns = row.getAttributes(MONITOR).toArray(new DBSAttributeBase[0]);
        List<DBEPersistAction> actions = new ArrayList<>();
        DBSDataManipulator.ExecuteBatch update = row.updateData(session, new DBSAttributeBase[]{allColumns[1]}, keyColumns, null, null);
        // Generating actions writes nothing yet; the old value is still on the server after all
        // three.
        update.add(new Object[]{"v2", "row"}).generatePersistActions(session, actions, OPTIONS);
        row.insertData(session, allColumns, null, null, OPTIONS).add(new Object[]{"ins", null}).generatePersistActions(session, actions, OPTIONS);
        row.deleteData(session, keyColumns, null).add(new Object[]{"dir/k"}).generatePersistActions(session, actions, OPTIONS);
        // A null value is rendered as an empty word, leaving a trailing space in PUT ins.
        assertEquals(List.of("PUT row v2", "PUT ins ", "DEL dir/k"), actions.stream().map(DBEPersistAction::getScript).toList());
        assertEquals("old", server.get("row"));

        // Running afterExecute on each action performs the writes, so row, ins and dir/k change
        // only after this loop.
        for (DBEPersistAction action : actions) {
            action.afterExecute(session, null);
        }
        assertEquals("v2", server.get("row"));
        assertEquals("", server.get("ins"));
        assertNull(server.get("dir/k"));
        // Executing the same update batch afterwards reports 0 updated rows.
        assertEquals(0, update.execute(session, OPTIONS).getRowsUpdated());
    }

    @Test
    void keyManagerCreatesAndDeletesKeys() throws Exception {
        EtcdKeyManager manager = new EtcdKeyManager();
        // The key list is read before creating, and the later check finds the new key in the data
        // source's key cache.
        dataSource.getKeyList(MONITOR);
        EtcdKeyWithValue created = (EtcdKeyWithValue) manager.createNewObject(MONITOR, null, dataSource, OPTIONS);
        // The new key is not persisted until saveNewObject writes it.
        assertFalse(created.isPersisted());
        created.setName("made/key");
        created.setValue("made value");
        assertEquals("PUT made/key made value", manager.saveNewObject(session, created, OPTIONS).get(0).getScript());
        assertEquals("made value", server.get("made/key"));
        assertTrue(created.isPersisted());
        assertTrue(dataSource.getKeyCache().getCachedObjects().contains(created));

        // dir/k is a folder with a value, reached under dir.
        EtcdKey folderKey = (EtcdKey) key("dir").getChild(MONITOR, "k");
        assertEquals("DEL dir/k", manager.deleteObject(session, folderKey, OPTIONS).get(0).getScript());
        assertNull(server.get("dir/k"));
        // Deleting a folder key removes only that key; the key below it stays.
        assertEquals("2", server.get("dir/k/below"));
        // Creating a key under another key, rather than under the data source, is refused.
        assertThrows(DBException.class, () -> manager.createNewObject(MONITOR, null, key("dir"), OPTIONS));
    }

    private EtcdKey key(String name) throws DBException {
        // Looks up a top-level child only, which is enough for row and dir.
        return (EtcdKey) dataSource.getChild(MONITOR, name);
    }

    private static DBSAttributeBase keyColumn(EtcdKey key) throws DBException {
        // The first constraint's first attribute reference is the key column used to match update
        // and delete rows.
        DBSEntityReferrer constraint = (DBSEntityReferrer) key.getConstraints(MONITOR).iterator().next();
        return constraint.getAttributeReferences(MONITOR).get(0).getAttribute();
    }

    private static class RowCollector implements DBDDataReceiver {
        private final List<List<Object>> rows = new ArrayList<>();

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) {
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            // Values are read by attribute name, giving name then value for each row.
            rows.add(List.of(resultSet.getAttributeValue("name"), resultSet.getAttributeValue("value")));
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
        }

        @Override
        public void close() {
        }
    }
}
