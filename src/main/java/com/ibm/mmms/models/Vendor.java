package com.ibm.mmms.models;

/**
 * A vendor, who owns services and reads their records with its key.
 */
public interface Vendor {
    boolean exists();

    boolean authenticateVendorKey(String vpk);

    /**
     * 1: the vendor may read every service.
     */
    int getPermission();

    int getId();
}
