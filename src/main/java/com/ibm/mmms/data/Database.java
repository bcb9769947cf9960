/*
 * Wraps JDBC for the rest of the code. query and update prepare an SQL object's text on the
 * thread's connection from TLC, bind its parameters and run it, and param turns an element's typed
 * string value into the Param it binds. Record inserts build their column list from the record's
 * elements. The table helpers create any schema table the database lacks, on the hub's database
 * only once per run and through a connection of its own.
 */
package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.models.sql.DecimalParamSQL;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs SQL objects on the thread's connection from TLC.
 */
public class Database {
    private static final Log log = LogFactory.getLog(Database.class);

    /**
     * Set before the hub tables are created, so a later call returns at once even when that first
     * attempt failed; read and written only under the class lock of updateDBFromMH.
     */
    private static boolean hubUpdated = false;

    /**
     * Rows of the query as strings, NULL as null; at most max rows when max is above 0.
     */
    public static Vector<String[]> query(SQL sql, int max) throws SQLException, NamingException {
        Vector<String[]> rows = new Vector<String[]>();
        try (PreparedStatement ps = TLC.getConnection().prepareStatement(sql.text())) {
            sql.prepare(ps);
            // With max 0 or below no cap is set and every row comes back; the driver applies the
            // cap, so the loop below never sees more rows.
            if (max > 0) {
                ps.setMaxRows(max);
            }
            ResultSet rs = ps.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static int update(SQL sql) throws SQLException, NamingException {
        try (PreparedStatement ps = TLC.getConnection().prepareStatement(sql.text())) {
            sql.prepare(ps);
            return ps.executeUpdate();
        }
    }

    /**
     * A value of an element's type as a parameter: int and date as long, decimal as double, others
     * as string; empty as NULL.
     */
    public static Param param(String type, String value) {
        // Checked first, so an empty value becomes NULL whatever the type: ("int", "") binds NULL,
        // ("int", "42") binds the long 42, and ("int", "4x") throws NumberFormatException to the
        // caller.
        if (value == null || value.length() == 0) {
            return new VarcharParamSQL(null);
        } else if (type.equals("int") || type.equals("date")) {
            return new LongParamSQL(Long.parseLong(value));
        } else if (type.equals("decimal")) {
            return new DecimalParamSQL(Double.parseDouble(value));
        }
        return new VarcharParamSQL(value);
    }

    /**
     * For example sid "12" gives mmms_cdr_12; the inserts and every read of a service's records
     * use this same name.
     */
    public static String buildServiceTableName(String sid) {
        return "mmms_cdr_" + sid;
    }

    public static boolean tableExists(String table) throws SQLException, NamingException {
        return tableExists(TLC.getConnection(), table);
    }

    private static boolean tableExists(Connection conn, String table) throws SQLException {
        // Databases such as Derby store unquoted identifiers in upper case and the metadata lookup
        // matches case exactly; the ENGLISH locale keeps every letter mapping to its plain
        // upper-case form.
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(Locale.ENGLISH), null)) {
            return rs.next();
        }
    }

    /**
     * Runs each CREATE TABLE of the schema script whose table the database lacks.
     */
    public static void createMissingTables(Connection conn) throws SQLException {
        String script;
        try (InputStream in = Database.class.getResourceAsStream("/mmms-schema.sql")) {
            // A missing resource gives a null stream whose use throws; that, like any read error,
            // comes out as an SQLException.
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SQLException("Cannot read mmms-schema.sql", e);
        }
        Pattern create = Pattern.compile("CREATE TABLE (\\w+)");
        try (Statement s = conn.createStatement()) {
            // Lines starting with -- are removed before the split at each ';', so a comment cannot
            // hide or join statements; a statement without CREATE TABLE, such as an index, is
            // never run.
            for (String statement : script.replaceAll("(?m)^--.*$", "").split(";")) {
                Matcher m = create.matcher(statement);
                // The first CREATE TABLE name in the statement is looked up, so rerunning the
                // script on a database that has every table executes nothing.
                if (m.find() && !tableExists(conn, m.group(1))) {
                    s.execute(statement.trim());
                }
            }
        }
    }

    public static void prepareRecordStandalone(RecordObj record) throws SQLException, NamingException {
        update(insertRecord(record, false));
    }

    public static void prepareRecordModified(RecordObj record) throws SQLException, NamingException {
        update(insertRecord(record, true));
    }

    /**
     * A record of service 5 with elements a:int=3 and b:string=x gives INSERT INTO mmms_cdr_5
     * (cid, a, b) VALUES (?, ?, ?) binding the cid, the long 3 and "x"; params[0] is always the
     * cid, so element i binds at i + 1.
     */
    private static SQL insertRecord(RecordObj record, boolean withHubSchema) {
        CDRElementObj[] data = record.getData();
        Param[] params = new Param[data.length + 1];
        StringBuilder names = new StringBuilder("cid");
        StringBuilder marks = new StringBuilder("?");
        params[0] = new VarcharParamSQL(record.getCid());
        for (int i = 0; i < data.length; i++) {
            names.append(", ").append(data[i].getName());
            marks.append(", ?");
            params[i + 1] = param(data[i].getType(), data[i].getValue());
        }
        String text = "INSERT INTO " + buildServiceTableName(record.getServiceId()) + " (" + names + ") VALUES (" + marks + ")";
        // The hub variant passes the text through DBHelper.injectSchema; otherwise the two
        // prepareRecord methods do the same.
        return new SQL(withHubSchema ? DBHelper.injectSchema(text) : text, params);
    }

    public static void setAutoCommit(boolean autoCommit) {
        try {
            TLC.getConnection().setAutoCommit(autoCommit);
        } catch (Exception e) {
            log.error("Could not set auto-commit", e);
        }
    }

    public static void commit() throws SQLException, NamingException {
        TLC.getConnection().commit();
    }

    public static void closeConnection() {
        try {
            new TLC().closeConnection();
        } catch (SQLException e) {
            log.error("Could not close the connection", e);
        }
    }

    /**
     * Once a run, creates the tables that the hub's database lacks, on a connection of its own.
     */
    public static synchronized void updateDBFromMH() {
        if (hubUpdated) {
            return;
        }
        hubUpdated = true;
        // A connection of the hub's data source, separate from the thread's TLC connection, and
        // closed by the try block whatever happens.
        try (Connection conn = DataSrcFactory.getDataSource().getConnection()) {
            createMissingTables(conn);
        } catch (SQLException e) {
            log.error("Could not create the mmms tables in the hub's database", e);
        }
    }
}
