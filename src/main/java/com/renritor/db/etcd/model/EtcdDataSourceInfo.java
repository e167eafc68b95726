/*
 * Supplies product and driver metadata for an EtcdDataSource. Server details are fetched once, on
 * first request, by asking the maintenance client for the status of the data source's maintenance
 * endpoint, and they are merged into a map that always starts with the endpoint. A failed status
 * call is only logged, so the map then holds just the endpoint and the product version falls back
 * to the driver bundle version. Driver name and versions come from the OSGi bundle named in
 * EtcdConstants.
 */
package com.renritor.db.etcd.model;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Etcd datasource info
 */
public class EtcdDataSourceInfo extends AbstractDataSourceInfo {

  private static final Log log = Log.getLog(EtcdDataSourceInfo.class);

  private final EtcdDataSource dataSource;
  /**
   * Stays null until the first getDatabaseProductDetails call and is never cleared; the data
   * source replaces the whole info object on refresh instead.
   */
  private Map<String, Object> serverInfoMap;

  public EtcdDataSourceInfo(EtcdDataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public String getDatabaseProductName() {
    return "etcd";
  }

  @Override
  public String getDatabaseProductVersion() {
    Object version = getDatabaseProductDetails().get("version");
    // No "version" entry exists when the status call failed, so the driver version is returned
    // instead.
    return version == null ? getDriverVersion() : version.toString();
  }

  @Override
  public Map<String, Object> getDatabaseProductDetails() {
    if (serverInfoMap == null) {
      // The map is created before the remote call, so after a failure it still holds the endpoint
      // and the status is not requested again for this object.
      serverInfoMap = new LinkedHashMap<>();
      serverInfoMap.put("endpoint", dataSource.getEndpoint());
      try {
        // Waits on the asynchronous status call for at most the data source's request timeout.
        serverInfoMap.putAll(EtcdUtils.parseServerStatus(
            EtcdUtils.await(
                dataSource.getClient().getMaintenanceClient().statusMember(dataSource.getMaintenanceEndpoint()),
                dataSource.getRequestTimeout(),
                "reading etcd server status"
            )
        ));
      } catch (Exception e) {
        log.debug("Error reading ETCD server status", e);
      }
    }
    return serverInfoMap;
  }

  @Override
  public Version getDatabaseVersion() {
    // Returns the driver bundle's version, not the server's version.
    return getDriverBundle().getVersion();
  }

  @Override
  public String getDriverName() {
    // Reads the Bundle-Name header from the bundle manifest.
    return getDriverBundle().getHeaders().get("Bundle-Name");
  }

  @Override
  public String getDriverVersion() {
    return getDriverBundle().getVersion().toString();
  }

  @Override
  public String getSchemaTerm() {
    return null;
  }

  @Override
  public String getProcedureTerm() {
    return null;
  }

  @Override
  public String getCatalogTerm() {
    return null;
  }

  @Override
  public boolean isDynamicMetadata() {
    return true;
  }

  @Override
  public boolean supportsResultSetOrdering() {
    return false;
  }

  private Bundle getDriverBundle() {
    Bundle bundle = Platform.getBundle(EtcdConstants.DRIVER_BUNDLE_NAME);
    // Throws a descriptive error instead of letting the callers above fail with a null
    // dereference.
    if (bundle == null) {
      throw new IllegalStateException("ETCD driver bundle '" + EtcdConstants.DRIVER_BUNDLE_NAME + "' not found");
    }
    return bundle;
  }

}
