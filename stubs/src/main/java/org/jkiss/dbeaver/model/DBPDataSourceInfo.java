// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

import java.util.Map;

import org.osgi.framework.Version;

public interface DBPDataSourceInfo {

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    Map<String, Object> getDatabaseProductDetails();

    Version getDatabaseVersion();

    String getDriverName();

    String getDriverVersion();

    String getSchemaTerm();

    String getProcedureTerm();

    String getCatalogTerm();

    boolean isDynamicMetadata();

    boolean supportsResultSetOrdering();
}
