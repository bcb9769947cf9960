package com.ibm.mmms.models.objects;

/**
 * One usage record of a consumer (cid) for a service: a value for each element it holds.
 */
public class RecordObj {
    private String serviceId;
    private String cid;
    private CDRElementObj[] data;

    public RecordObj(String serviceId, String cid, CDRElementObj[] data) {
        this.serviceId = serviceId;
        this.cid = cid;
        this.data = data;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCid() {
        return cid;
    }

    public CDRElementObj[] getData() {
        return data;
    }
}
