package com.renritor.db.etcd;

import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.options.DeleteOption;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.SimpleDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * A real etcd server (Debian's etcd-server) on 127.0.0.1 with free ports and a fresh data
 * directory, and the host's part the tests need: a connection, a session and a direct client.
 */
public final class EtcdServer {
    /**
     * One no-op monitor for the host calls made by open and session; the tests also import it
     * statically.
     */
    public static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Set by the first shared() call and only touched inside that synchronized method, so
     * concurrent first calls start one process.
     */
    private static EtcdServer shared;

    private final Process process;
    /**
     * The client port; url(), configuration() and answers() all build on it.
     */
    private final int port;
    private final Client client;

    private EtcdServer() throws Exception {
        // Must be assigned before url() is first called in the builder below, since url() reads
        // it.
        port = freePort();
        // Used only for etcd's own peer listener; --initial-cluster names just this member, so the
        // cluster has one node.
        int peerPort = freePort();
        Path dataDir = Files.createTempDirectory("etcd-test");
        String peerUrl = "http://127.0.0.1:" + peerPort;
        // stderr is merged into stdout and both go to etcd.log in the data directory, so nothing
        // has to drain the child's pipes and the log stays available for the startup error
        // message.
        ProcessBuilder builder = new ProcessBuilder("etcd", "--name", "test", "--data-dir", dataDir.resolve("data").toString(),
            "--listen-client-urls", url(), "--advertise-client-urls", url(),
            "--listen-peer-urls", peerUrl, "--initial-advertise-peer-urls", peerUrl, "--initial-cluster", "test=" + peerUrl)
            .redirectErrorStream(true).redirectOutput(dataDir.resolve("etcd.log").toFile());
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new IllegalStateException("No etcd on PATH: install Debian's etcd-server (apt-get install etcd-server)", e);
        }
        // The hook destroys the process and waits for it to exit before deleting, so etcd no
        // longer writes into the directory; any failure leaves the files in place.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try (Stream<Path> files = Files.walk(dataDir)) {
                process.waitFor();
                // Reverse path order puts every child before its parent directory, so each
                // directory is already empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (Exception e) {
                // left for the system's temporary files cleanup
            }
        }));
        // Polls the client port every 100 ms; 300 failed tries (about 30 seconds) or an exited
        // process ends the wait with the log's path in the message.
        for (int i = 0; !answers(); i++) {
            if (i == 300 || !process.isAlive()) {
                throw new IllegalStateException("etcd did not start, see " + dataDir.resolve("etcd.log"));
            }
            Thread.sleep(100);
        }
        // Built only once the port accepts connections; a bare TCP connect does not prove the
        // key-value service answers, which is why a key read follows.
        client = Client.builder().endpoints(url()).build();
        // Serving once a leader is elected.
        client.getKVClient().get(bytes("ready")).get(30, TimeUnit.SECONDS);
    }

    /**
     * The server that all tests share, started on first use and stopped when the tests end.
     */
    public static synchronized EtcdServer shared() throws Exception {
        // If construction throws, shared stays null and the next call tries again.
        if (shared == null) {
            shared = new EtcdServer();
        }
        return shared;
    }

    /**
     * A server of the caller's own; the caller stops it.
     */
    public static EtcdServer start() throws Exception {
        // Not cached: each call launches another process with its own ports and directory, and its
        // hook still cleans up at JVM exit.
        return new EtcdServer();
    }

    /**
     * Closes the client before destroying the process; it neither waits for exit nor deletes the
     * directory, which the shutdown hook does later, and shared() keeps returning an instance
     * after stop() was called on it.
     */
    public void stop() {
        client.close();
        process.destroy();
    }

    public int port() {
        return port;
    }

    public Client client() {
        return client;
    }

    /**
     * A connection configuration as the host's dialog fills it: host and port of this server.
     */
    public DBPConnectionConfiguration configuration() {
        // A new object per call, so a test can set provider properties on it without affecting
        // other data sources.
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName("127.0.0.1");
        configuration.setHostPort(String.valueOf(port));
        return configuration;
    }

    public static EtcdDataSource open(DBPConnectionConfiguration configuration) throws DBException {
        return new EtcdDataSourceProvider().openDataSource(MONITOR, new SimpleDataSourceContainer("etcd", () -> "etcd://{host}:{port}/", configuration));
    }

    public static EtcdSession session(EtcdDataSource dataSource) {
        // A session on the default, non-metadata context with purpose USER.
        return dataSource.getDefaultContext(MONITOR, false).openSession(MONITOR, DBCExecutionPurpose.USER, "test");
    }

    /**
     * Runs a statement as the SQL editor does: the rows, each a list of its column values, then
     * the update count.
     */
    public static List<Object> run(DBCSession session, String query) throws DBException {
        // The statement is closed on every exit, including when executing throws.
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, query, false, false, false)) {
            statement.executeStatement();
            List<Object> result = new ArrayList<>();
            // One list per row, then the update count last: GET a/y gives [[a/y, two words], 1],
            // and a statement with no rows gives just [count].
            try (DBCResultSet resultSet = statement.openResultSet()) {
                // Read once from the metadata, so every row list has one entry per column.
                int columns = resultSet.getMeta().getAttributes().size();
                while (resultSet.nextRow()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 0; i < columns; i++) {
                        row.add(resultSet.getAttributeValue(i));
                    }
                    result.add(row);
                }
            }
            result.add(statement.getUpdateRowCount());
            return result;
        }
    }

    public void clear() throws Exception {
        // A key of one zero byte with the same byte as range end is etcd's way of naming every
        // key, so the whole store is emptied in one request.
        ByteSequence all = ByteSequence.from(new byte[]{0});
        client.getKVClient().delete(all, DeleteOption.builder().withRange(all).build()).get();
    }

    public void put(String... keysAndValues) throws Exception {
        // Arguments alternate key and value; each put is awaited before the next, and an odd count
        // throws on the last key after the earlier pairs were written.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            client.getKVClient().put(bytes(keysAndValues[i]), bytes(keysAndValues[i + 1])).get();
        }
    }

    public String get(String key) throws Exception {
        // An absent key gives null; a single-key get returns at most one entry, decoded as UTF-8.
        List<KeyValue> kvs = client.getKVClient().get(bytes(key)).get().getKvs();
        return kvs.isEmpty() ? null : kvs.get(0).getValue().toString(StandardCharsets.UTF_8);
    }

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }

    private String url() {
        return "http://127.0.0.1:" + port;
    }

    private boolean answers() {
        // Only checks that something accepts TCP connections on the port.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; the socket is closed on return so etcd can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
