// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.utils;

import java.util.Collection;

public class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value such as 3.5 gives defaultValue in this stub, while DBeaver's version returns
            // 3.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }
}
