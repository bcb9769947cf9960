/*
 * Wraps one double as a statement parameter: prepare binds it with setDouble, and text gives its
 * String.valueOf form, e.g. 2.5 gives "2.5" and 3 gives "3.0".
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DecimalParamSQL implements Param {
    private double value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public DecimalParamSQL(double d) {
        value = d;
    }
    
    /**
     * index is the 1-based JDBC parameter position.
     */
    public void prepare(PreparedStatement ps, int index) throws SQLException {
        ps.setDouble(index, value);
    }
    
    public String text() {
        return String.valueOf(value);
    }
}
