package com.ibm.mmms.framework.models.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an action answers: a body, its type (xml, text, or a content type such as text/csv) and
 * headers.
 */
public class Response {
    private String body = "";
    private String type = "xml";
    private Map<String, String> headers = new LinkedHashMap<String, String>();

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
