/*
 * Lets users create and delete etcd keys through the platform's object editor. A new key starts as
 * an unsaved EtcdKeyWithValue with an empty value, placed under the data source or under a parent
 * key. On save, each persist action shows a PUT or DEL script and performs the real write in
 * afterExecute through the session's KV client. The write waits up to the data source's request
 * timeout.
 */
package com.renritor.db.etcd.edit;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.db.etcd.EtcdUtils;
import com.renritor.db.etcd.exec.EtcdSession;
import com.renritor.db.etcd.model.EtcdDataSource;
import com.renritor.db.etcd.model.EtcdKey;
import com.renritor.db.etcd.model.EtcdKeyWithValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;
import org.jkiss.dbeaver.model.struct.cache.ListCache;
import org.jkiss.utils.CommonUtils;

public class EtcdKeyManager extends SQLObjectEditor<EtcdKey, DBSObject> {

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return 1L;
    }

    @Override
    public boolean canCreateObject(Object container) {
        // Creation is offered only at the data source level.
        return container instanceof EtcdDataSource;
    }

    @Override
    public boolean canDeleteObject(EtcdKey object) {
        return true;
    }

    @Override
    protected EtcdKey createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) {
        EtcdKeyWithValue key;
        // Under a parent key, the new key shares the parent's data source. Otherwise the container
        // must be an EtcdDataSource, as canCreateObject requires.
        if (container instanceof EtcdKey) {
            EtcdKey parent = (EtcdKey) container;
            key = new EtcdKeyWithValue(parent.getDataSource(), parent, "new key", false, "");
        } else {
            key = new EtcdKeyWithValue((EtcdDataSource) container, null, "new key", false, "");
        }
        // The key stays marked as not persisted until the create action stores it.
        key.setPersisted(false);
        return key;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, EtcdKey> getObjectsCache(EtcdKey object) {
        ListCache<EtcdDataSource, EtcdKey> keyCache = object.getDataSource().getKeyCache();
        // Falls back to an empty cache when the data source has no key cache, so callers always
        // receive a non-null cache.
        return keyCache == null ? new ListCache<>(new ArrayList<>()) : keyCache;
    }

    @Override
    protected void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) {
        // Only keys that carry a value get a create action; a plain EtcdKey produces none.
        if (command.getObject() instanceof EtcdKeyWithValue) {
            EtcdKeyWithValue key = (EtcdKeyWithValue) command.getObject();
            actions.add(new DirectDatabasePersistAction("Create key") {
                @Override
                public String getScript() {
                    // This is only the text shown for the action, for example "PUT a/b hello". A
                    // null value prints as empty.
                    return EtcdConstants.CMD_PUT + " " + key.getFullyQualifiedName(DBPEvaluationContext.DDL) + " " + CommonUtils.notEmpty(key.getValue());
                }

                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    EtcdSession etcdSession = (EtcdSession) session;
                    // The actual write happens here. It stores the full key name with the value,
                    // or an empty value when the value is null. Failures and timeouts surface as
                    // DBCException.
                    EtcdUtils.await(etcdSession.getKvClient().put(
                            EtcdUtils.stringToByteSequence(key.getFullyQualifiedName(DBPEvaluationContext.DDL)),
                            EtcdUtils.stringToByteSequence(CommonUtils.notEmpty(key.getValue()))
                        ),
                        key.getDataSource().getRequestTimeout(),
                        "creating etcd key");
                }
            });
        }
    }

    @Override
    protected void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) {
        actions.add(new DirectDatabasePersistAction("Delete key") {
            @Override
            public String getScript() {
                // This is only the shown text, for example "DEL a/b".
                return EtcdConstants.CMD_DEL + " " + command.getObject().getFullyQualifiedName(DBPEvaluationContext.DDL);
            }

            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                EtcdKey key = command.getObject();
                EtcdSession etcdSession = (EtcdSession) session;
                // Without a prefix option, the etcd delete removes only this exact key name, so
                // keys below a folder remain.
                EtcdUtils.await(etcdSession.getKvClient().delete(EtcdUtils.stringToByteSequence(key.getFullyQualifiedName(DBPEvaluationContext.DDL))),
                    key.getDataSource().getRequestTimeout(),
                    "deleting etcd key");
            }
        });
    }

}
