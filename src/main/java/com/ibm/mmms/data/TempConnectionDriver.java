package com.ibm.mmms.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to a temporary in-memory Derby database named after the path, which lives as long
 * as the JVM. A new database gets the mmms tables.
 */
public class TempConnectionDriver {
    private String path;

    public TempConnectionDriver(String path) {
        this.path = path;
    }

    public Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:" + path + ";create=true");
        // Derby warns when the database already existed.
        if (conn.getWarnings() == null) {
            Database.createMissingTables(conn);
        }
        return conn;
    }
}
