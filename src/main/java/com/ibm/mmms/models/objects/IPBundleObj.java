package com.ibm.mmms.models.objects;

/**
 * An IP address with its weight: the number of records that hold it.
 */
public class IPBundleObj extends WeightedBundleObj {
    public IPBundleObj(String ip, long weight) {
        super(ip, weight);
    }
}
