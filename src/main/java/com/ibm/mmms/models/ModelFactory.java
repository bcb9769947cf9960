package com.ibm.mmms.models;

import com.ibm.mmms.models.standard.Std_ServiceImpl;
import com.ibm.mmms.models.standard.Std_VendorImpl;

/**
 * Makes the models that the controllers work on.
 */
public class ModelFactory {
    public Vendor getVendorModel(String name) {
        return new Std_VendorImpl(name);
    }

    public Service getServiceModel(String sid) {
        return new Std_ServiceImpl(sid);
    }

    /**
     * A model of no single service, for the aggregate actions.
     */
    public Service getServiceModel() {
        return new Std_ServiceImpl();
    }
}
