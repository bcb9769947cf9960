/*
 * Handles the analysis requests for vendors. Each action reads its string parameters through
 * getParam and checks the required ones with Helper.validate. It then loads the Vendor by name and
 * checks that it exists and that its key matches. Per-service actions then load the Service by sid
 * and check that it exists and that the vendor has access to it, while the aggregate actions use a
 * Service with no sid and pass the vendor key plus a permission flag. Results come back as a
 * Response, built either by AnalyzeView or from a Builder's prepared text. Each problem caught
 * along the way returns view.error with a numeric code.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.AnalyzeView;
import com.ibm.mmms.view.builders.Builder;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request handler whose actions all share one AnalyzeView and the modelFactory inherited from
 * DefaultController; identity() reports the name held in self.
 */
public class AnalyzeController extends DefaultController {

    /**
     * Name this controller reports through identity().
     */
    public final String self = "Analyze";
    private static final Log log = LogFactory.getLog(AnalyzeController.class);
    /**
     * Read once when the class loads, so the debug messages below follow the log level set at
     * startup; a level changed later at runtime is not picked up.
     */
    private static boolean isDebug = log.isDebugEnabled();
	
    /**
     * One view per controller instance, created with a reference back to this controller; every
     * error and success Response in this class is produced by it, except the builder-based and
     * export bodies assembled directly.
     */
    private AnalyzeView view = new AnalyzeView(this);
    
	/**
	 * Passes the request parameter table straight to the DefaultController constructor.
	 */
	public AnalyzeController(Hashtable<String,String> params) {
		super(params);
	}


    /* BEGIN AnalyzeController */
    
    public Response exportAction() {

    	// Exports service records as atom (the default), json or csv. The data is chosen by the
    	// first mode that applies, in this order: a combine grouping, an XML advanced limit, a
    	// limitBy range or match, or else a plain dump of rows.
    	String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String format = getParam("format");
		String combine = getParam("combine");
		String count   = getParam("count");
    	String advancedLimit = getParam("advancedLimitXML");
    	String sortBy = getParam("sortBy");
    	String sortOrder = getParam("sortOrder");
    	String limitTmp = getParam("limit");
    	// -1 means no explicit limit was given; a limit that is present but not an integer is
    	// ignored without an error and stays -1.
    	int limit = -1;
    	if(limitTmp != null) {
    		try { limit = Integer.parseInt(limitTmp); } catch (Exception e) {}
    	}

		// Here sid is checked before name and vpk, unlike the other actions, so a request missing
		// both sid and name gets 504 rather than 101.
		if(!Helper.validate(sid)) {
			return view.error(504); // missing sid 
		}
		
		if(!Helper.validate(name)) {
			return view.error(101); // missing name
		}
		
		if(!Helper.validate(vpk)) {
			return view.error(105); // missing vpk
		}

		// Any empty or absent format falls back to atom; unrecognised formats pass through and are
		// caught only at the end with 997.
		if(!Helper.validate(format)) {
			format = "atom";
		}
		
		Vendor v = modelFactory.getVendorModel(name);

		if(!v.exists()) {
			return view.error(106); // vendor doesn't exist
		}
		
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119); // vendor key doesnt match
		}
				
		Service s = modelFactory.getServiceModel(sid);
		
    	if(!s.exists()) {
    		return view.error(541); // service not found
    	}
    	
    	if(!s.vendorAccess(v)){
    		return view.error(568); // Vendor does not have access to service. Check service permissions.
    	}
    	
    	// The json and csv bodies are read back later from s.getPreparedView(), so the format is
    	// registered on the service here, before any data query runs; atom output is built by the
    	// view from elements and values instead.
    	if(!format.equals("atom")) { s.buildViewInProcess(format); }
    	
    	// Default export columns; the combine branch replaces them with its own two columns so the
    	// atom document matches the grouped data.
    	Vector<CDRElementObj> elements = s.getCDRElementsForExport();
    	Vector<String> values = null;
    	
    	// Combine mode groups rows by the combine metric and adds a second column that counts the
    	// rows or sums the count metric.
    	if(Helper.validate(combine)) {
    		Vector<CDRElementObj> es = new Vector<CDRElementObj>();
    		CDRElementObj e = null;
    		// An absent count, or one that names no element of the service, becomes "*", meaning a
    		// plain row count.
    		if(!Helper.validate(count)) {
    			count = "*";
    		} else {
    			e = s.getElement(count);
    			if(e == null) { 
    				count = "*";
    			}
    		}

    		// The grouping metric itself must exist; this check comes after count handling, so an
    		// unknown count never yields an error but an unknown combine does.
    		if(s.getElement(combine) == null) {
    			return view.error(0); // bad metric
    		}

    		// The grouping column is typed string for non-numeric fields and int otherwise, which
    		// decides how its values are presented.
    		if(s.isNonNumericField(combine)) {
    			es.add(new CDRElementObj(combine+":string"));
    		} else {
    			es.add(new CDRElementObj(combine+":int"));
    		}

    		// Example: combine=country, count=bytes gives columns "country:string" and
    		// "SUM(bytes):int" nicknamed "bytes"; with no count the second column is
    		// "COUNT(*):int" nicknamed "*".
    		if(!"*".equals(count)) {
    			e = new CDRElementObj("SUM("+count+"):int");
    		} else {
    			e = new CDRElementObj("COUNT("+count+"):int");
    		}
    		e.setNickname(count);
    		es.add(e);
    		
			try {values = s.getCombinedServiceData(es, combine); } catch (ActionException exc) { return view.error(996); } // db error

			// The combined columns replace the default element list so the atom document below
			// uses the same two columns as the values.
			elements = es;
    		
    	} else if(Helper.validate(advancedLimit)) {
    		// advancedLimitXML holds XML with one or more limit elements; a string that fails to
    		// load gives null and error 0.
    		Document xml = loadXml(advancedLimit);
    		
        	if(xml == null) {
        		return view.error(0);
        	}
        	
        	// getElementsByTagName finds limit elements at any depth of the document, not only
        	// direct children of the root.
        	NodeList nl = xml.getElementsByTagName("limit");
        	int length = nl.getLength();
        	
        	if(length < 1) {
        		return view.error(0);
        	}
        	
        	Node node = null;
        	String type = "";
        	String metric = "";
        	String start = "";
        	String end = "";
        	String regex = "";
        	Vector<AdvancedLimitObj> limits = new Vector<AdvancedLimitObj>();
        	
        	// Limits with an unknown type attribute, missing bounds, non-integer bounds or an
        	// empty or invalid match are skipped without an error, so limits can end up empty even
        	// though at least one limit element was present.
        	for(int i = 0; i < length; i++) {
        		node = nl.item(i);
        		type = getAttributeText(node, "type");
        		metric = getElementText(node, "metric");
        		
        		// Reset on each pass so a value from the previous limit element cannot leak into
        		// this one.
        		start = ""; end = ""; regex = "";
        		
        		// int limits carry a numeric range parsed into longs, for example start 10 and end
        		// 20 for values between those bounds.
        		if(type.equals("int")) {
        			start = getElementText(node, "start");
        			end = getElementText(node, "end");
        			
        			if(Helper.validate(start) && Helper.validate(end)) {
        				if(Helper.validateType(start, "int") && Helper.validateType(end, "int")) {
        					limits.add(new AdvancedLimitObj(
        							type, metric, Long.parseLong(start), Long.parseLong(end)));
        				}
        			}
        		} else if(type.equals("string") || type.equals("text")) {
        			// string and text limits carry a pattern taken from a match child element
        			// instead of start and end.
        			regex = getElementText(node, "match");
        			
        			if(Helper.validate(regex)) {
        				if(Helper.validateType(regex, "string")) {
        					limits.add(new AdvancedLimitObj(type, metric, regex));
        				}
        			}
        		}
        	}
        	
			// The filtered query returns the default export columns, so elements is left unchanged
			// for the atom document.
			try { values = s.getServiceDataByAdvancedLimit(elements, limits); } catch (ActionException e) { return view.error(996); } // db error

    	} else {
    		// limitBy mode restricts rows by one element, either by a start/end range for numeric
    		// and date types or by a match pattern for string and text types.
    		String limitby = getParam("limitBy");
    		if(Helper.validate(limitby)) {
    			// The limit line below caps atom requests: a limit of -1 or 800 becomes 500, while
    			// 200 stays 200; json and csv keep whatever limit was given, including -1.
    			if(isDebug) { log.debug("Limiting export result set by numeric value(s)");}

    			//For atom requests, cap the limit at 500
    			limit = format.equals("atom") && ((limit == -1) || (limit > 500)) ? 500 : limit;

    			/* Check sortBy */
    			if(Helper.validate(sortBy)){
    				// sortBy must name an element of the service; sortOrder is validated only when
    				// sortBy is given, so a sortOrder without sortBy reaches the query unchecked.
    				CDRElementObj t = s.getElement(sortBy);
    				if(t == null) {
    					/* Bad sortBy */
    					return view.error(0); // bad request
    				} else {
    					/* Check sort order string */
    					if(Helper.validate(sortOrder)){
    						// The comparison is case-sensitive, so "asc" or "desc" in lower case
    						// is rejected as a bad request.
    						if(!sortOrder.equals("ASC") && !sortOrder.equals("DESC")){
    							/* Bad sortOrder */
    							return view.error(0); // bad request    							
    						}
    					}
    				}
    			}
    			
				// int, decimal and date elements take the range path; start and end must both be
				// present and must each pass the type check for the element's own type.
				CDRElementObj e = s.getElement(limitby);
				if(e != null && (e.getType().equals("int") || e.getType().equals("decimal") || e.getType().equals("date"))) {
				
					String start = getParam("start");
					String end = getParam("end");
				
					if(!Helper.validate(start) || !Helper.validate(end)) {
						return view.error(401); // empty start and end
					}
				
					if(!Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType())) {
						return view.error(401); // wrong data submit
					}
				
					// Passes the range together with the capped limit and the sort settings; a
					// database failure becomes 996.
					try {values = s.getServiceDataByLimit(elements, limitby, start, end, limit, sortBy, sortOrder); } catch (ActionException exc) { return view.error(996); } // db error

				} else {
					/* Not a numeric metric: it must be a string/text element with a valid match */

					if(e != null) { if(!(e.getType().equals("string") || e.getType().equals("text"))) { e = null; } }
				
					// At this point e is null both for an unknown limitBy and for a known element
					// of any type other than string or text, so both cases answer 401.
					if(e == null)
						return view.error(401); // undefined metric
				
					// The match pattern must be present and must pass the type check for the
					// element's own type before it is used.
					String regex = getParam("match");
					if(!Helper.validate(regex) || !Helper.validateType(regex, e.getType())) {
						return view.error(401);
					}
				
					try { 
						// Same query as the range path, but with a single pattern in place of
						// start and end.
						values = s.getServiceDataByLimit(elements, limitby, regex, limit, sortBy, sortOrder); 
					} catch (ActionException exc) { 
						return view.error(996); 
					}
				}
    		} else {
    			// Plain dump with no filter: rows ordered by recordId ascending, at most 500 for
    			// atom and 5000 otherwise, and the timing is only logged at debug level.
    			long start = System.currentTimeMillis();
    		
				// The requested limit and sort parameters do not apply here; the row cap depends
				// only on the format.
				try {values = s.getServiceData(elements, format.equals("atom") ? 500 : 5000, "recordId" , "ASC", -1); } catch (ActionException exc) {return view.error(996); } // db error
    		
    			if(isDebug) { log.debug("Export process time to get from DB: "+(System.currentTimeMillis() - start) + " ms"); }
    		}
		}
    	
		// For json and csv the body comes from the service's prepared view, so values is used only
		// by the atom branch.
		Response r = new Response();
		Object doc = null;
		
		// The atom document is built by the view from the column list and the fetched values, and
		// the Response keeps its default type.
		if(format.equals("atom")) {
			doc = view.createAtomDocument(elements, values);
			r.setBody((String)doc);
		} else if(format.equals("json")) {
			// json is sent with type "text" rather than a JSON media type.
			doc = s.getPreparedView();
			r.setBody(doc.toString());
			r.setType("text");
		} else if(format.equals("csv")) {
			// csv is sent as text/csv with an attachment disposition so browsers download it as
			// export.csv.
			doc = s.getPreparedView();
			r.setType("text/csv");
			/*This will force the browser to present a download dialog*/
			r.setHeader("Content-Disposition", "attachment; filename=export.csv");
			r.setBody(doc.toString());
		}

		// A format other than atom, json or csv, such as xml, matches no branch, leaves doc null
		// and answers 997.
		if(doc == null) {
			return view.error(997);
		}
    	
    	return r;
    }

    /**
     * Counts the records of one service, optionally filtered by a where element equal to an is
     * value, and passes groupby through to countHits unchecked.
     */
    public Response counthitsAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");    	
    	String sid = getParam("sid");
    	String where = getParam("where");
    	String is = getParam("is");
    	String groupby = getParam("groupby");
    	
    	// name, vpk and sid are checked in that order, so the first missing one decides the error
    	// code.
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid 
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	
    	if(!s.vendorAccess(v)){
    		return view.error(568); // Vendor does not have access to service. Check service permissions.
    	}
    	
    	CDRElementObj whereElement = null;
    	
    	// A where filter needs an existing element and a non-empty is value; enumerated elements
    	// also restrict is to their allowed values.
    	if(Helper.validate(where)) {
    		whereElement = s.getElement(where);
    		if(whereElement == null) { return view.error(0); } // bad metric
    		
    		if(!Helper.validate(is)) { return view.error(0); } // bad request
    		
    		if(whereElement.isEnumerated()) {
    			if(!whereElement.validateEnum(is)) { return view.error(0); } // bad enum
    		} 
    		
    		// The filter value travels to the query inside the element object rather than as a
    		// separate argument.
    		whereElement.setValue(is);
    	}
    	
    	long hits = 0;
    	
    	// A database failure answers 996; otherwise the count, which may be zero, goes to the
    	// view.
    	try { hits = s.countHits(whereElement, groupby); } catch (ActionException e) { return view.error(996); } // db error
    	
    	return view.getHitsSuccess(hits);
    }


    /**
     * Counts hits across services rather than one sid; where, is and groupby are passed on raw
     * without element or enum checks.
     */
    public Response aggregatecounthitsAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");    	
    	String where = getParam("where");
    	String is = getParam("is");
    	String groupby = getParam("groupby");

    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}

		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) {
			return view.error(106); // vendor doesn't exist
		}
		
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119); // vendor key doesnt match
		}

		// A Service model with no sid; the services that are counted are chosen from the vendor
		// key and permission passed below.
		Service s = modelFactory.getServiceModel();
    	
    	long hits = 0;

    	// The permission flag is true only when getPermission() returns exactly 1; any other value
    	// passes false.
    	try { hits = s.aggregateCountHits(where, is,vpk,v.getPermission()==1, groupby); } catch (ActionException e) { return view.error(996); } // db error

    	return view.getHitsSuccess(hits);
    }
    
    
    /**
     * Returns the average of one int element of a service, optionally restricted by a where/is
     * filter checked the same way as in counthitsAction.
     */
    public Response aneAction() {
    	
    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String el = getParam("element");
    	String where = getParam("where");
    	String is = getParam("is");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}    	

    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid
    	}
    	
    	// The element parameter is checked before any model lookup, so a request missing it fails
    	// with 0 without touching the vendor or service.
    	if(!Helper.validate(el)) {
    		return view.error(0); // bad request
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	if(!s.vendorAccess(v)) { return view.error(568); } // Vendor does not have access to service. Check service permissions.
    	
    	CDRElementObj e = s.getElement(el);
    	
    	if(e == null) { return view.error(511); } // element does not exist
    	// Only int elements can be averaged; decimal and date elements are refused as bad
    	// requests.
    	if(!e.getType().equals("int")) { return view.error(0); } // bad request
    	
    	CDRElementObj whereElement = null;
    	
    	if(Helper.validate(where)) {
    		whereElement = s.getElement(where);
    		if(whereElement == null) { return view.error(0); } // bad metric
    		
    		if(!Helper.validate(is)) { return view.error(0); } // bad request
    		
    		if(whereElement.isEnumerated()) {
    			if(!whereElement.validateEnum(is)) { return view.error(0); } // bad enum
    		}
    		
    		whereElement.setValue(is);
    	}
    	
    	// The element's own name from the service is used both for the query and for labelling the
    	// result in the view.
    	double average = s.averageElement(e.getName(), whereElement);
    	
    	return view.getAverageSuccess(e.getName(), average);
    }


    /**
     * Returns a weighted list of IP values drawn from one text or string element of a service.
     */
    public Response weightediplistAction() {
    	
    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String ipel = getParam("ipMetric");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}    	

    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid
    	}
    	
    	if(!Helper.validate(ipel)) {
    		return view.error(0); // bad request
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	
    	if(!s.vendorAccess(v)){
    		return view.error(568); // Vendor does not have access to service. Check service permissions.
    	}
    	
    	CDRElementObj el = s.getElement(ipel);
    	
    	if(el == null) { return view.error(0); } // element does not exist
    	// Only text and string elements are accepted, since the metric holds IP values rather than
    	// numbers.
    	if(!(el.getType().equals("text") || el.getType().equals("string"))) { return view.error(0); } // bad metric
    	
    	Vector<IPBundleObj> list = null;
    	
    	try { list = s.getWeightedIps(ipel); } catch (ActionException e) { return view.error(996); } // db error
    	
    	// A null list is treated as a missing service table and answers 0 rather than an empty
    	// success.
    	if(list != null) {
    		return view.weightediplistSuccess(list);
    	} else {
    		return view.error(0); // service table doesnt exist
    	}
    }

    
    /**
     * Returns a weighted list of values for one element of a service; unlike the IP list, any
     * element type is accepted.
     */
    public Response weightedlistAction() {
    	
    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String metric = getParam("metric");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}    	

    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid
    	}
    	
    	if(!Helper.validate(metric)) {
    		return view.error(0); // bad request
    	}

		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	if(!s.vendorAccess(v)) { return view.error(568); } // Vendor does not have access to service. Check service permissions.
    	
    	CDRElementObj el = s.getElement(metric);
    	// The metric must exist in the service but its type is not checked.
    	if(el == null) { return view.error(0); } // element does not exist

    	
    	Vector<WeightedBundleObj> list = null;
    	
    	try { list = s.getWeightedList(metric); } catch (ActionException e) { return view.error(996); } // db error

    	// As in weightediplistAction, a null list answers error 0 rather than an empty success.
    	if(list != null) {
    		return view.weightedlistSuccess(list);
    	} else {
    		return view.error(0); // service table doesnt exist
    	}
    }
    
    
    /**
     * Returns hit counts per time slot over a datefield between start and end for one service, as
     * text prepared by the returned Builder.
     */
    public Response hitsAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String format = getParam("format");
    	String where = getParam("where");
    	String is = getParam("is");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid 
    	}
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	// format is defaulted here, but the body below always comes from the builder with type
    	// "text".
    	if(!Helper.validate(format)) {
    		format = "json";
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}
    	
    	// Timeslot is a length in milliseconds: absent or "daily" gives 86400000 (24 hours),
    	// "weekly" gives 604800000 (7 x 86400000), and any other value must parse as a long, for
    	// example "3600000" for one hour; a word like "hourly" answers 0.
    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	
    	if(!s.vendorAccess(v)){
    		return view.error(568); // Vendor does not have access to service. Check service permissions.
    	}
    	
    	// The datefield must exist in the service, but its type is not checked here.
    	CDRElementObj e = s.getElement(datefield);
    	if(e == null) { return view.error(0); } // element does not exist
    	
    	// The date checks run only after the vendor and service lookups, and they guard the
    	// Long.parseLong calls on start and end in the query below.
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad request
    	}
    	
    	Builder builder = null;
    	
    	// where and is are passed to the service without element or enum checks; an
    	// ActionException, whether from the database or a bad filter, answers 996.
    	try { builder = s.hitsPerTimeslot(datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException ex) { return view.error(996); } // db or bad request error
    	
    	// A null builder is taken to mean the service's data table is missing and answers 0.
    	if(builder == null) {
    		return view.error(0); // service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	// The body is the builder's prepared text, sent with type "text".
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }


    /**
     * Same per-slot hit counts as hitsAction, but over the vendor's services as a whole, so the
     * datefield cannot be checked against any one service.
     */
    public Response aggregatehitsAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String format = getParam("format");
    	String where = getParam("where");
    	String is = getParam("is");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(format)) {
    		format = "json";
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}

    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel();
    	
    	Builder builder = null;
    	
    	// Here the date checks come after vendor authentication and before the query, which parses
    	// start, end and timeslot as longs.
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad request
    	}
    	
    	// Passes the vendor key and the permission-equals-1 flag first, followed by the same
    	// arguments as the per-service call.
    	try { builder = s.aggregateHitsPerTimeslot(vpk,v.getPermission()==1,datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException e) { return view.error(996); } // db or bad request error
    	
    	if(builder == null) {
    		return view.error(0); // service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }


    /**
     * Counts distinct values of uniqueMetric per time slot for one service; both uniqueMetric and
     * datefield are required.
     */
    public Response uniquehitsAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String format = getParam("format");
    	String uniqueMetric = getParam("uniqueMetric");
    	String where = getParam("where");
    	String is = getParam("is");

    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid 
    	}
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(uniqueMetric)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(format)) {
    		format = "json";
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}
    	
    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel(sid);
    	
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	
    	if(!s.vendorAccess(v)){
    		return view.error(568); // Vendor does not have access to service. Check service permissions.
    	}
    	
    	// Both elements are looked up before either is checked, and a missing one answers 0
    	// whichever it is.
    	CDRElementObj e = s.getElement(datefield);
    	
    	CDRElementObj e2 = s.getElement(uniqueMetric);
    	
    	if(e == null) { return view.error(0); } // element does not exist
    	if(e2 == null) { return view.error(0); } // element does not exist
    	
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad request
    	}

    	Builder builder = null;
    	
    	// uniqueMetric comes before datefield in this call, the reverse of the request's own
    	// checks.
    	try { builder = s.uniqueHitsPerTimeslot(uniqueMetric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException ex) { return view.error(996); } // db or bad request error
    	
    	if(builder == null) {
    		return view.error(0); // service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }


    /**
     * Aggregate form of uniquehitsAction across the vendor's services; uniqueMetric and datefield
     * are only checked for presence, not against any service.
     */
    public Response aggregateuniquehitsAction() {
    	
    	String name = getParam("name");
		String vpk = getParam("vpk");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String format = getParam("format");
    	String uniqueMetric = getParam("uniqueMetric");
    	String where = getParam("where");
    	String is = getParam("is");

    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(uniqueMetric)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(format)) {
    		format = "json";
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}
    	
    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
				
    	Service s = modelFactory.getServiceModel();
    	
    	Builder builder = null;
    	
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad request
    	}
    	
    	// The permission flag is true only when getPermission() returns exactly 1.
    	try { builder = s.aggregateUniqueHitsPerTimeslot(vpk,v.getPermission()==1,uniqueMetric,datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException e) { return view.error(996); } // db or bad request error
    	
    	if(builder == null) {
    		return view.error(0); // service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }


    /**
     * Reports growth of distinct uniqueMetric values per time slot for one service.
     */
    public Response uniquegrowthAction() {

    	String name = getParam("name");
    	String vpk = getParam("vpk");
    	String sid = getParam("sid");
    	String metric = getParam("uniqueMetric");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String where = getParam("where");
    	String is = getParam("is");
    	
    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	}
    	
    	if(!Helper.validate(sid)) {
    		return view.error(504); // missing sid 
    	}
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(metric)) {
    		return view.error(0); // bad request
    	}
    	
    	// The counted metric and the date field must differ; for example, uniqueMetric=timestamp
    	// with datefield=timestamp is refused.
    	if(metric.equals(datefield)) {
    		return view.error(0); // bad combination of fields
    	}
    	
    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}

		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
		
		Service s = modelFactory.getServiceModel(sid);
		
    	if(!s.exists()) { return view.error(541); } // service doesnt exist
    	if(!s.vendorAccess(v)) { return view.error(568); } // Vendor does not have access to service. Check service permissions.
    	
    	// e is the counted metric and e2 the date field; both must exist before the dates are
    	// checked.
    	CDRElementObj e = s.getElement(metric);
    	CDRElementObj e2 = s.getElement(datefield);
    	
    	if(e == null) { return view.error(0); } // metric element does not exist
    	if(e2 == null) { return view.error(0); } // datefield element does not exist
    	
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad data submit, bad request
    	}
    	
    	Builder builder = null;
    	
    	// Any ActionException, from the database or from a rejected where/is filter, answers 996.
    	try { builder = s.uniqueGrowthPerTimeslot(metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException ex) { return view.error(996); } // db or bad request error
    	
    	if(builder == null) {
    		return view.error(0); // service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }

    /**
     * Aggregate form of uniquegrowthAction, with the same rule that uniqueMetric must differ from
     * datefield.
     */
    public Response aggregateuniquegrowthAction() {
    	String name = getParam("name");
    	String vpk = getParam("vpk");  
    	String metric = getParam("uniqueMetric");
    	String datefield = getParam("datefield");
    	String start = getParam("start");
    	String end = getParam("end");
    	String timeslot = getParam("timeslot");
    	String where = getParam("where");
    	String is = getParam("is");

    	if(!Helper.validate(name)) {
    		return view.error(101); // missing name
    	}
    	
    	if(!Helper.validate(vpk)) {
    		return view.error(105); // missing vpk
    	} 
    	
    	if(!Helper.validate(datefield)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(start) || !Helper.validate(end)) {
    		return view.error(0); // bad request
    	}
    	
    	if(!Helper.validate(metric)) {
    		return view.error(0); // bad request
    	}
    	
    	if(metric.equals(datefield)) {
    		return view.error(0); // bad combination of fields
    	}
    	
    	if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
    		if(timeslot.equals("weekly")) {
    			timeslot = "604800000";	
    		} else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return view.error(0); // bad request
				}
    		}
    	} else {
    		timeslot = "86400000"; // daily
    	}
    	
		Vendor v = modelFactory.getVendorModel(name);
		
		if(!v.exists()) { return view.error(106); } // vendor doesn't exist
		if(!v.authenticateVendorKey(vpk)) { return view.error(119); } // vendor key doesnt match
		
		Service s = modelFactory.getServiceModel();
		
    	Builder builder = null;
    	
    	if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
    		return view.error(0); // bad request
    	}
    	
    	// Passes the vendor key and permission flag ahead of the same metric, date field, range,
    	// slot and filter arguments.
    	try { builder = s.aggregateUniqueGrowthPerTimeslot(vpk,v.getPermission()==1,metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is); } catch (ActionException ex) { return view.error(996); } // db or bad request error
    	
    	// A null builder answers 0, the same code used for a bad request.
    	if(builder == null) {
    		return view.error(0); // error in builder, service table doesnt exist
    	}
    	
    	Response r = new Response();
    	
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }


    /**
     * Exports grouped data across the vendor's services; groupBy, where and is may be absent and
     * are passed on unchecked.
     */
    public Response aggregateexportAction() {

    	String name = getParam("name");
		String vpk = getParam("vpk");
		String format = getParam("format");
		String groupBy = getParam("groupBy"); 
    	String where = getParam("where");
    	String is = getParam("is");

		if(!Helper.validate(name)) {
			return view.error(101); // missing name
		}
		
		if(!Helper.validate(vpk)) {
			return view.error(105); // missing vpk
		}

		// format defaults to atom, but the body below always comes from the builder with type
		// "text".
		if(!Helper.validate(format)) {
			format = "atom";
		}
		
		Vendor v = modelFactory.getVendorModel(name);

		if(!v.exists()) {
			return view.error(106); // vendor doesn't exist
		}
		
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119); // vendor key doesnt match
		}
				
		Service s = modelFactory.getServiceModel();

    	Builder builder = null;
    	
    	// The vendor key and permission-equals-1 flag select the data; an ActionException answers
    	// 996.
    	try { builder = s.aggregateExportDataMH(vpk,v.getPermission()==1,groupBy,where,is); } catch (ActionException ex) { return view.error(996); } // db error
    	
    	if(builder == null) return view.error(0); // error in builder, service not found/table doesnt exist
    	
    	Response r = new Response();
    	r.setBody(builder.getPrepared());
    	r.setType("text");
    	
    	return r;
    }

    
    /* END AnalyzeController */


	@Override
	public String identity() {
		// Returns "Analyze", the value of self.
		return self;
	}
}
