/*
 * Holds the data of one export as a serializable model object: a name, a sid, text file data,
 * format options kept as strings, a last record number, and optional lists of values and elements.
 * Every field is public, so callers may read and write them directly as well as through the plain
 * getters and setters. The name also serves as the identity key.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Vector;

public class ExportObj implements ModelObj, Serializable {
    final static long serialVersionUID = 1;

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * Stays -1 until setRecordID is called.
     */
    public int _lastRecordID = -1;
    public String _fileData = "";
    public String _name = "";
    public String _sid = "";
    public String _format = "";
    public String _combine = "";
    public String _count = "";
    public String _advancedLimit = "";
    
    /**
     * _values and _elements start as null, and nothing in this class creates them.
     */
    public Vector<String> _values;
    public Vector<CDRElementObj> _elements;
    
    public int getRecordID() {
        return this._lastRecordID;
    }

    public String getFileData() {
        return this._fileData;
    }
    
    public String getName() {
        return this._name;
    }
    
    public String getSID() {
        return this._sid;
    }
    
    public String getFormat() {
    	return this._format;
    }
    
    public String getCombine() {
    	return this._combine;
    }
    
    public String getCount() {
    	return this._count;
    }
    
    public String getAdvancedLimit() {
    	return this._advancedLimit;
    }
    
    public void setRecordID(int recordID) {
        this._lastRecordID = recordID;
    }

    public void setFileData(String fileData) {
        this._fileData = fileData;
    }
    
    public void setName(String name) {
        this._name = name;
    }
    
    public void setSID(String sid) {
        this._sid = sid;
    }
    
    public void setFormat(String format) {
    	this._format = format;
    }
    
    public void setCombine(String combine) {
    	this._combine = combine;
    }
    
    public void setCount(String count) {
    	this._count = count;
    }
    
    public void setAdvancedLimit(String advLimit) {
    	this._advancedLimit = advLimit;
    }
    
    /**
     * Returns only the name, so two objects with the same name give the same key whatever their
     * sid.
     */
    public String getIdentityKey() {
        return this._name;
    }
}
