/*
 * Loads the settings once, when the class is first used, from a properties resource on the
 * classpath. Each key that is absent keeps the default written on its field, and other classes
 * then read the public static fields directly, such as Config.cache in CacheManager.
 */
package com.ibm.mmms.data;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings, read once from mmms.properties on the classpath.
 */
public class Config {
    private static final Log log = LogFactory.getLog(Config.class);

    public static String env = "tomcat";
    public static String dbtype = "derby";
    public static String dbname = "jdbc/mmms";
    public static String structure = "traditional";
    public static boolean cache = true;
    public static String backupfile = "mmms-failed-records.sql";

    static {
        Properties p = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/mmms.properties")) {
            // A missing resource gives a null stream, so every default stands; a read error is
            // logged and the defaults stand as well.
            if (in != null) {
                p.load(in);
            }
        } catch (Exception e) {
            log.error("Could not read mmms.properties", e);
        }
        env = p.getProperty("env", env);
        dbtype = p.getProperty("dbtype", dbtype);
        dbname = p.getProperty("dbname", dbname);
        structure = p.getProperty("structure", structure);
        // parseBoolean gives true only for "true" in any letter case, so a value such as "yes"
        // turns the cache off.
        cache = Boolean.parseBoolean(p.getProperty("cache", String.valueOf(cache)));
        backupfile = p.getProperty("backupfile", backupfile);
    }

    /**
     * The file that records failing to reach the database are appended to.
     */
    public static String getFileBackupPath() {
        return backupfile;
    }
}
