package com.ibm.mmms.models;

import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.view.builders.Builder;

import java.util.Vector;

/**
 * A vendor's service and its records; or, made without a service id, the aggregate over the
 * services of a vendor. Record values come back row after row, one string per element.
 */
public interface Service {
    boolean exists();

    boolean vendorAccess(Vendor v);

    /**
     * Makes a json or csv builder that the data methods fill.
     */
    void buildViewInProcess(String format);

    /**
     * The built text, null when no builder was made.
     */
    String getPreparedView();

    Vector<CDRElementObj> getCDRElementsForExport();

    CDRElementObj getElement(String name);

    boolean isNonNumericField(String name);

    Vector<String> getServiceData(Vector<CDRElementObj> es, int max, String sortBy, String sortOrder, int lastRecordId) throws ActionException;

    /**
     * At most max rows when max is above 0; start and end are values of limitBy's type.
     */
    Vector<String> getServiceDataByLimit(Vector<CDRElementObj> es, String limitBy, String start, String end, int max, String sortBy, String sortOrder) throws ActionException;

    Vector<String> getServiceDataByLimit(Vector<CDRElementObj> es, String limitBy, String match, int max, String sortBy, String sortOrder) throws ActionException;

    Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElementObj> es, Vector<AdvancedLimitObj> limits) throws ActionException;

    Vector<String> getCombinedServiceData(Vector<CDRElementObj> es, String combine) throws ActionException;

    long countHits(CDRElementObj where, String groupby) throws ActionException;

    long aggregateCountHits(String where, String is, String vpk, boolean all, String groupby) throws ActionException;

    double averageElement(String name, CDRElementObj where);

    Vector<IPBundleObj> getWeightedIps(String element) throws ActionException;

    Vector<WeightedBundleObj> getWeightedList(String metric) throws ActionException;

    Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder aggregateHitsPerTimeslot(String vpk, boolean all, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder uniqueHitsPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder aggregateUniqueHitsPerTimeslot(String vpk, boolean all, String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder uniqueGrowthPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder aggregateUniqueGrowthPerTimeslot(String vpk, boolean all, String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;

    Builder aggregateExportDataMH(String vpk, boolean all, String groupBy, String where, String is) throws ActionException;
}
