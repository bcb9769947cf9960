/*
 * Wraps one int as a statement parameter: prepare binds it with setInt at a 1-based position, and
 * text renders it with String.valueOf and no quotes, e.g. -7 gives "-7".
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IntParamSQL implements Param {
    private int value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public IntParamSQL(int v) {
        value = v;
    }
    
    public void prepare(PreparedStatement ps, int index) throws SQLException {
        ps.setInt(index, value);
    }
    
    public String text() {
        return String.valueOf(value);
    }
}
