/*
 * Stand-in for the hub host's configuration helper: the hub cannot be had here. The schema is the
 * system property mashuphub.schema.
 */
package com.ibm.mashuphub.helper;

public class ConfigFileHelper {
    public static String getHubDbSchema() {
        return System.getProperty("mashuphub.schema", "");
    }
}
