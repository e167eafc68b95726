/*
 * Reads etcd keys for the navigator tree and wraps the client's asynchronous calls. getKeys runs
 * one prefix read per pattern inside a metadata session. Each response goes to
 * fetchKeysFromResponse, which groups keys by their first divider-separated segment into a
 * KeyReadInfo shared across patterns; that object holds the ordered key map and the running count
 * bounded by maxKeys. readKeyValues and readKeyCount build GetOption requests. Every client future
 * passes through await, which turns interruption, timeout and failure into DBCException.
 */
package com.renritor.db.etcd;

import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdKey;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.maintenance.StatusResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class EtcdUtils {
    private static final Log log = Log.getLog(EtcdUtils.class);
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    private EtcdUtils() {
        // do nothing
    }

    /**
     * UTF-8 is used in both directions, so a name written through stringToByteSequence reads back
     * unchanged through byteSequenceToString.
     */
    public static ByteSequence stringToByteSequence(String value) {
        return ByteSequence.from(value, UTF_8);
    }

    public static String byteSequenceToString(ByteSequence value) {
        return value.toString(UTF_8);
    }

    /**
     * Returns the direct children of parent, or the top level when parent is null, with one
     * EtcdKey per distinct first segment. Without hierarchy a non-null parent has no children,
     * because each key is already listed whole at the top.
     */
    public static List<EtcdKey> getKeys(DBRProgressMonitor monitor, EtcdDataSource dataSource, EtcdKey parent, Set<String> patterns, boolean showHierarchy) throws DBCException {
        DBPConnectionConfiguration props = dataSource.getContainer().getConnectionConfiguration();
        String divider = dataSource.getKeyDivider();
        // A null or empty pattern set becomes one empty pattern, so the loop still runs once and
        // reads everything under the parent.
        if (CommonUtils.isEmpty(patterns)) {
            patterns = Collections.singleton("");
        }
        if (parent != null && !showHierarchy) {
            // No sub-elements
            return Collections.emptyList();
        }
        // An absent value takes the default through toInt, and a zero or negative value is reset
        // by the check below.
        int maxKeys = CommonUtils.toInt(props.getProviderProperty(EtcdConstants.PROP_KEY_READ_COUNT), EtcdConstants.DEF_MAX_KEYS_READ);
        if (maxKeys <= 0) {
            maxKeys = EtcdConstants.DEF_MAX_KEYS_READ;
        }
        int maxPatternRead = CommonUtils.toInt(props.getProviderProperty(EtcdConstants.PROP_PATTERN_READ_COUNT), EtcdConstants.DEF_MAX_PATTERN_READ);
        if (maxPatternRead <= 0) {
            maxPatternRead = EtcdConstants.DEF_MAX_PATTERN_READ;
        }

        monitor.beginTask("Read keys", 1);
        try (EtcdSession session = (EtcdSession) DBUtils.openMetaSession(monitor, dataSource, "Read keys")) {
            // parentName is the parent's full key; it is later stripped from each returned key.
            KeyReadInfo readInfo = new KeyReadInfo(maxKeys, parent,
                parent != null ? parent.getFullyQualifiedName(DBPEvaluationContext.DML) : null,
                divider, showHierarchy);

            for (String pattern : patterns) {
                // Stops before the next pattern once the user cancels or the shared count has
                // reached maxKeys, so the remaining patterns are not read.
                if (monitor.isCanceled() || readInfo.totalKeysRead >= maxKeys) {
                    break;
                }
                String prefix = makePrefix(parent, pattern, divider);
                // The server limit is the larger of the two settings: the defaults 100000 and
                // 10000 give 100000. fetchKeysFromResponse still stops at maxKeys. Reading keys
                // only skips the values.
                GetResponse response = readKeyValues(
                    session.getKvClient(),
                    prefix,
                    Math.max(maxPatternRead, maxKeys),
                    true,
                    dataSource.getRequestTimeout()
                );
                fetchKeysFromResponse(dataSource, response, readInfo);
            }
            // A key matched by several patterns appears once, because keyMap is keyed by the level
            // name.
            return new ArrayList<>(readInfo.keyMap.values());
        } finally {
            monitor.done();
        }
    }

    /**
     * A positive limit caps the result count, while zero or less sets no limit. A null or empty
     * prefix reads the whole range starting at ROOT_RANGE_END; otherwise every key that begins
     * with prefix is read.
     */
    public static GetResponse readKeyValues(KV kvClient, String prefix, long limit, boolean keysOnly, int timeoutMs) throws DBCException {
        GetOption.Builder builder = GetOption.builder();
        if (limit > 0) {
            builder.withLimit(limit);
        }
        if (keysOnly) {
            builder.withKeysOnly(true);
        }
        ByteSequence startKey;
        if (CommonUtils.isEmpty(prefix)) {
            startKey = ByteSequence.from(EtcdConstants.ROOT_RANGE_END);
            builder.withRange(ByteSequence.from(EtcdConstants.ROOT_RANGE_END));
        } else {
            startKey = stringToByteSequence(prefix);
            builder.withPrefix(startKey);
        }
        return await(kvClient.get(startKey, builder.build()), timeoutMs, "reading etcd keys");
    }

    /**
     * Counts keys over the same whole range that an empty-prefix read uses, without transferring
     * keys or values.
     */
    public static long readKeyCount(KV kvClient, int timeoutMs) throws DBCException {
        GetOption countOption = GetOption.builder()
            .withCountOnly(true)
            .withRange(ByteSequence.from(EtcdConstants.ROOT_RANGE_END))
            .build();
        return await(kvClient.get(ByteSequence.from(EtcdConstants.ROOT_RANGE_END), countOption), timeoutMs, "counting etcd keys").getCount();
    }

    /**
     * The map keeps insertion order, so the status fields appear in the order they are put.
     * "errors" is added only when the server reported any, joined by ", ".
     */
    public static Map<String, Object> parseServerStatus(StatusResponse response) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("version", response.getVersion());
        info.put("dbSize", response.getDbSize());
        info.put("dbSizeInUse", response.getDbSizeInUse());
        info.put("leader", response.getLeader());
        info.put("raftIndex", response.getRaftIndex());
        info.put("raftAppliedIndex", response.getRaftAppliedIndex());
        info.put("raftTerm", response.getRaftTerm());
        info.put("learner", response.isLearner());
        if (!CommonUtils.isEmpty(response.getErrorList())) {
            info.put("errors", String.join(", ", response.getErrorList()));
        }
        return info;
    }

    /**
     * Waits at most timeoutMs. The action text completes each message, for example "Timeout while
     * reading etcd keys".
     */
    public static <T> T await(CompletableFuture<T> future, int timeoutMs, String action) throws DBCException {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBCException("Interrupted while " + action, e);
        } catch (TimeoutException e) {
            // Cancelling completes the future with a CancellationException, so a late result is
            // not delivered through it.
            future.cancel(true);
            throw new DBCException("Timeout while " + action, e);
        } catch (ExecutionException e) {
            // Reports the client's own error as the cause instead of the ExecutionException
            // wrapper, when a cause exists.
            throw new DBCException("Error while " + action, e.getCause() == null ? e : e.getCause());
        }
    }

    /**
     * Example: parent "a", pattern "b" and divider "/" give "a/b". An empty pattern gives "a/", so
     * a sibling such as "ab" is not matched. Without a parent, the pattern alone is the prefix.
     */
    private static String makePrefix(EtcdKey parent, String pattern, String divider) {
        String prefix = CommonUtils.notEmpty(pattern);
        if (parent == null) {
            return prefix;
        }
        String parentName = parent.getFullyQualifiedName(DBPEvaluationContext.DML);
        return CommonUtils.isEmpty(prefix) ? parentName + divider : parentName + divider + prefix;
    }

    /**
     * Every returned entry counts toward maxKeys, even one merged into an existing folder, so the
     * limit applies to keys read and not to nodes shown.
     */
    private static void fetchKeysFromResponse(EtcdDataSource dataSource, GetResponse response, KeyReadInfo readInfo) {
        for (KeyValue kv : response.getKvs()) {
            if (readInfo.totalKeysRead >= readInfo.maxKeys) {
                break;
            }

            String keyName = byteSequenceToString(kv.getKey());
            readInfo.totalKeysRead++;
            // Example: parentName "a" and key "a/b/c" give "b/c", after removing "a" and then the
            // divider.
            if (readInfo.parent != null && keyName.startsWith(readInfo.parentName)) {
                // Treat only child key as a key
                keyName = keyName.substring(readInfo.parentName.length());
                if (keyName.startsWith(readInfo.divider)) {
                    keyName = keyName.substring(readInfo.divider.length());
                }
            }

            // Only the first segment becomes this level's name. Example: "c/d" gives folder "c"
            // with sub-key "d". Without hierarchy, the whole remainder is the name. A leading
            // divider stays in the name, as in EtcdKey.splitSubKeys: "/c/d" gives folder "/c".
            int divPos = readInfo.showHierarchy ? keyName.indexOf(readInfo.divider) : -1;
            if (divPos == 0) {
                divPos = EtcdKey.findIndexOfValidDivider(keyName, readInfo.divider);
            }
            String subKeyName = null;
            if (divPos != -1) {
                subKeyName = keyName.substring(divPos + readInfo.divider.length());
                keyName = keyName.substring(0, divPos);
            }

            // A name seen before is reused. If this key has more segments, the existing entry
            // becomes a folder, as when plain key "b" is followed by "b/c".
            EtcdKey key = readInfo.keyMap.get(keyName);
            if (key == null) {
                key = new EtcdKey(dataSource, readInfo.parent, keyName, divPos != -1);
                readInfo.keyMap.put(keyName, key);
            } else if (divPos != -1) {
                key.markAsFolder();
            }
            // The remainder after the first segment goes to the folder together with the divider,
            // for example "c" for "b/c".
            if (subKeyName != null) {
                key.addSubKey(subKeyName, readInfo.divider);
            }
        }
    }

    /**
     * Mutable state shared by all patterns of one getKeys call: the merged key map and the running
     * count.
     */
    private static class KeyReadInfo {
        private final Map<String, EtcdKey> keyMap = new LinkedHashMap<>();
        private int totalKeysRead;
        private final int maxKeys;
        private final EtcdKey parent;
        private final String parentName;
        private final String divider;
        private final boolean showHierarchy;

        private KeyReadInfo(int maxKeys, EtcdKey parent, String parentName, String divider, boolean showHierarchy) {
            this.maxKeys = maxKeys;
            this.parent = parent;
            this.parentName = parentName;
            this.divider = divider;
            this.showHierarchy = showHierarchy;
        }
    }
}
