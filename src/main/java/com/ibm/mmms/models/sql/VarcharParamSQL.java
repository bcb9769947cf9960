package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * Binds a string parameter. text() wraps the value in single quotes, so abc gives 'abc' and a null
 * value gives 'null'.
 */
public class VarcharParamSQL implements Param {
    private String value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public VarcharParamSQL(String s) {
        value = s;
    }
    
    /**
     * A bind error is printed and not rethrown, so the caller never learns it failed.
     */
    public void prepare(PreparedStatement ps, int index) {
        try {
            ps.setString(index, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String text() {
        return new StringBuilder("'").append(value).append("'").toString();
    }
}
