/*
 * Wraps one string as a statement parameter: prepare binds it with setString at a 1-based
 * position, and text gives the value wrapped in single quotes.
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class VarcharParamSQL implements Param {
    private String value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public VarcharParamSQL(String s) {
        value = s;
    }
    
    public void prepare(PreparedStatement ps, int index) throws SQLException {
        ps.setString(index, value);
    }
    
    /**
     * The value goes in as it is between the quotes, e.g. abc gives 'abc', and a null value gives
     * 'null'.
     */
    public String text() {
        return new StringBuilder("'").append(value).append("'").toString();
    }
}
