package com.ibm.mmms.view.builders;

/**
 * A header line of labels, then a line per row; a value with a comma, quote or line break is
 * quoted, its quotes doubled.
 */
public class CSVBuilder extends Builder {
    public String getPrepared() {
        StringBuilder sb = new StringBuilder();
        line(sb, labels);
        for (String[] row : rows) {
            line(sb, row);
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String[] values) {
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (v.matches("(?s).*[,\"\r\n].*")) {
                v = "\"" + v.replace("\"", "\"\"") + "\"";
            }
            sb.append(i > 0 ? "," : "").append(v);
        }
        sb.append('\n');
    }
}
