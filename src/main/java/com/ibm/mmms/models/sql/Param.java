package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One value bound to a "?" of an SQL statement.
 */
public interface Param {
    void prepare(PreparedStatement ps, int index) throws SQLException;

    /**
     * The value as it would stand in SQL text.
     */
    String text();
}
