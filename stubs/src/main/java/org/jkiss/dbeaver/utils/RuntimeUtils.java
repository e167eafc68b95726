// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.utils;

import java.util.ArrayList;
import java.util.List;

public class RuntimeUtils {

    /**
     * Splits at white space. A double-quoted part stays one token, without its quotes.
     */
    public static List<String> splitCommandLine(String commandLine, boolean keepQuotes) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                hasToken = true;
                if (keepQuotes) {
                    token.append(c);
                }
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    hasToken = false;
                }
            } else {
                token.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
