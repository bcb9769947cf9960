/*
 * An export whose file data is CSV text built up by concatenation.
 */
package com.ibm.mmms.models.standard;

public class Std_Export_CSV extends Std_ExportImpl {

    public Std_Export_CSV(Object vpk, String sid) {
        super(vpk, sid);
    }

    public Std_Export_CSV(String name, String sid) {
        super(name, sid);
    }
    
    /**
     * Each call appends the row string as given, with no separator added; a non-String argument
     * throws ClassCastException.
     */
    public boolean appendData(Object dataRow) {
        e._fileData = e._fileData + (String)dataRow;
        return true;
    }
}
