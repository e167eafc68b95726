/*
 * Drives the etcd data source from the console the way the host application would. main turns
 * name=value arguments into a connection configuration, opens and initializes the data source
 * through the provider, then reads lines from standard input until end of input or .quit, passing
 * each trimmed line to run. run sends dot commands to the navigator, data-reader, data-editor and
 * key-manager paths, and any other line to runScript, which splits it into statements and prints
 * each result through PrintingReceiver. Every command shares the one data source, an exception
 * from a line is printed without ending the loop, and the data source is shut down once the loop
 * ends.
 */
package com.renritor.db.etcd.example;

import com.renritor.db.etcd.EtcdDataSourceProvider;
import com.renritor.db.etcd.edit.EtcdKeyManager;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdKey;
import com.renritor.db.etcd.model.EtcdKeyWithValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.SimpleDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

/**
 * Does the host's part for the etcd plug-in: connects as the connection dialog would, then reads
 * console lines. A line starting with a dot is one of the host's screens or actions; any other
 * line is SQL editor input.
 */
public class EtcdExample {
    private static final DBPDriver DRIVER = () -> "etcd://{host}:{port}/";
    /**
     * Nothing reports progress here, so every call shares this one do-nothing monitor.
     */
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Empty options, handed to every edit and save call.
     */
    private static final Map<String, Object> OPTIONS = Collections.emptyMap();

    private final EtcdDataSource dataSource;

    private EtcdExample(EtcdDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static void main(String[] args) throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // Port used when no port= argument is given; a later port= argument replaces it.
        configuration.setHostPort("2379");
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            switch (name) {
                case "host" -> configuration.setHostName(value);
                case "port" -> configuration.setHostPort(value);
                case "url" -> {
                    configuration.setUrl(value);
                    configuration.setConfigurationType(DBPDriverConfigurationType.URL);
                }
                case "user" -> configuration.setUserName(value);
                case "password" -> configuration.setUserPassword(value);
                // Any other name becomes a provider property, such as the connect timeout, key
                // divider or key read count that the tests set through EtcdConstants.
                default -> configuration.setProviderProperty(name, value);
            }
        }
        EtcdDataSourceProvider provider = new EtcdDataSourceProvider();
        System.out.println("URL: " + provider.getConnectionURL(DRIVER, configuration));
        EtcdDataSource dataSource;
        try {
            // The tests show an unreachable server, a TLS scheme against a plain server or a wrong
            // password all failing here with the same message, Error connecting to ETCD, so the
            // cause's message is printed as well.
            dataSource = provider.openDataSource(MONITOR, new SimpleDataSourceContainer("etcd", DRIVER, configuration));
            dataSource.initialize(MONITOR);
        } catch (DBException e) {
            System.out.println("Error: " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
            // The return never runs after System.exit, but without it the compiler would not treat
            // dataSource as assigned below.
            System.exit(1);
            return;
        }
        System.out.println("Connected to " + dataSource.getEndpoint());
        EtcdExample example = new EtcdExample(dataSource);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Ends at end of input or an exact .quit line; the check sees the untrimmed line, so '
        // .quit' reaches run and falls through to runScript as SQL.
        for (String line = in.readLine(); line != null && !line.equals(".quit"); line = in.readLine()) {
            try {
                // Catching every exception per line keeps one bad command from ending the session.
                example.run(line.trim());
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        dataSource.shutdown(MONITOR);
    }

    private void run(String line) throws Exception {
        // An empty line gives a single empty word, which matches no case and runs an empty script.
        List<String> words = words(line);
        switch (words.get(0)) {
            case ".info" -> {
                // Statistics are collected before the info is read; .refresh clears the collected
                // flag again, as the connection test shows.
                dataSource.collectObjectStatistics(MONITOR, false, false);
                DBPDataSourceInfo info = dataSource.getInfo();
                System.out.println("Product: " + info.getDatabaseProductName() + " " + info.getDatabaseProductVersion());
                System.out.println("Details: " + info.getDatabaseProductDetails());
                System.out.println("Driver: " + info.getDriverName() + " " + info.getDriverVersion());
                System.out.println("Database version: " + info.getDatabaseVersion());
            }
            // Starts at the data source with no indent.
            case ".tree" -> printTree(dataSource, "");
            // Prints the full name of each key read from the server, e.g. app/db/host, rather than
            // one tree level.
            case ".keys" -> dataSource.getKeyList(MONITOR).forEach(System.out::println);
            // Drops what was read so the next .tree, .keys or key lookup asks the server again;
            // without it, keys written elsewhere stay unseen.
            case ".refresh" -> dataSource.refreshObject(MONITOR);
            case ".select" -> {
                StringBuilder sql = new StringBuilder();
                // createSelectStatement appends the key's query to sql, which is printed and then
                // run like any typed SQL line.
                findKey(words.get(1)).createSelectStatement(MONITOR, sql);
                System.out.println(sql);
                runScript(sql.toString());
            }
            case ".read" -> {
                EtcdKey key = findKey(words.get(1));
                try (DBCSession session = openSession("Read data")) {
                    // No filter, first row 0: a key is one row, and the data-editor test shows a
                    // first row of 1 fetching nothing; a folder without a value throws here,
                    // though countData still gives 1 for it.
                    key.readData(null, session, new PrintingReceiver(), null, 0, 0, 0, 0);
                    System.out.println("Count: " + key.countData(null, session, null, 0));
                }
            }
            case ".insert", ".update", ".delete" -> {
                // The batch runs on the default context; the data-editor test shows an insert
                // reporting 1 updated row.
                try (DBCSession session = openSession("Save data")) {
                    DBSDataManipulator.ExecuteBatch batch = makeBatch(session, words);
                    System.out.println("Rows updated: " + batch.execute(session, OPTIONS).getRowsUpdated());
                }
            }
            case ".script" -> {
                try (DBCSession session = openSession("Save data")) {
                    List<DBEPersistAction> actions = new ArrayList<>();
                    // The rest of the line is re-split as its own edit command, so '.script
                    // .update app v2' builds the batch of '.update app v2'; generatePersistActions
                    // only builds the actions and writes nothing.
                    makeBatch(session, words(words.get(1))).generatePersistActions(session, actions, OPTIONS);
                    runActions(session, actions);
                }
            }
            case ".create" -> {
                EtcdKeyManager manager = new EtcdKeyManager();
                // A new key is made at the data-source level; the data-editor test shows one asked
                // for under a key is refused, and the value defaults to empty when not given.
                EtcdKeyWithValue key = (EtcdKeyWithValue) manager.createNewObject(MONITOR, null, dataSource, OPTIONS);
                key.setName(words.get(1));
                key.setValue(words.size() > 2 ? words.get(2) : "");
                try (DBCSession session = openSession("Create key")) {
                    // saveNewObject writes the key and returns its actions, whose scripts, such as
                    // PUT made/key made value, are printed.
                    manager.saveNewObject(session, key, OPTIONS).forEach(action -> System.out.println(action.getScript()));
                }
            }
            case ".drop" -> {
                try (DBCSession session = openSession("Delete key")) {
                    // Deletes only the named key; the data-editor test shows dir/k/below still
                    // there after dir/k is dropped.
                    new EtcdKeyManager().deleteObject(session, findKey(words.get(1)), OPTIONS)
                        .forEach(action -> System.out.println(action.getScript()));
                }
            }
            default -> runScript(line);
        }
    }

    /**
     * The command word and its arguments; the last argument takes the rest of the line.
     */
    private static List<String> words(String line) {
        // Split limits are 2 for .script, 4 for .insert and 3 otherwise, so '.insert app k a b'
        // gives .insert, app, k and 'a b', and '.update app new value' gives .update, app and 'new
        // value'.
        return Arrays.asList(line.split("\\s+", line.startsWith(".script") ? 2 : line.startsWith(".insert") ? 4 : 3));
    }

    /**
     * The data editor's save: rows laid out as the host lays them, the key column found through
     * the entity's constraint.
     */
    private DBSDataManipulator.ExecuteBatch makeBatch(DBCSession session, List<String> words) throws DBException {
        // Every edit needs an existing key to reach insertData, updateData or deleteData; an
        // insert's row still names its own full key, as the test's insert of added through row
        // shows.
        EtcdKey key = findKey(words.get(1));
        List<? extends DBSEntityAttribute> attributes = key.getAttributes(MONITOR);
        // The entity's first constraint references the key column; its first attribute reference
        // is the column that update and delete rows are matched on.
        DBSEntityReferrer constraint = (DBSEntityReferrer) key.getConstraints(MONITOR).iterator().next();
        DBSEntityAttribute keyAttribute = constraint.getAttributeReferences(MONITOR).get(0).getAttribute();
        DBSAttributeBase[] keyAttributes = {keyAttribute};
        // The key's full name, e.g. app/db/host, so update and delete act on the key the path
        // found.
        String keyValue = key.getFullyQualifiedName(DBPEvaluationContext.DML);
        switch (words.get(0)) {
            case ".insert":
                // The row follows the attribute order, name then value in the tests, so
                // words.get(2) is the new key's full name and the value defaults to empty.
                return key.insertData(session, attributes.toArray(new DBSAttributeBase[0]), null, null, OPTIONS)
                    .add(new Object[]{words.get(2), words.size() > 3 ? words.get(3) : ""});
            case ".update":
                // Every attribute except the key column, compared by identity; the row then lists
                // the new value followed by the key, e.g. v2 then row, matching updateData's value
                // columns then key columns.
                DBSAttributeBase[] valueAttributes = attributes.stream().filter(a -> a != keyAttribute).toArray(DBSAttributeBase[]::new);
                return key.updateData(session, valueAttributes, keyAttributes, null, null)
                    .add(new Object[]{words.size() > 2 ? words.get(2) : "", keyValue});
            case ".delete":
                // A delete row holds only the key.
                return key.deleteData(session, keyAttributes, null).add(new Object[]{keyValue});
            default:
                // Reached only through .script whose nested word is not an edit, e.g. '.script
                // .drop x'.
                throw new DBException("Unknown edit '" + words.get(0) + "'");
        }
    }

    /**
     * Runs each action as the host runs a direct action: no script, only afterExecute.
     */
    private static void runActions(DBCSession session, List<DBEPersistAction> actions) throws DBException {
        for (DBEPersistAction action : actions) {
            System.out.println(action.getScript());
            action.afterExecute(session, null);
        }
    }

    /**
     * The SQL editor: the script is split by the dialect's delimiters, and the statements run in
     * one isolated context.
     */
    private void runScript(String script) throws DBException {
        // Each delimiter is applied in turn to every piece so far, and Pattern.quote keeps it
        // literal; with a ';' delimiter, 'PUT a 1;GET a' becomes 'PUT a 1' and 'GET a'.
        List<String> queries = List.of(script);
        for (String delimiter : dataSource.getSQLDialect().getScriptDelimiters()) {
            queries = queries.stream().flatMap(query -> Arrays.stream(query.split(Pattern.quote(delimiter)))).toList();
        }
        // The session closes first through try-with-resources, then the isolated context in
        // finally, even when a query throws; a failing query skips the queries after it.
        DBCExecutionContext context = dataSource.openIsolatedContext(MONITOR, "SQL editor", null);
        try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.USER, "SQL editor")) {
            for (String query : queries) {
                // Blank pieces, such as the gap between two adjacent delimiters, are skipped.
                if (!query.isBlank()) {
                    runQuery(session, query.trim());
                }
            }
        } finally {
            context.close();
        }
    }

    /**
     * Each statement is prepared as a query, executed, its result set printed through a fresh
     * PrintingReceiver, and its update count printed last.
     */
    private static void runQuery(DBCSession session, String query) throws DBCException {
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, query, false, false, false)) {
            statement.executeStatement();
            try (DBCResultSet resultSet = statement.openResultSet(); PrintingReceiver receiver = new PrintingReceiver()) {
                // These two helpers feed the result set to the receiver, which prints the header
                // from fetchStart and one line per row from fetchRow.
                DBDDataReceiver.startFetchWorkflow(receiver, session, resultSet, 0, 0);
                DBDDataReceiver.fetchRowsWithStatistics(receiver, session, resultSet, new DBCStatistics());
            }
            // Read after the result set and the receiver have been closed.
            System.out.println("Update count: " + statement.getUpdateRowCount());
        }
    }

    /**
     * Depth first, two spaces more per level; with keys app/db/host and top it prints 'app
     * [folder]', '  db [folder]', '    host', 'top'. Every child is cast to EtcdKey and recursed
     * into, leaves included.
     */
    private void printTree(DBSObjectContainer container, String indent) throws DBException {
        for (DBSObject child : container.getChildren(MONITOR)) {
            EtcdKey key = (EtcdKey) child;
            // A folder that also holds a value, like x with x::y below it, shows as [folder,
            // value].
            System.out.println(indent + key.getName() + (key.isFolder() ? " [folder" + (key.isHasValue() ? ", value]" : "]") : ""));
            printTree(key, indent + "  ");
        }
    }

    /**
     * Finds a key as the navigator does: from the data source, one segment at a time.
     */
    private EtcdKey findKey(String path) throws DBException {
        DBSObjectContainer container = dataSource;
        // Each segment is looked up under the previous one, so app/db/host walks app, then db,
        // then host; a leading divider stays in the first segment, so /a/b looks up /a and then b.
        for (String segment : EtcdKey.splitSubKeys(path, dataSource.getKeyDivider())) {
            DBSObject child = container.getChild(MONITOR, segment);
            if (child == null) {
                // The message names the whole path, not the segment that was missing.
                throw new DBException("Key '" + path + "' not found");
            }
            container = (EtcdKey) child;
        }
        return (EtcdKey) container;
    }

    private DBCSession openSession(String title) {
        // Reads and edits use the default context, unlike runScript's isolated one; each caller
        // closes its session.
        return dataSource.getDefaultContext(MONITOR, false).openSession(MONITOR, DBCExecutionPurpose.USER, title);
    }

    /**
     * The data editor's grid: prints the column names, then each row.
     */
    private static class PrintingReceiver implements DBDDataReceiver {
        /**
         * Column count taken from the result metadata in fetchStart and reused by every fetchRow.
         */
        private int columns;

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
            columns = attributes.size();
            // Header line, e.g. name | value for a key's row.
            System.out.println(String.join(" | ", attributes.stream().map(DBCAttributeMetaData::getName).toList()));
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            List<String> values = new ArrayList<>();
            // Values are read by index, 0 to columns - 1.
            for (int i = 0; i < columns; i++) {
                values.add(CommonUtils.toString(resultSet.getAttributeValue(i)));
            }
            System.out.println(String.join(" | ", values));
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
        }

        @Override
        public void close() {
        }
    }
}
