/*
 * Shared constants for the etcd driver: connection property keys and their defaults, attribute
 * names, command words, keyword and type lists, the key entity type and the byte sequence used for
 * whole-range reads. The key manager builds its PUT and DEL scripts from these command words.
 */
package com.renritor.db.etcd;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.struct.DBSEntityType;

public class EtcdConstants {

    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.etcd";

    public static final String PROP_CONNECT_TO = "@dbeaver-etcd.timeout.connect";
    public static final String PROP_KEY_DIVIDER = "@dbeaver-etcd.key.divider";
    public static final String PROP_KEY_READ_COUNT = "@dbeaver-etcd.key.read.count";
    public static final String PROP_PATTERN_READ_COUNT = "@dbeaver-etcd.pattern.read.count";

    /**
     * EtcdUtils.getKeys also falls back to DEF_MAX_KEYS_READ and DEF_MAX_PATTERN_READ when the
     * configured value is zero or negative.
     */
    public static final int DEF_CONNECT_TO = 10000;
    public static final int DEF_MAX_KEYS_READ = 10000;
    public static final int DEF_MAX_PATTERN_READ = 100000;
    public static final String DEF_KEY_DIVIDER = "/";

    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_OUTPUT = "output";

    public static final String CMD_GET = "GET";
    public static final String CMD_PUT = "PUT";
    public static final String CMD_DEL = "DEL";
    public static final String CMD_DELETE = "DELETE";
    public static final String CMD_KEYS = "KEYS";

    public static final String[] ETCD_COMMANDS = {CMD_GET, CMD_PUT, CMD_DEL, CMD_DELETE, CMD_KEYS};

    public static final String[] ETCD_KEYWORDS = {CMD_GET, CMD_PUT, CMD_DEL, CMD_DELETE, CMD_KEYS, "TRUE", "FALSE", "NULL"};

    public static final String[] ETCD_TYPES = {"STRING", "BYTES", "LONG"};

    public static final DBSEntityType TYPE_KEY = new DBSEntityType("key", "Key", DBIcon.TREE_DATA_TYPE, true);

    /**
     * EtcdUtils uses this as both the start key and the range end when a read has no prefix, and
     * when counting keys.
     */
    public static final byte[] ROOT_RANGE_END = {'\0'};

    private EtcdConstants() {}
}
