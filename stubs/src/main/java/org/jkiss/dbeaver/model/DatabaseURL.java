// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.utils.CommonUtils;

public class DatabaseURL {

    public static String generateUrlByTemplate(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        if (connectionInfo.getConfigurationType() == DBPDriverConfigurationType.URL) {
            return connectionInfo.getUrl();
        }
        // Fills only {host} and {port}; DBeaver also fills {database} and other variables.
        return driver.getSampleURL()
            .replace("{host}", CommonUtils.notEmpty(connectionInfo.getHostName()))
            .replace("{port}", CommonUtils.notEmpty(connectionInfo.getHostPort()));
    }
}
