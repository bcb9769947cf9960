package com.ibm.mmms.models;

import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.ExportObj;

import java.util.Vector;

/**
 * An export's data, accumulated over appends and kept in the cache by name and service.
 */
public interface Export {
    boolean appendData(Object data);

    String getTextString();

    Vector<String> getValues();

    Vector<CDRElementObj> getElements();

    int getLastRecordID();

    void setLastRecordID(int id);

    void setText(String data);

    void setSID(String sid);

    void addToCache();

    ExportObj exportLookup();

    boolean exists();
}
