package com.ibm.mmms.models.standard;

public class Std_Export_JSON extends Std_ExportImpl {

    public Std_Export_JSON(Object vpk, String sid) {
        super(vpk, sid);
    }

    public Std_Export_JSON(String name, String sid) {
        super(name, sid);
    }
    
    /**
     * Input "[\n{a}\n]" with _fileData "[\n{x}\n]" yields "[\n{x},\n{a}\n]". Input under 4
     * characters, or _fileData under 2, throws StringIndexOutOfBoundsException.
     */
    public boolean appendData(Object dataRows) {
        // Strip the two leading and two trailing characters
        String dr = (String)dataRows;
        dr = dr.substring(2);
        dr = dr.substring(0, (dr.length()-2));

        if (dr.length() > 0){ // something remains besides the stripped ends
            // replace the last two characters with a separator, append the rows and close the list again
            e._fileData = e._fileData.substring(0, (e._fileData.length()-2)) + ",\n";
            e._fileData = e._fileData + dr;
            e._fileData = e._fileData + "\n]";

            return true;
        }
        else{
            return false;
        }
    }
}
