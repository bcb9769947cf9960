package com.ibm.mmms.view.builders;

import java.util.Vector;

/**
 * Builds the text of a table answer: labelled columns, then rows of values.
 */
public abstract class Builder {
    protected String[] labels = new String[0];
    protected Vector<String[]> rows = new Vector<String[]>();

    /**
     * A json or csv builder; null for any other format.
     */
    public static Builder forFormat(String format) {
        if ("json".equals(format)) {
            return new JSONBuilder();
        } else if ("csv".equals(format)) {
            return new CSVBuilder();
        }
        return null;
    }

    public void setLabels(String... labels) {
        this.labels = labels;
    }

    public void addRow(String... values) {
        rows.add(values);
    }

    public abstract String getPrepared();
}
