// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * The host side of the object editor: a new object is made by createNewObject, filled in by the
 * user, then saved by saveNewObject; deleteObject removes one. Each save runs the editor's persist
 * actions with the given session and then updates the editor's object cache.
 */
public abstract class SQLObjectEditor<OBJECT_TYPE extends DBSObject, CONTAINER_TYPE extends DBSObject> {

    public abstract long getMakerOptions(DBPDataSource dataSource);

    public abstract boolean canCreateObject(Object container);

    public abstract boolean canDeleteObject(OBJECT_TYPE object);

    protected abstract OBJECT_TYPE createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container,
                                                        Object copyFrom, Map<String, Object> options) throws DBException;

    public abstract DBSObjectCache<? extends DBSObject, OBJECT_TYPE> getObjectsCache(OBJECT_TYPE object);

    protected abstract void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   List<DBEPersistAction> actions, ObjectCreateCommand command,
                                                   Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   List<DBEPersistAction> actions, ObjectDeleteCommand command,
                                                   Map<String, Object> options) throws DBException;

    public OBJECT_TYPE createNewObject(DBRProgressMonitor monitor, DBECommandContext context, Object container,
                                       Map<String, Object> options) throws DBException {
        if (!canCreateObject(container)) {
            throw new DBException("Cannot create an object in " + container);
        }
        return createDatabaseObject(monitor, context, container, null, options);
    }

    /**
     * Runs the create actions and adds the object to its cache. Returns the actions that ran.
     */
    public List<DBEPersistAction> saveNewObject(DBCSession session, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectCreateActions(session.getProgressMonitor(), session.getExecutionContext(), actions, new ObjectCreateCommand(object), options);
        executeActions(session, actions);
        if (object instanceof DBPSaveableObject) {
            ((DBPSaveableObject) object).setPersisted(true);
        }
        getObjectsCache(object).cacheObject(object);
        return actions;
    }

    /**
     * Runs the delete actions and removes the object from its cache. Returns the actions that ran.
     */
    public List<DBEPersistAction> deleteObject(DBCSession session, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        if (!canDeleteObject(object)) {
            throw new DBException("Cannot delete " + object);
        }
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectDeleteActions(session.getProgressMonitor(), session.getExecutionContext(), actions, new ObjectDeleteCommand(object), options);
        executeActions(session, actions);
        getObjectsCache(object).removeObject(object);
        return actions;
    }

    private static void executeActions(DBCSession session, List<DBEPersistAction> actions) throws DBException {
        for (DBEPersistAction action : actions) {
            action.afterExecute(session, null);
        }
    }

    protected class ObjectCommand {
        private final OBJECT_TYPE object;

        protected ObjectCommand(OBJECT_TYPE object) {
            this.object = object;
        }

        public OBJECT_TYPE getObject() {
            return object;
        }
    }

    protected class ObjectCreateCommand extends ObjectCommand {
        protected ObjectCreateCommand(OBJECT_TYPE object) {
            super(object);
        }
    }

    protected class ObjectDeleteCommand extends ObjectCommand {
        protected ObjectDeleteCommand(OBJECT_TYPE object) {
            super(object);
        }
    }
}
