/*
 * Stand-in for the hub host's database helper: the hub cannot be had here.
 */
package com.ibm.mashuphub.data;

import com.ibm.mashuphub.helper.ConfigFileHelper;

public class DBHelper {
    /**
     * Qualifies the table after ALTER TABLE or INSERT INTO with the hub's schema, when one is set.
     */
    public static String injectSchema(String sql) {
        String schema = ConfigFileHelper.getHubDbSchema();
        if ("".equals(schema)) {
            return sql;
        }
        return sql.replaceFirst("(?i)^(\\s*(?:ALTER TABLE|INSERT INTO)\\s+)(?=\\w+\\b(?!\\.))",
                "$1" + java.util.regex.Matcher.quoteReplacement(schema) + ".");
    }
}
