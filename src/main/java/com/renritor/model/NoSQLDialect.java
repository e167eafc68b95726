package com.renritor.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Base dialect of the NoSQL drivers. It keeps the words a driver registers, so that the editor
 * can tell keywords and types apart. Words are matched without regard to case.
 */
public abstract class NoSQLDialect implements SQLDialect {

    private final Map<String, DBPKeywordType> words = new HashMap<>();

    protected NoSQLDialect() {
    }

    protected void addKeywords(Collection<String> keywords, DBPKeywordType type) {
        for (String keyword : keywords) {
            words.put(keyword.toUpperCase(Locale.ENGLISH), type);
        }
    }

    protected void addDataTypes(Collection<String> types) {
        addKeywords(types, DBPKeywordType.TYPE);
    }

    protected void addSQLKeywords(Collection<String> keywords) {
        addKeywords(keywords, DBPKeywordType.KEYWORD);
    }

    /**
     * Words that may start a statement; the editor offers them first when completing.
     */
    protected void addCompletionStatementKeywords(String... keywords) {
        addSQLKeywords(Arrays.asList(keywords));
    }

    @Override
    public DBPKeywordType getKeywordType(String word) {
        return words.get(word.toUpperCase(Locale.ENGLISH));
    }
}
