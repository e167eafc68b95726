/*
 * Integration tests that drive the etcd plug-in the way DBeaver's SQL editor would, against the
 * real etcd server shared through EtcdServer. Before each test every key is deleted, and a new
 * data source and default session are opened from the server's configuration. The data source is
 * shut down after the test while the server keeps running. Most checks go through run(), whose
 * result lists each row and then the update count, so [[OK], 1] means one row holding OK. Other
 * tests reach statements and result sets directly to check limits, offsets, cursor edges, the key
 * tree, the generated select and the dialect.
 */
package com.renritor.db.etcd;

import static com.renritor.db.etcd.EtcdServer.MONITOR;
import static com.renritor.db.etcd.EtcdServer.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.etcd.exec.EtcdBaseResultSet;
import com.renritor.db.etcd.exec.EtcdQueryStatement;
import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdExecutionContext;
import com.renritor.db.etcd.model.EtcdKey;

import java.util.List;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EtcdSqlEditorTest {
    private EtcdServer server;
    private EtcdDataSource dataSource;
    private EtcdSession session;

    @BeforeEach
    void connect() throws Exception {
        // One server for all tests; keys outlive a test, so clearing them first gives each test an
        // empty store.
        server = EtcdServer.shared();
        server.clear();
        dataSource = EtcdServer.open(server.configuration());
        session = EtcdServer.session(dataSource);
    }

    @AfterEach
    void disconnect() {
        // Only the data source is closed; the server stays up for the next test.
        dataSource.shutdown(MONITOR);
    }

    @Test
    void eachCommandRunsInAnIsolatedContext() throws Exception {
        // An isolated context like the one the SQL editor opens; it is closed in finally even when
        // an assertion fails.
        EtcdExecutionContext context = dataSource.openIsolatedContext(MONITOR, "SQL editor", null);
        try (EtcdSession editor = context.openSession(MONITOR, DBCExecutionPurpose.USER, "SQL editor")) {
            assertEquals(List.of(List.of("OK"), 1L), run(editor, "PUT a/x 1"));
            // Everything after the key is the value, spaces included.
            run(editor, "PUT a/y two words");
            assertEquals(List.of(List.of("a/y", "two words"), 1L), run(editor, "GET a/y"));
            // KEYS takes a prefix and gives one row per key, with the row count as the update
            // count.
            assertEquals(List.of(List.of("a/x"), List.of("a/y"), 2L), run(editor, "KEYS a/"));
            // DEL and DELETE both give the number of deleted keys as the single row and as the
            // update count.
            assertEquals(List.of(List.of(1L), 1L), run(editor, "DEL a/x"));
            assertEquals(List.of(List.of(1L), 1L), run(editor, "DELETE a/y"));
            // No prefix matches all keys; with none left there is no row and the count is 0.
            assertEquals(List.of(0L), run(editor, "KEYS"));
        } finally {
            context.close();
        }
        // Read straight from etcd, showing that the delete reached the server.
        assertNull(server.get("a/y"));
    }

    @Test
    void statementsAreTrimmedQuotedAndLimited() throws Exception {
        // Lower-case command, a quoted key with a space, and a value made of quoted text plus a
        // trailing word, stored as "a value more".
        run(session, "put \"a key\" \"a value\" more;");
        // Surrounding spaces and the semicolon are ignored, and the command matches in any letter
        // case.
        assertEquals(List.of(List.of("a key", "a value more"), 1L), run(session, "  Get \"a key\"  ;"));
        // With a doubled semicolon the key read no longer matches "a key", so there is no row and
        // the count is 0.
        assertEquals(List.of(0L), run(session, "GET \"a key\";;"));
        // A PUT without a value stores an empty string.
        run(session, "PUT empty");
        assertEquals(List.of(List.of("empty", ""), 1L), run(session, "GET empty"));
        // Unlike GET, DEL of a missing key still gives one row holding 0, and its update count is
        // the deleted count, 0, not the row count.
        assertEquals(List.of(List.of(0L), 0L), run(session, "DEL missing"));
        assertEquals(List.of(List.of("empty"), 1L), run(session, "KEYS e"));

        EtcdQueryStatement keys = (EtcdQueryStatement) session.prepareStatement(DBCStatementType.QUERY, "KEYS", false, false, false);
        // Offset 0 and at most 1 row: of the two stored keys only one is counted.
        keys.setLimit(0, 1);
        keys.executeStatement();
        assertEquals(1L, keys.getUpdateRowCount());
        // The new limit applies on the next execution: offset 1 skips "a key", leaving "empty" as
        // the one row.
        keys.setLimit(1, 5);
        EtcdBaseResultSet page = resultSet(keys);
        assertTrue(page.nextRow());
        assertEquals("empty", page.getAttributeValue(0));
        assertEquals(1L, keys.getUpdateRowCount());

        DBPConnectionConfiguration configuration = server.configuration();
        // The read-count property caps KEYS at one key without any statement limit; here that key
        // is the first in order, "a key".
        configuration.setProviderProperty(EtcdConstants.PROP_PATTERN_READ_COUNT, "1");
        EtcdDataSource limited = EtcdServer.open(configuration);
        assertEquals(List.of(List.of("a key"), 1L), run(EtcdServer.session(limited), "KEYS"));
        limited.shutdown(MONITOR);
    }

    @Test
    void badStatementsAreRefused() {
        assertEquals("Empty etcd statement", refusal(" ; "));
        assertEquals("Unsupported etcd command 'WATCH'", refusal("watch key"));
        assertEquals("GET requires a key name", refusal("GET"));
        assertEquals("PUT requires a key name", refusal("PUT;"));
        assertEquals("DELETE requires a key name", refusal("DEL"));
    }

    @Test
    void resultSetsStopAtTheirEdges() throws Exception {
        server.put("r1", "v1", "r2", "v2");
        EtcdBaseResultSet keys = resultSet(new EtcdQueryStatement(session, "KEYS r"));
        assertEquals(List.of("name"), keys.getMeta().getAttributes().stream().map(DBCAttributeMetaData::getName).toList());
        // Before the first nextRow there is no current row, so reading throws.
        assertThrows(DBCException.class, () -> keys.getAttributeValue(0));
        assertTrue(keys.nextRow());
        assertEquals("r1", keys.getAttributeValue("name"));
        // An index past the single column throws, as does the name value, which only GET results
        // carry.
        assertThrows(DBCException.class, () -> keys.getAttributeValue(1));
        assertThrows(DBCException.class, () -> keys.getAttributeValue("value"));
        assertTrue(keys.nextRow());
        assertFalse(keys.nextRow());
        // After nextRow returns false, the cursor stays on the last row, r2.
        assertEquals("r2", keys.getAttributeValue(0));
        // Two rows fill positions 0 and 1, so 2 is refused; -1 is accepted but leaves no current
        // row.
        assertFalse(keys.moveTo(2));
        assertTrue(keys.moveTo(0));
        assertEquals("r1", keys.getAttributeValue(0));
        assertTrue(keys.moveTo(-1));
        assertThrows(DBCException.class, () -> keys.getAttributeValue(0));

        EtcdBaseResultSet get = resultSet(new EtcdQueryStatement(session, "GET r2"));
        assertEquals(List.of("name", "value"), get.getMeta().getAttributes().stream().map(DBCAttributeMetaData::getName).toList());
        assertTrue(get.nextRow());
        assertEquals("v2", get.getAttributeValue("value"));

        // An offset of 1 skips the single output row.
        EtcdBaseResultSet skipped = resultSet(new EtcdQueryStatement(session, "PUT r3 v3", 1, 0));
        // Despite the offset, the single row OK can be read before any nextRow; nextRow finds
        // nothing after it, and reading then fails with Out of data.
        assertEquals("OK", skipped.getAttributeValue(0));
        assertFalse(skipped.nextRow());
        assertEquals("Out of data", assertThrows(DBCException.class, () -> skipped.getAttributeValue("output")).getMessage());
        // Moving to 1, just past the single row, is accepted; 2 is not.
        assertTrue(skipped.moveTo(1));
        assertFalse(skipped.moveTo(2));
    }

    @Test
    void selectStatementOfAKeyRunsInTheEditor() throws Exception {
        server.put("app/host", "h");
        // The key app/host appears as child host of child app of the data source.
        EtcdKey host = (EtcdKey) ((EtcdKey) dataSource.getChild(MONITOR, "app")).getChild(MONITOR, "host");
        StringBuilder sql = new StringBuilder();
        host.createSelectStatement(MONITOR, sql);
        // The generated select is a GET of the full key ending in a semicolon, and it runs as
        // written.
        assertEquals("GET app/host;", sql.toString());
        assertEquals(List.of(List.of("app/host", "h"), 1L), run(session, sql.toString()));
    }

    @Test
    void dialectKnowsTheCommandsKeywordsAndTypesAndSplitsLines() {
        SQLDialect dialect = dataSource.getSQLDialect();
        // Commands and null are keywords in any letter case.
        for (String keyword : List.of("get", "PUT", "Del", "delete", "keys", "null")) {
            assertEquals(DBPKeywordType.KEYWORD, dialect.getKeywordType(keyword));
        }
        assertEquals(DBPKeywordType.TYPE, dialect.getKeywordType("string"));
        assertEquals(DBPKeywordType.TYPE, dialect.getKeywordType("LONG"));
        assertNull(dialect.getKeywordType("select"));
        // A semicolon and a newline both end a statement, so each line is its own command.
        assertArrayEquals(new String[]{";", "\n"}, dialect.getScriptDelimiters());
    }

    private String refusal(String query) {
        // The message of the DBCException that run throws; the test fails if nothing is thrown or
        // another type is.
        return assertThrows(DBCException.class, () -> run(session, query)).getMessage();
    }

    private static EtcdBaseResultSet resultSet(EtcdQueryStatement statement) throws DBCException {
        // Executes before opening the result set, the same order run() uses.
        statement.executeStatement();
        return statement.openResultSet();
    }
}
