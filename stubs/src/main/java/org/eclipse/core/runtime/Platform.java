// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Platform {

    /**
     * The bundle whose META-INF/MANIFEST.MF on the class path carries that symbolic name, or null.
     */
    public static Bundle getBundle(String symbolicName) {
        try {
            // Reads class-path manifests, and the first match wins; Eclipse asks the OSGi
            // framework for the highest resolved version.
            Enumeration<URL> manifests = Platform.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                Attributes attributes;
                try (InputStream in = manifests.nextElement().openStream()) {
                    attributes = new Manifest(in).getMainAttributes();
                }
                String name = attributes.getValue("Bundle-SymbolicName");
                if (name != null && name.split(";")[0].trim().equals(symbolicName)) {
                    return bundleOf(attributes);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read bundle manifests", e);
        }
        return null;
    }

    private static Bundle bundleOf(Attributes attributes) {
        Hashtable<String, String> headers = new Hashtable<>();
        for (Map.Entry<Object, Object> header : attributes.entrySet()) {
            headers.put(header.getKey().toString(), header.getValue().toString());
        }
        Version version = Version.parseVersion(headers.get("Bundle-Version"));
        // Only getVersion and getHeaders work; other Bundle methods throw, unlike a real bundle.
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[]{Bundle.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getVersion":
                    return version;
                case "getHeaders":
                    return headers;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
