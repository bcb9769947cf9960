package com.ibm.mmms.models.objects;

/**
 * A value with its weight: the number of records that hold it.
 */
public class WeightedBundleObj {
    private String value;
    private long weight;

    public WeightedBundleObj(String value, long weight) {
        this.value = value;
        this.weight = weight;
    }

    public String getValue() {
        return value;
    }

    public long getWeight() {
        return weight;
    }
}
