/*
 * Tests how stored keys become the navigator tree: children read level by level, refresh
 * re-reading only the level it is called on, a configured divider, the read-count cap, and the
 * static helpers that split paths and add sub-keys. names turns a child list into its names so
 * whole levels can be compared in order.
 */
package com.renritor.db.etcd;

import static com.renritor.db.etcd.EtcdServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdKey;

import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EtcdNavigatorTest {
    private EtcdServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = EtcdServer.shared();
        server.clear();
    }

    @Test
    void treeExpandsFolderByFolderAndRefreshReadsAnew() throws Exception {
        server.put("app/db/host", "h", "app/name", "n", "top", "t");
        EtcdDataSource dataSource = EtcdServer.open(server.configuration());
        // Only the first segment of each key appears at the top: app/db/host and app/name share
        // the folder app.
        assertEquals(List.of("app", "top"), names(dataSource.getChildren(MONITOR)));
        EtcdKey app = child(dataSource, "app");
        assertTrue(app.isFolder());
        assertFalse(app.isHasValue());
        assertEquals(List.of("db", "name"), names(app.getChildren(MONITOR)));
        // The full name joins the segments back with the divider.
        assertEquals("app/db/host", child(child(app, "db"), "host").getFullyQualifiedName(DBPEvaluationContext.DML));
        // The key list holds the full names of stored keys, not folders.
        assertEquals(List.of("app/db/host", "app/name", "top"), names(dataSource.getKeyList(MONITOR)));

        server.put("app/port", "p", "more", "m");
        // Keys written after the first read stay unseen until a refresh.
        assertEquals(List.of("db", "name"), names(app.getChildren(MONITOR)));
        app.refreshObject(MONITOR);
        // Refreshing app re-reads its level, adding port, while the data source's key list still
        // holds 3.
        assertEquals(List.of("db", "name", "port"), names(app.getChildren(MONITOR)));
        assertEquals(3, dataSource.getKeyList(MONITOR).size());
        dataSource.refreshObject(MONITOR);
        // Refreshing the data source re-reads the top level and the key list, showing more and all
        // 5 keys.
        assertEquals(List.of("app", "more", "top"), names(dataSource.getChildren(MONITOR)));
        assertEquals(5, dataSource.getKeyList(MONITOR).size());
        dataSource.shutdown(MONITOR);
    }

    @Test
    void treeFollowsTheDividerLeadingDividersValueFoldersAndTheReadCap() throws Exception {
        server.put("::lead::k", "1", "x", "2", "x/flat", "3", "x::y", "4", "x::y::z", "5");
        DBPConnectionConfiguration configuration = server.configuration();
        configuration.setProviderProperty(EtcdConstants.PROP_KEY_DIVIDER, "::");
        EtcdDataSource dataSource = EtcdServer.open(configuration);
        // With :: as the divider, a leading divider stays in the first segment as ::lead, and
        // x/flat is a top-level name because / no longer divides.
        assertEquals(List.of("::lead", "x", "x/flat"), names(dataSource.getChildren(MONITOR)));
        assertEquals(List.of("k"), names(child(dataSource, "::lead").getChildren(MONITOR)));
        EtcdKey x = child(dataSource, "x");
        EtcdKey y = child(x, "y");
        // x and x::y are stored keys with keys below them, so both are folders that keep a value.
        assertTrue(x.isFolder() && x.isHasValue() && y.isFolder() && y.isHasValue());
        assertEquals("x::y::z", child(y, "z").getFullyQualifiedName(DBPEvaluationContext.DML));
        // The lazy read of a refreshed folder builds the same level.
        child(dataSource, "::lead").refreshObject(MONITOR);
        assertEquals("::lead::k", child(child(dataSource, "::lead"), "k").getFullyQualifiedName(DBPEvaluationContext.DML));
        dataSource.shutdown(MONITOR);

        configuration.setProviderProperty(EtcdConstants.PROP_KEY_READ_COUNT, "2");
        EtcdDataSource capped = EtcdServer.open(configuration);
        // With a cap of 2 only the first two keys in the server's order are read, so x::y is never
        // seen and x is not a folder.
        assertEquals(List.of("::lead::k", "x"), names(capped.getKeyList(MONITOR)));
        assertEquals(List.of("::lead", "x"), names(capped.getChildren(MONITOR)));
        assertFalse(child(capped, "x").isFolder());
        capped.shutdown(MONITOR);

        configuration.setProviderProperty(EtcdConstants.PROP_KEY_READ_COUNT, "0");
        // A cap of 0 reads every key, all 5 here.
        EtcdDataSource unset = EtcdServer.open(configuration);
        assertEquals(5, unset.getKeyList(MONITOR).size());
        unset.shutdown(MONITOR);
    }

    @Test
    void splitSubKeysKeepsLeadingAndDoubledDividers() {
        // A divider at the start is kept in the first segment, and of a doubled divider the second
        // starts the next segment, e.g. a//b gives a and /b; /// stays one segment.
        assertEquals(List.of("/a", "b"), EtcdKey.splitSubKeys("/a/b", "/"));
        assertEquals(List.of("a", "/b"), EtcdKey.splitSubKeys("a//b", "/"));
        assertEquals(List.of("a", "b", "c"), EtcdKey.splitSubKeys("a::b::c", "::"));
        assertEquals(List.of("::a", "b"), EtcdKey.splitSubKeys("::a::b", "::"));
        assertEquals(List.of("///"), EtcdKey.splitSubKeys("///", "/"));
        // The index found skips a divider at position 0: 2 for /a/b, 3 for ::a::b, and -1 for /a
        // and ///, which split nowhere.
        assertEquals(2, EtcdKey.findIndexOfValidDivider("/a/b", "/"));
        assertEquals(3, EtcdKey.findIndexOfValidDivider("::a::b", "::"));
        assertEquals(-1, EtcdKey.findIndexOfValidDivider("///", "/"));
        assertEquals(-1, EtcdKey.findIndexOfValidDivider("/a", "/"));
    }

    @Test
    void addSubKeyMergesPathsAndKeepsTheValueOfAKeyTurnedFolder() throws DBException {
        EtcdKey root = new EtcdKey(null, null, "root", true);
        root.addSubKey("a", "/");
        // Adding a/b under a turns a into a folder that keeps its value; the repeated a/b adds no
        // second b.
        root.addSubKey("a/b", "/");
        root.addSubKey("a/b", "/");
        // c is created only as a step on the way to d, so it is a folder without a value.
        root.addSubKey("a/c/d", "/");
        EtcdKey a = child(root, "a");
        assertEquals(List.of("a"), names(root.getKeys(MONITOR)));
        assertTrue(a.isFolder() && a.isHasValue());
        assertEquals(List.of("b", "c"), names(a.getKeys(MONITOR)));
        EtcdKey c = child(a, "c");
        assertTrue(c.isFolder());
        assertFalse(c.isHasValue());
        assertEquals(List.of("d"), names(c.getKeys(MONITOR)));
    }

    private static EtcdKey child(DBSObjectContainer container, String name) throws DBException {
        return (EtcdKey) container.getChild(MONITOR, name);
    }

    private static List<String> names(Collection<? extends DBSObject> keys) {
        return keys.stream().map(DBSObject::getName).toList();
    }
}
