/*
 * Base export model that keeps one ExportObj and, as soon as it is built, tries to replace it with
 * a cached copy. The constructors set the name, or only the sid, and then call exportLookup. If
 * the cache returns an object, that object becomes e and exists turns true. appendData here
 * accepts nothing and returns false, and subclasses override it for their own format. addToCache
 * stores e under its sid and marks the export as existing even when the store failed.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Export;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.ExportObj;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_ExportImpl implements Export {

    /**
     * Becomes true once a cached copy is found or addToCache has run.
     */
    public boolean _exists = false;
    /**
     * exportLookup may swap this object for the cached one, so read e again after a lookup instead
     * of keeping an earlier reference.
     */
    public ExportObj e = new ExportObj();
    protected static final Log log = LogFactory.getLog(Std_ExportImpl.class);

    public Std_ExportImpl(String name, String sid) {
        e.setName(name);
        e.setSID(sid);
        exportLookup(); // attempt to retrieve from cache
    }

    /**
     * vpk is not used here; only the sid is set before the lookup, so the name keeps its default.
     */
    public Std_ExportImpl(Object vpk, String sid) {
        e.setSID(sid);
        exportLookup(); 
    }

    public boolean appendData(Object data) {
        return false;
    }
    
    public String getTextString() {
        return e._fileData;
    }
    
    public Vector<String> getValues() {
        return e._values;
    }

    public Vector<CDRElementObj> getElements() {
        return e._elements;
    }
    
    public int getLastRecordID() {
        return e.getRecordID();
    }
    
    public void setLastRecordID(int id) {
        e.setRecordID(id);
    }
    
    
    public void setText(String data) {
        e.setFileData(data);
    }

    public void setSID(String sid) {
        e.setSID(sid);
    }
    
    /**
     * Cache failures are only logged, and only when Config.cache is set; _exists becomes true
     * either way.
     */
    public void addToCache() {
        try {
            CacheManager.getInstance().getCache().putWithDependency(e, e.getSID());
        }
        catch (NullCacheException ex) {
            if (Config.cache) {
                log.warn("Error adding model in cache: " + e.getIdentityKey() + " " + ex.getMessage());
            }
        }
        catch (Exception ex) {
            if (Config.cache) {
                log.warn("Error adding model to cache: " + e.getIdentityKey(), ex);
            }
        }
        _exists = true;
    }
    
    /**
     * Returns the cached object, which also replaces e, or null when the cache has none or throws;
     * on null, e and _exists are left unchanged.
     */
    public ExportObj exportLookup() {
        ExportObj tmp = null;
        try {
            tmp = (ExportObj)CacheManager.getInstance().getCache().getWithDependency(e, e.getSID());
        }
        catch (NullCacheException ex) {
            if (Config.cache) {
                log.warn("Error getting model in cache: " + e.getIdentityKey() + " " + ex.getMessage());
            }
        }
        catch (Exception ex) {
            if (Config.cache) {
                log.warn("Error getting model: " + e.getIdentityKey(), ex);
            }
        }
        if (tmp != null) {
            e = tmp;
            _exists = true;
            return e;
        }
        return null;
    }
    
    public boolean exists() {
        return _exists;
    }
}
