/*
 * Stand-in for the hub host's data source factory: the hub cannot be had here. The data source is
 * described by the system properties mashuphub.url, .user, .password and .schema.
 */
package com.ibm.mashuphub.data;

public class DataSrcFactory {
    public static DataSrc getDataSource() {
        return new DataSrc(System.getProperty("mashuphub.url"), System.getProperty("mashuphub.user"),
                System.getProperty("mashuphub.password"), System.getProperty("mashuphub.schema"));
    }
}
