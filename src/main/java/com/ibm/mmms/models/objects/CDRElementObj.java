package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One element (column) of a service's records: its name, type (int, decimal, date, string or
 * text), a value, and for an enumerated element its allowed values.
 */
public class CDRElementObj implements Serializable {
    final static long serialVersionUID = 1;

    private String name;
    private String type;
    private String value;
    private String nickname;
    private String[] enumValues = new String[0];

    /**
     * "name:type", split at the last ':'.
     */
    public CDRElementObj(String nameAndType) {
        int colon = nameAndType.lastIndexOf(':');
        name = nameAndType.substring(0, colon);
        type = nameAndType.substring(colon + 1);
    }

    /**
     * enumValues: a comma list of the allowed values; empty or null when any value goes.
     */
    public CDRElementObj(String nameAndType, String enumValues) {
        this(nameAndType);
        if (enumValues != null && enumValues.trim().length() > 0) {
            this.enumValues = enumValues.split("\\s*,\\s*");
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The column's label in an export: the nickname when set, else the name.
     */
    public String getLabel() {
        return nickname != null ? nickname : name;
    }

    public boolean isEnumerated() {
        return enumValues.length > 0;
    }

    public boolean validateEnum(String v) {
        return Arrays.asList(enumValues).contains(v);
    }
}
