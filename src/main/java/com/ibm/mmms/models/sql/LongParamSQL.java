/*
 * Wraps one long as a statement parameter: prepare binds it with setLong at a 1-based position,
 * and text renders it with String.valueOf and no quotes, e.g. 9000000000 gives "9000000000".
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LongParamSQL implements Param {
    private long value;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    public LongParamSQL(long v) {
        value = v;
    }
    
    public void prepare(PreparedStatement ps, int index) throws SQLException {
        ps.setLong(index, value);
    }
    
    public String text() {
        return String.valueOf(value);
    }
}
