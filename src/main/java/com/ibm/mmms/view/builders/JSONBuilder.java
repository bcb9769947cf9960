/*
 * Renders the labels and rows as a JSON array with one object per row, pairing labels[i] with the
 * row's value i, and every value written as a JSON string by quote(). With no rows the result is
 * "[\n\n]".
 */
package com.ibm.mmms.view.builders;

/**
 * "[\n" + rows as {"label":"value"} joined by ",\n" + "\n]".
 */
public class JSONBuilder extends Builder {
    public String getPrepared() {
        StringBuilder sb = new StringBuilder("[\n");
        for (int r = 0; r < rows.size(); r++) {
            sb.append(r > 0 ? ",\n{" : "{");
            // The loop runs over the labels, so each row needs at least as many values as there
            // are labels, and any extra values are left out.
            for (int i = 0; i < labels.length; i++) {
                sb.append(i > 0 ? "," : "").append(quote(labels[i])).append(':').append(quote(rows.get(r)[i]));
            }
            sb.append('}');
        }
        return sb.append("\n]").toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
