/*
 * Runs one etcd command, one of GET, PUT, DEL/DELETE or KEYS, on the session's KV client. The
 * query is trimmed, a trailing semicolon is removed, the text is split into tokens, and the
 * command is chosen from the first token regardless of case. Each command helper waits for the
 * request within the data source's request timeout, sets updateCount, and stores a result set that
 * openResultSet returns afterwards. Execute-begin and execute-end logging wrap the whole run.
 */
package com.renritor.db.etcd.exec;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;

import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.DeleteResponse;
import io.etcd.jetcd.kv.GetResponse;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public class EtcdQueryStatement extends EtcdBaseStatement {
    private EtcdBaseResultSet resultSet;

    public EtcdQueryStatement(EtcdSession session, String query) {
        super(session, query);
    }

    public EtcdQueryStatement(EtcdSession session, String query, long firstRow, long maxRows) {
        super(session, query, firstRow, maxRows);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        // Both fields are cleared first so that a failed run doesn't leave the previous run's
        // error or rows behind.
        executeError = null;
        resultSet = null;
        try {
            String normalizedQuery = normalizeQuery(query);
            List<String> tokens = RuntimeUtils.splitCommandLine(normalizedQuery, false);
            if (tokens.isEmpty()) {
                throw new DBCException("Empty etcd statement");
            }
            String command = tokens.get(0).toUpperCase(Locale.ENGLISH);
            switch (command) {
                case EtcdConstants.CMD_GET:
                    executeGet(tokens);
                    break;
                case EtcdConstants.CMD_PUT:
                    executePut(tokens);
                    break;
                case EtcdConstants.CMD_DEL:
                case EtcdConstants.CMD_DELETE:
                    executeDelete(tokens);
                    break;
                case EtcdConstants.CMD_KEYS:
                    executeKeys(tokens);
                    break;
                default:
                    throw new DBCException("Unsupported etcd command '" + command + "'");
            }
            // Every command branch stores a result set when it succeeds, so a run that doesn't
            // throw returns true.
            return resultSet != null;
        } catch (Throwable e) {
            // The catch runs before the finally, so executeError is already set when the end log
            // records it.
            throw handleExecuteError(e);
        } finally {
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }

    @Override
    public EtcdBaseResultSet openResultSet() {
        return resultSet;
    }

    private void executeGet(List<String> tokens) throws DBCException {
        if (tokens.size() < 2) {
            throw new DBCException("GET requires a key name");
        }
        currentFuture = getSession().getKvClient().get(EtcdUtils.stringToByteSequence(tokens.get(1)));
        GetResponse response = EtcdUtils.await(castFuture(currentFuture), getSession().getDataSource().getRequestTimeout(), "reading etcd key");
        // The count is the number of pairs returned for that exact key, which is 0 when the key is
        // absent and 1 when it exists.
        updateCount = response.getKvs().size();
        resultSet = new EtcdResultSetList(this, response.getKvs(), false);
    }

    private void executePut(List<String> tokens) throws DBCException {
        if (tokens.size() < 2) {
            throw new DBCException("PUT requires a key name");
        }
        // Every token after the key is joined with single spaces. For example, the tokens PUT, k,
        // a, b give the value "a b". With no value token the key is stored with an empty value.
        String value = tokens.size() > 2 ? String.join(" ", tokens.subList(2, tokens.size())) : "";
        currentFuture = getSession().getKvClient().put(
            EtcdUtils.stringToByteSequence(tokens.get(1)),
            EtcdUtils.stringToByteSequence(value)
        );
        EtcdUtils.await(castFuture(currentFuture), getSession().getDataSource().getRequestTimeout(), "writing etcd key");
        updateCount = 1;
        // The single "OK" row is created with the statement offset, so a positive offset moves the
        // cursor past it.
        resultSet = new EtcdResultSetSimple(this, "OK", offset);
    }

    private void executeDelete(List<String> tokens) throws DBCException {
        if (tokens.size() < 2) {
            throw new DBCException("DELETE requires a key name");
        }
        currentFuture = getSession().getKvClient().delete(EtcdUtils.stringToByteSequence(tokens.get(1)));
        DeleteResponse response = EtcdUtils.await(castFuture(currentFuture), getSession().getDataSource().getRequestTimeout(), "deleting etcd key");
        // The count is the number of keys etcd reports as deleted, and that same number is
        // returned as the only row.
        updateCount = response.getDeleted();
        resultSet = new EtcdResultSetSimple(this, response.getDeleted(), offset);
    }

    private void executeKeys(List<String> tokens) throws DBCException {
        String prefix = tokens.size() > 1 ? tokens.get(1) : "";
        // A positive statement limit takes precedence, counted after the offset's keys; otherwise
        // the data source's max pattern read is used. For example, limit 0 with a maximum of 1000
        // passes 1000.
        long keysLimit = limit > 0 ? offset + limit : getSession().getDataSource().getMaxPatternRead();
        GetResponse response = EtcdUtils.readKeyValues(
            getSession().getKvClient(),
            prefix,
            keysLimit,
            true,
            getSession().getDataSource().getRequestTimeout()
        );
        // etcd has no offset, so the keys before the statement offset are skipped here.
        List<KeyValue> keys = response.getKvs();
        // Math.min keeps the start inside the list. For example, with offset 10 and limit 5, 15
        // keys are requested and keys 10 to 14 remain. If only 8 come back, the list is empty.
        keys = keys.subList((int) Math.min(offset, keys.size()), keys.size());
        updateCount = keys.size();
        resultSet = new EtcdResultSetList(this, keys, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> CompletableFuture<T> castFuture(Object future) {
        return (CompletableFuture<T>) future;
    }

    /**
     * Only one trailing semicolon is removed. "GET a ;;" becomes "GET a ;".
     */
    private static String normalizeQuery(String query) {
        String normalized = query.trim();
        if (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }
}
