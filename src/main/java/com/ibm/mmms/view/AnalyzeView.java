/*
 * Renders the answers of the analysis actions as xml text. Each Response-building method passes
 * its body through xml(), which prepends the xml declaration, while createAtomDocument returns a
 * plain String that carries its own declaration. Text that comes from data (messages, labels,
 * element names and values) goes through escape(), while numbers are appended as they are. The
 * controller is read only for the feed title.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The xml answers of the analysis actions.
 */
public class AnalyzeView {
    /**
     * Error code to message text, filled once when the class loads; error(code) reads it.
     */
    private static final Map<Integer, String> messages = new HashMap<Integer, String>();

    static {
        messages.put(0, "bad request");
        messages.put(101, "missing name");
        messages.put(105, "missing vpk");
        messages.put(106, "vendor doesn't exist");
        messages.put(119, "vendor key doesn't match");
        messages.put(401, "empty or wrong start and end, or undefined metric");
        messages.put(504, "missing sid");
        messages.put(511, "element does not exist");
        messages.put(541, "service not found");
        messages.put(568, "Vendor does not have access to service. Check service permissions.");
        messages.put(996, "database error");
        messages.put(997, "unsupported format");
    }

    private DefaultController controller;

    public AnalyzeView(DefaultController controller) {
        this.controller = controller;
    }

    private static Response xml(String body) {
        Response r = new Response();
        r.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
        return r;
    }

    /**
     * The & is replaced first so that the entities made by the later replacements are not escaped
     * again, e.g. a<b&c becomes a&lt;b&amp;c; single quotes are left alone because every attribute
     * here is written with double quotes.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The code must be a key of messages, since escape calls replace on the text looked up for it.
     */
    public Response error(int code) {
        return xml("<error code=\"" + code + "\">" + escape(messages.get(code)) + "</error>");
    }

    /**
     * An Atom feed with an entry per row, each column a field named by its label.
     */
    public String createAtomDocument(Vector<CDRElementObj> elements, Vector<String> values) {
        // One timestamp is taken and used for the feed and for every entry.
        String updated = java.time.Instant.now().toString();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
        sb.append("<title>").append(controller.identity()).append(" export</title>\n<id>urn:mmms:export</id>\n<updated>").append(updated).append("</updated>\n");
        int columns = elements.size();
        // values is flat and row-major, so row r, column i sits at r * columns + i; the loop stops
        // when a full row no longer fits, e.g. 3 columns and 7 values give 2 entries, and null
        // values or no elements give a feed with no entries.
        for (int r = 0; values != null && columns > 0 && (r + 1) * columns <= values.size(); r++) {
            sb.append("<entry>\n<title>record ").append(r + 1).append("</title>\n<id>urn:mmms:export:").append(r + 1)
                .append("</id>\n<updated>").append(updated).append("</updated>\n<content type=\"application/xml\">\n");
            for (int i = 0; i < columns; i++) {
                sb.append("<field name=\"").append(escape(elements.get(i).getLabel())).append("\">")
                    .append(escape(values.get(r * columns + i))).append("</field>\n");
            }
            sb.append("</content>\n</entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    public Response getHitsSuccess(long hits) {
        return xml("<hits>" + hits + "</hits>");
    }

    public Response getAverageSuccess(String element, double average) {
        // The average is written in Java's double form, so 35 appears as 35.0.
        return xml("<average element=\"" + escape(element) + "\">" + average + "</average>");
    }

    public Response weightediplistSuccess(Vector<? extends WeightedBundleObj> list) {
        return weighted("ips", "ip", list);
    }

    public Response weightedlistSuccess(Vector<? extends WeightedBundleObj> list) {
        return weighted("list", "item", list);
    }

    /**
     * root and tag are fixed by the two public callers; each weight is written unescaped and each
     * value escaped, and an empty list gives only the root element.
     */
    private static Response weighted(String root, String tag, Vector<? extends WeightedBundleObj> list) {
        StringBuilder sb = new StringBuilder("<" + root + ">\n");
        for (WeightedBundleObj b : list) {
            sb.append("<").append(tag).append(" weight=\"").append(b.getWeight()).append("\">")
                .append(escape(b.getValue())).append("</").append(tag).append(">\n");
        }
        return xml(sb.append("</").append(root).append(">").toString());
    }
}
