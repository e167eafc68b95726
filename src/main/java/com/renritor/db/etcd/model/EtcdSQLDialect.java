/*
 * Builds the etcd script dialect on top of the NoSQL base. It registers the etcd keywords, data
 * types and commands, and offers the commands for statement completion. Either a semicolon or a
 * newline ends a statement, so a get built by EtcdKey.createSelectStatement ends at its trailing
 * semicolon.
 */
package com.renritor.db.etcd.model;

import com.renritor.db.etcd.EtcdConstants;
import com.renritor.model.NoSQLDialect;

import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.model.DBPKeywordType;

public class EtcdSQLDialect extends NoSQLDialect {

    public EtcdSQLDialect() {
        super();
        addKeywords(Arrays.asList(EtcdConstants.ETCD_KEYWORDS), DBPKeywordType.KEYWORD);
        addDataTypes(List.of(EtcdConstants.ETCD_TYPES));
        addSQLKeywords(Arrays.asList(EtcdConstants.ETCD_COMMANDS));
        addCompletionStatementKeywords(EtcdConstants.ETCD_COMMANDS);
    }

    @Override
    public String getDialectId() {
        return "etcd";
    }

    @Override
    public String getDialectName() {
        return "etcd";
    }

    @Override
    public String[] getScriptDelimiters()
    {
        return new String[]{ ";", "\n" };
    }
}
