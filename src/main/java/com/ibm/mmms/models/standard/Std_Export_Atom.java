/*
 * An export that collects values and elements from an AtomData rather than appending text.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.models.objects.AtomData;

public class Std_Export_Atom extends Std_ExportImpl {

    public Std_Export_Atom(Object vpk, String sid) {
        super(vpk, sid);
    }

    public Std_Export_Atom(String name, String sid) {
        super(name, sid);
    }
    
    /**
     * Values build up across calls: the first call adopts the given vector itself and later calls
     * add to it, while elements are replaced each time. Input that is not an AtomData throws
     * ClassCastException.
     */
    public boolean appendData(Object elementsAndValues) {
        AtomData ad = (AtomData)elementsAndValues;
        if (e._values != null){
            e._values.addAll(ad.values);
        } else {
            e._values = ad.values;
        }
        e._elements = ad.elements;
        return true;
    }
    
    public String getTextString(){ 
        return e._fileData; 
    }
}
