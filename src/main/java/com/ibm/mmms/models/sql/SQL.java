package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL text with positional "?" markers. Params are bound in array order.
 */
public class SQL {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    private String sql;
    private Param[] params;
    
    public SQL(String sql, Param... params) {
        this.sql = sql;
        this.params = params;
    }
    
    public void prepare(PreparedStatement ps) throws SQLException {
        int size = params.length;
        for (int i = 0; i < size; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            params[i].prepare(ps, i + 1);
        }
    }
    
    public String text() {
        return sql;
    }

    /**
     * Replaces each "?" left to right with the next param's text(), e.g. "a=? and b=?" with 1 and
     * x gives "a=1 and b='x'". A "?" inside a text already put in stays as it is.
     */
    public String toStringAndIntern() {
    	int size = params.length;
    	String ret = sql;
    	int from = 0;
        for (int i = 0; i < size; i++) {
        	int at = ret.indexOf('?', from);
        	if (at < 0) break;
        	String text = params[i].text();
        	ret = ret.substring(0, at) + text + ret.substring(at + 1);
        	from = at + text.length();
        }
        return ret;
    }
}
