package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * Binds a double parameter. text() gives Java's own rendering, e.g. 1.5, or 1.0E10 for large
 * values.
 */
public class DecimalParamSQL implements Param {
    private double value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public DecimalParamSQL(double d) {
        value = d;
    }
    
    /**
     * A bind error is printed and not rethrown, so the caller never learns it failed.
     */
    public void prepare(PreparedStatement ps, int index) {
        try {
            ps.setDouble(index, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String text() {
        return String.valueOf(value);
    }
}
