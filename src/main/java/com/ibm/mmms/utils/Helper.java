package com.ibm.mmms.utils;

/**
 * Checks of request values, and SQL literals of record values.
 */
public class Helper {
    /**
     * Not null and not blank.
     */
    public static boolean validate(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * int and date: a long; decimal: a double; string and text: any value.
     */
    public static boolean validateType(String v, String type) {
        try {
            if (type.equals("int") || type.equals("date")) {
                Long.parseLong(v);
            } else if (type.equals("decimal")) {
                Double.parseDouble(v);
            } else {
                return type.equals("string") || type.equals("text");
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The SQL literal of a value: numbers as they are, NULL when empty, strings quoted with ''
     * doubled.
     */
    public static String buildRecordColumn(String value, String type) {
        if (value == null || value.length() == 0) {
            return "NULL";
        } else if (type.equals("int") || type.equals("decimal") || type.equals("date")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
