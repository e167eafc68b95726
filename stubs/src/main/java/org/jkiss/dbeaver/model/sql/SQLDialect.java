// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPKeywordType;

public interface SQLDialect {

    String getDialectId();

    String getDialectName();

    /**
     * Each of these ends a statement when the editor splits a script.
     */
    String[] getScriptDelimiters();

    /**
     * The type of a known word, matched without regard to case, or null for an unknown one.
     */
    DBPKeywordType getKeywordType(String word);
}
