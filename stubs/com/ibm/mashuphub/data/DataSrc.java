/*
 * Stand-in for the hub host's data source class: the hub cannot be had here. Only the members the
 * project calls are written.
 */
package com.ibm.mashuphub.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSrc {
    public boolean isDerby;
    public boolean isDB2;
    public boolean isOracle;
    public boolean isMSSQL;
    public boolean isIDS;

    private String url;
    private String username;
    private String password;
    private String schema;

    public DataSrc(String url, String username, String password, String schema) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.schema = schema;
        isDerby = url.startsWith("jdbc:derby:");
        isDB2 = url.startsWith("jdbc:db2:");
        isOracle = url.startsWith("jdbc:oracle:");
        isMSSQL = url.startsWith("jdbc:sqlserver:");
        isIDS = url.startsWith("jdbc:informix-sqli:");
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    public String getSchema() {
        return schema;
    }

    public String getUsername() {
        return username;
    }
}
