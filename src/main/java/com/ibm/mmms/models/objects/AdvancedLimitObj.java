package com.ibm.mmms.models.objects;

/**
 * One limit of an advanced export: an int metric between start and end, or a string or text
 * metric in which the regular expression match finds a match.
 */
public class AdvancedLimitObj {
    private String type;
    private String metric;
    private long start;
    private long end;
    private String match;

    public AdvancedLimitObj(String type, String metric, long start, long end) {
        this.type = type;
        this.metric = metric;
        this.start = start;
        this.end = end;
    }

    public AdvancedLimitObj(String type, String metric, String match) {
        this.type = type;
        this.metric = metric;
        this.match = match;
    }

    public String getType() {
        return type;
    }

    public String getMetric() {
        return metric;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getMatch() {
        return match;
    }
}
