/*
 * Connects to an etcd cluster through one jetcd Client built from the connection settings, and
 * shares that client, its endpoint and its request timeout with the execution contexts and the
 * info object. The constructor builds the client first and then opens the main execution context,
 * which pings the server through it; if either step fails, the constructor closes the client
 * itself. The key list, the key tree and the key count are each loaded on first use and then kept.
 * refreshObject drops all three and replaces the info object, so the next access reads from the
 * server again.
 */
package com.renritor.db.etcd.model;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.grpc.netty.GrpcSslContexts;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPObjectStatisticsCollector;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractSimpleDataSource;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.ListCache;
import org.jkiss.utils.CommonUtils;

/**
 * Etcd data source
 */
public class EtcdDataSource extends AbstractSimpleDataSource<EtcdExecutionContext>
    implements DBPRefreshableObject, DBPObjectStatisticsCollector {

  private final EtcdSQLDialect dialect;

  /**
   * One client is built in the constructor and shared by every execution context; shutdown closes
   * it.
   */
  private Client client;
  private String endpoint;
  /**
   * Holds only the host:port authority of the normalized endpoint, which is the form
   * EtcdDataSourceInfo passes to the member status call.
   */
  private String maintenanceEndpoint;
  /**
   * Used as the client connect timeout in milliseconds and also passed as the timeout to each
   * EtcdUtils read.
   */
  private int requestTimeout;

  private EtcdDataSourceInfo info;
  private ListCache<EtcdDataSource, EtcdKey> keyCache;
  private List<EtcdKey> keyTree;
  /**
   * A value of -1 means no count has been read yet; isStatisticsCollected tests for a value of
   * zero or more.
   */
  private long keyCount = -1L;

  public EtcdDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBCException {
    super(container);
    // Only a reference to this data source is kept here; server details are read later, when first
    // asked for.
    this.info = new EtcdDataSourceInfo(this);
    this.dialect = new EtcdSQLDialect();
    try {
      // The client must exist before the context opens, because connect pings through it.
      initializeConnection(container);
      this.executionContext = new EtcdExecutionContext(this, "Main ETCD Connection");
      // A failed ping inside connect surfaces as a DBException and lands in the catch below.
      DBExecUtils.tryOpenContext(executionContext, ctx -> ((EtcdExecutionContext) ctx).connect(monitor));
    } catch (DBException | SSLException e) {
      // No data source exists to shut down, so a client built before the failure is closed here.
      if (client != null) {
        client.close();
      }
      throw new DBCException("Error connecting to ETCD", e);
    }
  }

  public void ping() throws DBCException {
    // Issues a small read through the KV client, bounded by requestTimeout; a thrown DBCException
    // is how contexts detect that the server is unreachable.
    EtcdUtils.readKeyValues(client.getKVClient(), "", 1, true, requestTimeout);
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getMaintenanceEndpoint() {
    return maintenanceEndpoint;
  }

  public int getRequestTimeout() {
    return requestTimeout;
  }

  public int getMaxPatternRead() {
    // A missing or non-numeric property gives the default, and the result is clamped to at least
    // 1, so a setting of 0 or -5 becomes 1.
    return Math.max(CommonUtils.toInt(getContainer().getConnectionConfiguration().getProviderProperty(EtcdConstants.PROP_PATTERN_READ_COUNT), EtcdConstants.DEF_MAX_PATTERN_READ), 1);
  }

  public String getKeyDivider() {
    String divider = getContainer().getConnectionConfiguration().getProviderProperty(EtcdConstants.PROP_KEY_DIVIDER);
    // A missing or empty property falls back to the default divider.
    return CommonUtils.isEmpty(divider) ? EtcdConstants.DEF_KEY_DIVIDER : divider;
  }

  public Client getClient() {
    return client;
  }

  @Nullable
  @Override
  public Object getDataSourceFeature(@NotNull String featureId) {
    // Data import is reported as unsupported; every other feature is decided by the parent class.
    if ("datasource.data-import".equals(featureId)) {
      return Boolean.FALSE;
    } else {
      return super.getDataSourceFeature(featureId);
    }
  }

  public ListCache<EtcdDataSource, EtcdKey> getKeyCache() {
    return keyCache;
  }

  @Association
  public List<EtcdKey> getKeyList(@NotNull DBRProgressMonitor monitor) throws DBException {
    // Built once and reused until refreshObject sets it back to null.
    if (this.keyCache == null) {
      this.keyCache = new ListCache<>(EtcdUtils.getKeys(monitor, this, null, null, false));
    }
    return this.keyCache.getCachedObjects();
  }

  @Association
  public List<EtcdKey> getKeyTree(@NotNull DBRProgressMonitor monitor) throws DBException {
    if (this.keyTree == null) {
      this.keyTree = EtcdUtils.getKeys(monitor, this, null, null, true);
    }
    return this.keyTree;
  }

  @Override
  public EtcdExecutionContext openIsolatedContext(@NotNull DBRProgressMonitor monitor, @NotNull String purpose, @Nullable DBCExecutionContext initFrom) throws DBException {
    EtcdExecutionContext context = new EtcdExecutionContext(this, purpose);
    return (EtcdExecutionContext) DBExecUtils.tryOpenContext(context, ctx -> ((EtcdExecutionContext) ctx).connect(monitor));
  }

  @Override
  public DBPDataSourceInfo getInfo() {
    return info;
  }

  @NotNull
  @Override
  public SQLDialect getSQLDialect() {
    return dialect;
  }

  @Override
  public void initialize(@NotNull DBRProgressMonitor monitor) throws DBException {
    executionContext.checkContextAlive(monitor);
  }

  @Override
  public boolean isStatisticsCollected() {
    return keyCount >= 0;
  }

  @Override
  public void collectObjectStatistics(@NotNull DBRProgressMonitor monitor, boolean totalSizeOnly, boolean forceRefresh) throws DBException {
    if (forceRefresh || keyCount < 0) {
      // The server is asked again only when a refresh is forced or no count has been read yet.
      keyCount = EtcdUtils.readKeyCount(client.getKVClient(), requestTimeout);
    }
  }

  @Override
  public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) {
    // Clearing these makes the next key or statistics request reload from the server.
    keyCache = null;
    keyTree = null;
    keyCount = -1;

    // A fresh info object discards the cached server details map, so status is read again on next
    // use.
    info = new EtcdDataSourceInfo(this);

    return this;
  }

  @Override
  public Collection<? extends DBSObject> getChildren(@NotNull DBRProgressMonitor monitor) throws DBException {
    return getKeyTree(monitor);
  }

  @Override
  public DBSObject getChild(@NotNull DBRProgressMonitor monitor, @NotNull String childName) throws DBException {
    // Searches the key tree by name, loading the tree first if it is not cached.
    return DBUtils.findObject(getKeyTree(monitor), childName);
  }

  @Override
  public Class<? extends DBSObject> getPrimaryChildType(@NotNull DBRProgressMonitor monitor) {
    return EtcdKey.class;
  }

  @Override
  public void cacheStructure(@NotNull DBRProgressMonitor monitor, int scope) throws DBException {
    // The scope is ignored; only the key tree is loaded.
    getKeyTree(monitor);
  }

  @Override
  public void shutdown(DBRProgressMonitor monitor) {
    try {
      // The finally block closes the client even if the parent shutdown throws.
      super.shutdown(monitor);
    } finally {
      if (client != null) {
        client.close();
      }
    }
  }

  private void initializeConnection(@NotNull DBPDataSourceContainer container) throws SSLException {
    DBPConnectionConfiguration connectionInfo = container.getActualConnectionConfiguration();

    // A missing or non-numeric timeout property falls back to DEF_CONNECT_TO.
    requestTimeout = CommonUtils.toInt(connectionInfo.getProviderProperty(EtcdConstants.PROP_CONNECT_TO), EtcdConstants.DEF_CONNECT_TO);
    endpoint = normalizeEndpoint(connectionInfo);
    URI uri = URI.create(endpoint);
    maintenanceEndpoint = uri.getAuthority();

    ClientBuilder builder = Client.builder()
        .endpoints(endpoint)
        .connectTimeout(Duration.ofMillis(requestTimeout));
    // The client speaks TLS only when given an SSL context, so an https endpoint gets one.
    if ("https".equals(uri.getScheme())) {
      builder.sslContext(GrpcSslContexts.forClient().build());
    }
    // User and password are each set only when non-empty, so with no user name the client connects
    // without a user.
    if (!CommonUtils.isEmpty(connectionInfo.getUserName())) {
      builder.user(ByteSequence.from(connectionInfo.getUserName(), StandardCharsets.UTF_8));
    }
    if (!CommonUtils.isEmpty(connectionInfo.getUserPassword())) {
      builder.password(ByteSequence.from(connectionInfo.getUserPassword(), StandardCharsets.UTF_8));
    }

    client = builder.build();
  }

  private String normalizeEndpoint(DBPConnectionConfiguration connectionInfo) {
    String rawEndpoint;
    if (connectionInfo.getConfigurationType() == DBPDriverConfigurationType.URL
        && !CommonUtils.isEmpty(connectionInfo.getUrl())) {
      rawEndpoint = connectionInfo.getUrl();
    } else {
      rawEndpoint = "etcd://" + connectionInfo.getHostName() + ":" + connectionInfo.getHostPort() + "/";
    }
    URI uri = URI.create(rawEndpoint);

    String scheme = uri.getScheme();
    // An empty scheme or "etcd" becomes http and "etcds" becomes https; any other scheme, such as
    // https, is kept unchanged.
    if (CommonUtils.isEmpty(scheme) || "etcd".equalsIgnoreCase(scheme)) {
      scheme = "http";
    } else if ("etcds".equalsIgnoreCase(scheme)) {
      scheme = "https";
    }

    // A URI without a port gets 2379.
    int port = uri.getPort() > 0 ? uri.getPort() : 2379;
    // When the URI has no host, the configured host name is used instead.
    String host = CommonUtils.isEmpty(uri.getHost()) ? connectionInfo.getHostName() : uri.getHost();
    String path = CommonUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();

    return scheme + "://" + host + ":" + port + path;
  }
}
