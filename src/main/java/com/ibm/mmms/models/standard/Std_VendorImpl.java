/*
 * Looks up one vendor row by name in mmms_venders when constructed and keeps its id, key and
 * permission for later checks. When no row is found, or the read fails, exists() is false, the key
 * stays null and the permission and id stay 0 unless a failure came after they were parsed.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A vendor read by name from mmms_venders.
 */
public class Std_VendorImpl implements Vendor {
    private static final Log log = LogFactory.getLog(Std_VendorImpl.class);

    private boolean exists = false;
    private int id;
    private String vkey;
    private int permission;

    public Std_VendorImpl(String name) {
        try {
            // The name is bound as a varchar parameter, and the columns come back as strings in
            // SELECT order, so row[0] is id, row[1] is vkey and row[2] is permission.
            Vector<String[]> rows = Database.query(new SQL("SELECT id, vkey, permission FROM mmms_venders WHERE name = ?", new VarcharParamSQL(name)), 1);
            if (!rows.isEmpty()) {
                String[] row = rows.get(0);
                id = Integer.parseInt(row[0]);
                vkey = row[1];
                permission = row[2] == null ? 0 : Integer.parseInt(row[2]);
                // Set only after every column has parsed, so a bad number leaves the vendor marked
                // as missing.
                exists = true;
            }
        } catch (Exception e) {
            // Query and parse failures are only logged; callers see them through exists() being
            // false.
            log.error("Could not read vendor " + name, e);
        }
    }

    public boolean exists() {
        return exists;
    }

    public boolean authenticateVendorKey(String vpk) {
        // With no stored key, every offered key fails, null included.
        return vkey != null && vkey.equals(vpk);
    }

    public int getPermission() {
        return permission;
    }

    public int getId() {
        return id;
    }
}
