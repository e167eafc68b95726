/*
 * Integration tests of connecting to an etcd server through EtcdServer: running statements, the
 * connection URL, server and driver info, how the endpoint is built, connect failures and password
 * checks. Each test takes the shared server and clears it first, so keys start empty; the
 * authentication test starts its own server and stops it in finally.
 */
package com.renritor.db.etcd;

import static com.renritor.db.etcd.EtcdServer.MONITOR;
import static com.renritor.db.etcd.EtcdServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdExecutionContext;

import io.etcd.jetcd.Auth;
import io.etcd.jetcd.ByteSequence;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

class EtcdConnectionTest {
    private EtcdServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Clearing before each test keeps keys written by one test from showing in the next.
        server = EtcdServer.shared();
        server.clear();
    }

    @Test
    void connectsRunsStatementsAndShutsDown() throws Exception {
        EtcdDataSource dataSource = EtcdServer.open(server.configuration());
        dataSource.initialize(MONITOR);
        try (EtcdSession session = EtcdServer.session(dataSource)) {
            // The expected value pairs the returned row with 1L: PUT answers the single row OK,
            // GET answers the key and its value.
            assertEquals(List.of(List.of("OK"), 1L), run(session, "PUT first one"));
            run(session, "PUT second two");
            assertEquals(List.of(List.of("first", "one"), 1L), run(session, "GET first"));
            assertEquals(List.of(List.of("second", "two"), 1L), run(session, "GET second"));
        }
        EtcdExecutionContext context = dataSource.getDefaultContext(MONITOR, false);
        // The alive check passes before shutdown; invalidation runs in between, and after shutdown
        // the same check throws.
        context.checkContextAlive(MONITOR);
        context.invalidateContext(MONITOR, DBCInvalidatePhase.INVALIDATE);
        dataSource.shutdown(MONITOR);
        assertThrows(Exception.class, () -> context.checkContextAlive(MONITOR));
    }

    @Test
    void connectionUrlFollowsTheDriverTemplate() throws Exception {
        // The {host} and {port} placeholders are filled from the server's configuration.
        assertEquals("etcd://127.0.0.1:" + server.port() + "/",
            new EtcdDataSourceProvider().getConnectionURL(() -> "etcd://{host}:{port}/", server.configuration()));
    }

    @Test
    void infoDescribesTheServerAndTheDriver() throws Exception {
        EtcdDataSource dataSource = EtcdServer.open(server.configuration());
        DBPDataSourceInfo info = dataSource.getInfo();
        Map<String, Object> details = info.getDatabaseProductDetails();
        assertEquals("etcd", info.getDatabaseProductName());
        assertEquals(dataSource.getEndpoint(), details.get("endpoint"));
        // The product version is the server's own, a 3.x release, and details repeat it next to
        // the endpoint.
        assertTrue(info.getDatabaseProductVersion().startsWith("3."));
        assertEquals(info.getDatabaseProductVersion(), details.get("version"));
        assertEquals(false, details.get("learner"));
        assertEquals("etcd client (jetcd)", info.getDriverName());
        assertEquals("0.8.7", info.getDriverVersion());
        // The database version is parsed from the driver version, not from the server's 3.x
        // version.
        assertEquals(Version.parseVersion("0.8.7"), info.getDatabaseVersion());

        // The statistics flag starts false, turns true after collection and is cleared again by
        // refreshObject.
        assertFalse(dataSource.isStatisticsCollected());
        dataSource.collectObjectStatistics(MONITOR, false, false);
        assertTrue(dataSource.isStatisticsCollected());
        dataSource.refreshObject(MONITOR);
        assertFalse(dataSource.isStatisticsCollected());
        dataSource.shutdown(MONITOR);
    }

    @Test
    void endpointComesFromTheUrlOrFromHostAndPort() throws Exception {
        String endpoint = "http://127.0.0.1:" + server.port() + "/";
        EtcdDataSource byHost = EtcdServer.open(server.configuration());
        assertEquals(endpoint, byHost.getEndpoint());
        // The divider is / when no divider property is set.
        assertEquals("/", byHost.getKeyDivider());
        byHost.shutdown(MONITOR);
        for (String url : List.of("etcd://127.0.0.1:" + server.port(), endpoint)) {
            DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
            configuration.setConfigurationType(DBPDriverConfigurationType.URL);
            configuration.setUrl(url);
            EtcdDataSource byUrl = EtcdServer.open(configuration);
            assertEquals(endpoint, byUrl.getEndpoint());
            byUrl.shutdown(MONITOR);
        }
        // etcds names a TLS endpoint, which a plain server does not answer.
        DBPConnectionConfiguration tls = server.configuration();
        tls.setConfigurationType(DBPDriverConfigurationType.URL);
        tls.setUrl("etcds://127.0.0.1:" + server.port());
        // A short connect timeout keeps the failed TLS handshake from holding up the test.
        tls.setProviderProperty(EtcdConstants.PROP_CONNECT_TO, "2000");
        assertEquals("Error connecting to ETCD", assertThrows(DBCException.class, () -> EtcdServer.open(tls)).getMessage());
    }

    @Test
    void aServerThatDoesNotAnswerFailsWithinTheConnectTimeout() throws Exception {
        DBPConnectionConfiguration configuration = server.configuration();
        // Port 0 asks for any free port; the socket closes when the try ends, so at connect time
        // nothing serves etcd on that port.
        try (ServerSocket unused = new ServerSocket(0)) {
            configuration.setHostPort(String.valueOf(unused.getLocalPort()));
        }
        configuration.setProviderProperty(EtcdConstants.PROP_CONNECT_TO, "1000");
        long start = System.nanoTime();
        DBCException error = assertThrows(DBCException.class, () -> EtcdServer.open(configuration));
        assertEquals("Error connecting to ETCD", error.getMessage());
        // 8_000_000_000 ns is 8 seconds, a bound well above the timeout set just before.
        assertTrue(System.nanoTime() - start < 8_000_000_000L);
    }

    @Test
    void userAndPasswordAreCheckedByAnEtcdWithAuthentication() throws Exception {
        // Its own server, so enabling authentication leaves the shared one open to the other
        // tests.
        EtcdServer secured = EtcdServer.start();
        try {
            Auth auth = secured.client().getAuthClient();
            // etcd refuses to enable authentication until a root user holding the root role
            // exists, hence these three calls before authEnable.
            auth.userAdd(bytes("root"), bytes("secret")).get();
            auth.roleAdd(bytes("root")).get();
            auth.userGrantRole(bytes("root"), bytes("root")).get();
            auth.authEnable().get();
            DBPConnectionConfiguration configuration = secured.configuration();
            configuration.setUserName("root");
            configuration.setUserPassword("secret");
            EtcdDataSource dataSource = EtcdServer.open(configuration);
            try (EtcdSession session = EtcdServer.session(dataSource)) {
                run(session, "PUT guarded yes");
                assertEquals(List.of(List.of("guarded", "yes"), 1L), run(session, "GET guarded"));
            }
            dataSource.shutdown(MONITOR);
            // A wrong password fails with the same generic message as an unreachable server.
            configuration.setUserPassword("wrong");
            assertEquals("Error connecting to ETCD", assertThrows(DBCException.class, () -> EtcdServer.open(configuration)).getMessage());
        } finally {
            secured.stop();
        }
    }

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }
}
