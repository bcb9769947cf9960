/*
 * Answers a service's reads by building SQL from element names that the service's own element list
 * admits, binding every value as a parameter, and running it through Database.query. The
 * constructor loads the service row and its elements; an instance built without a sid serves the
 * aggregate path, where services() builds one instance per qualifying service and their results
 * are summed or pooled. Export reads go through from(), order() and select(), which also feed the
 * builder made by buildViewInProcess; timeslot reads go through range() and slots(), which return
 * a new JSONBuilder.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.JSONBuilder;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service read from mmms_services, its elements from mmms_cdrelements and its records from
 * mmms_cdr_<sid>. Element names are checked against the service before they stand in SQL; values
 * go in as parameters.
 */
public class Std_ServiceImpl implements Service {
    private static final Log log = LogFactory.getLog(Std_ServiceImpl.class);

    /**
     * Modes of slots(): count every record, count distinct metric values per slot, or count each
     * metric value only in the slot where it first appears.
     */
    private static final int HITS = 0;
    private static final int UNIQUE = 1;
    private static final int GROWTH = 2;

    /**
     * null in an aggregate instance and when the service row is absent; otherwise the id as
     * mmms_services returned it.
     */
    private String sid;
    private int vendorId;
    private boolean exists = false;
    /**
     * In the order of their ids in mmms_cdrelements; its names are the only ones need() and has()
     * let into SQL text.
     */
    private Vector<CDRElementObj> elements = new Vector<CDRElementObj>();
    /**
     * Null until buildViewInProcess; select() fills it when set, while the timeslot methods make
     * their own builder.
     */
    private Builder builder;

    /**
     * No single service: for the aggregate methods.
     */
    public Std_ServiceImpl() {
    }

    public Std_ServiceImpl(String sid) {
        try {
            // A non-numeric sid fails in parseInt and an unknown one returns no row; either way
            // exists stays false and elements stay empty.
            Vector<String[]> rows = Database.query(new SQL("SELECT id, vendorId FROM mmms_services WHERE id = ?", new IntParamSQL(Integer.parseInt(sid))), 1);
            if (rows.isEmpty()) {
                return;
            }
            // The stored id replaces the request's text, so table() names the table from the
            // database's form of it.
            this.sid = rows.get(0)[0];
            vendorId = Integer.parseInt(rows.get(0)[1]);
            for (String[] e : Database.query(new SQL("SELECT name, type, enumvalues FROM mmms_cdrelements WHERE serviceId = ? ORDER BY id", new IntParamSQL(Integer.parseInt(this.sid))), 0)) {
                elements.add(new CDRElementObj(e[0] + ":" + e[1], e[2]));
            }
            // Set last, so an error while reading the elements leaves the service as not existing.
            exists = true;
        } catch (NumberFormatException e) {
            log.debug("Not a service id: " + sid);
        } catch (Exception e) {
            log.error("Could not read service " + sid, e);
        }
    }

    public boolean exists() {
        return exists;
    }

    public boolean vendorAccess(Vendor v) {
        // Permission 1 opens every service; any other vendor must own it. An aggregate instance
        // keeps vendorId 0.
        return v.getPermission() == 1 || v.getId() == vendorId;
    }

    public void buildViewInProcess(String format) {
        builder = Builder.forFormat(format);
    }

    public String getPreparedView() {
        return builder == null ? null : builder.getPrepared();
    }

    public Vector<CDRElementObj> getCDRElementsForExport() {
        return elements;
    }

    public CDRElementObj getElement(String name) {
        for (CDRElementObj e : elements) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    public boolean isNonNumericField(String name) {
        CDRElementObj e = getElement(name);
        return e != null && (e.getType().equals("string") || e.getType().equals("text"));
    }

    private String table() {
        return Database.buildServiceTableName(sid);
    }

    private CDRElementObj need(String name) throws ActionException {
        CDRElementObj e = getElement(name);
        // Only a name the service defines gets through, and callers write the element's own name
        // into SQL rather than the request's text.
        if (e == null) {
            throw new ActionException("Service " + sid + " has no element " + name);
        }
        return e;
    }

    /**
     * Whether the service has each of the names given (null or blank ones aside).
     */
    private boolean has(String... names) {
        for (String name : names) {
            // services() uses this to skip services that lack a name the request gives, instead of
            // failing on them.
            if (Helper.validate(name) && getElement(name) == null) {
                return false;
            }
        }
        return true;
    }

    private boolean tableExists() throws ActionException {
        try {
            // Any database failure, including one reaching TLC, becomes an ActionException.
            return Database.tableExists(table());
        } catch (Exception e) {
            throw new ActionException("Database error", e);
        }
    }

    private static Vector<String[]> query(SQL sql, int max) throws ActionException {
        try {
            return Database.query(sql, max);
        } catch (Exception e) {
            // Only the SQL text is logged; the values are bound as parameters and are not part of
            // it.
            log.error("Query failed: " + sql.text(), e);
            throw new ActionException("Database error", e);
        }
    }

    /**
     * The element named where, holding is; null when where is not given.
     */
    private CDRElementObj whereElement(String where, String is) throws ActionException {
        if (!Helper.validate(where)) {
            return null;
        }
        if (!Helper.validate(is)) {
            throw new ActionException("where without is");
        }
        CDRElementObj e = need(where);
        // Sets the value on the service's own element object, which from() then binds as a
        // parameter.
        e.setValue(is);
        return e;
    }

    /**
     * " FROM <record table>" with the conditions ANDed, and "element = its value" for a where
     * element when given.
     */
    private String from(List<String> conditions, List<Param> params, CDRElementObj where) throws ActionException {
        if (where != null) {
            // need() checks where against this service too, since countHits and averageElement
            // receive the element from their callers.
            conditions.add(need(where.getName()).getName() + " = ?");
            try {
                params.add(Database.param(where.getType(), where.getValue()));
            } catch (NumberFormatException e) {
                // Raised when Database.param cannot parse the value for the element's type: an int
                // element with is "abc" gives "Not a int: abc".
                throw new ActionException("Not a " + where.getType() + ": " + where.getValue());
            }
        }
        // With no conditions the WHERE clause is left out; several are joined with AND, and params
        // stays in the order the ?s were added.
        return " FROM " + table() + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
    }

    private static void after(int lastRecordId, List<String> conditions, List<Param> params) {
        // -1 reads from the first record; any other value keeps only records with a higher
        // recordId.
        if (lastRecordId != -1) {
            conditions.add("recordId > ?");
            params.add(new IntParamSQL(lastRecordId));
        }
    }

    private String order(String sortBy, String sortOrder) throws ActionException {
        // A sortBy failing Helper.validate, or recordId itself, sorts by record id, which is not
        // an element; any other name must be one. Only the exact string DESC sorts descending;
        // null, desc or anything else sorts ascending.
        String by = !Helper.validate(sortBy) || sortBy.equals("recordId") ? "recordId" : need(sortBy).getName();
        return " ORDER BY " + by + ("DESC".equals(sortOrder) ? " DESC" : " ASC");
    }

    private static Pattern pattern(String regex) throws ActionException {
        try {
            // A malformed expression becomes an ActionException instead of a
            // PatternSyntaxException leaving the action.
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new ActionException("Bad regular expression: " + regex);
        }
    }

    /**
     * Selects the columns es of the rows that tail (from FROM on) keeps, and of those the rows whose columns the
     * patterns of matches find a match in; at most max rows when max is above 0. Fills the builder
     * and returns the values, "" for NULL; null when the record table does not exist.
     */
    private Vector<String> select(Vector<CDRElementObj> es, String tail, List<Param> params, int max, List<SimpleEntry<String, Pattern>> matches) throws ActionException {
        if (!tableExists()) {
            return null;
        }
        // The selected columns are the elements of es followed by one per match, so row[i] below
        // labels.length is output and row[labels.length + m] is the column that match m tests.
        List<String> columns = new ArrayList<String>();
        String[] labels = new String[es.size()];
        for (int i = 0; i < labels.length; i++) {
            columns.add(es.get(i).getName());
            labels[i] = es.get(i).getLabel();
        }
        for (SimpleEntry<String, Pattern> m : matches) {
            columns.add(m.getKey());
        }
        if (builder != null) {
            builder.setLabels(labels);
        }
        Vector<String> values = new Vector<String>();
        int kept = 0;
        rows:
        for (String[] row : query(new SQL("SELECT " + String.join(", ", columns) + tail, params.toArray(new Param[0])), matches.isEmpty() ? max : 0)) {
            for (int m = 0; m < matches.size(); m++) {
                String v = row[labels.length + m];
                // A NULL column or one without a match drops the row; find() accepts a match
                // anywhere in the value, so "ab" matches "cabin".
                if (v == null || !matches.get(m).getValue().matcher(v).find()) {
                    continue rows;
                }
            }
            // Counts only rows that passed the matches: with max 2 the first two are kept and the
            // third ends the loop.
            if (max > 0 && kept++ == max) {
                break;
            }
            String[] out = new String[labels.length];
            for (int i = 0; i < out.length; i++) {
                // NULL becomes "", so every row adds exactly labels.length values.
                out[i] = row[i] == null ? "" : row[i];
                values.add(out[i]);
            }
            if (builder != null) {
                builder.addRow(out);
            }
        }
        return values;
    }

    public Vector<String> getServiceData(Vector<CDRElementObj> es, int max, String sortBy, String sortOrder, int lastRecordId) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        // The recordId condition must be in the list before from() joins the conditions into the
        // clause.
        after(lastRecordId, conditions, params);
        return select(es, from(conditions, params, null) + order(sortBy, sortOrder), params, max, new ArrayList<SimpleEntry<String, Pattern>>());
    }

    public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> es, String limitBy, String start, String end, int max, String sortBy, String sortOrder) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        CDRElementObj e = need(limitBy);
        // Both bounds are inclusive: an int limitBy with start 5 and end 10 keeps 5 through 10. An
        // empty bound binds NULL, which no SQL comparison satisfies, so no row comes back.
        conditions.add(e.getName() + " >= ?");
        conditions.add(e.getName() + " <= ?");
        params.add(Database.param(e.getType(), start));
        params.add(Database.param(e.getType(), end));
        return select(es, from(conditions, params, null) + order(sortBy, sortOrder), params, max, new ArrayList<SimpleEntry<String, Pattern>>());
    }

    public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> es, String limitBy, String match, int max, String sortBy, String sortOrder) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        List<SimpleEntry<String, Pattern>> matches = new ArrayList<SimpleEntry<String, Pattern>>();
        // select() applies the expression in Java rather than SQL, so max counts only rows that
        // match.
        matches.add(new SimpleEntry<String, Pattern>(need(limitBy).getName(), pattern(match)));
        return select(es, from(conditions, params, null) + order(sortBy, sortOrder), params, max, matches);
    }

    public Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElementObj> es, Vector<AdvancedLimitObj> limits) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        List<SimpleEntry<String, Pattern>> matches = new ArrayList<SimpleEntry<String, Pattern>>();
        for (AdvancedLimitObj limit : limits) {
            String column = need(limit.getMetric()).getName();
            // Only type int becomes an inclusive SQL range; any other type becomes a regular
            // expression test in select().
            if (limit.getType().equals("int")) {
                conditions.add(column + " >= ?");
                conditions.add(column + " <= ?");
                params.add(new LongParamSQL(limit.getStart()));
                params.add(new LongParamSQL(limit.getEnd()));
            } else {
                matches.add(new SimpleEntry<String, Pattern>(column, pattern(limit.getMatch())));
            }
        }
        // Every matching row is returned, in record order, since max 0 sets no cap.
        return select(es, from(conditions, params, null) + " ORDER BY recordId", params, 0, matches);
    }

    /**
     * Selects the names of es as written, grouped by combine and ordered by it.
     */
    public Vector<String> getCombinedServiceData(Vector<CDRElementObj> es, String combine) throws ActionException {
        // need() rejects a combine that is not an element before the name is written into GROUP BY
        // and ORDER BY.
        String column = need(combine).getName();
        List<Param> params = new ArrayList<Param>();
        return select(es, from(new ArrayList<String>(), params, null) + " GROUP BY " + column + " ORDER BY " + column, params, 0, new ArrayList<SimpleEntry<String, Pattern>>());
    }

    public long countHits(CDRElementObj where, String groupby) throws ActionException {
        // A new set, so only this service's distinct values are counted.
        return count(where, groupby, new HashSet<String>());
    }

    /**
     * The records matching where; with groupby, adds their distinct groupby values to distinct and
     * returns how many it holds.
     */
    private long count(CDRElementObj where, String groupby, Set<String> distinct) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        String from = from(conditions, params, where);
        Param[] p = params.toArray(new Param[0]);
        if (!Helper.validate(groupby)) {
            // COUNT(*) always yields one row, so get(0) holds the number of records matching
            // where.
            return Long.parseLong(query(new SQL("SELECT COUNT(*)" + from, p), 0).get(0)[0]);
        }
        for (String[] row : query(new SQL("SELECT DISTINCT " + need(groupby).getName() + from, p), 0)) {
            if (row[0] != null) {
                distinct.add(row[0]);
            }
        }
        return distinct.size();
    }

    public long aggregateCountHits(String where, String is, String vpk, boolean all, String groupby) throws ActionException {
        Set<String> distinct = new HashSet<String>();
        long hits = 0;
        for (Std_ServiceImpl s : services(vpk, all, where, is, groupby)) {
            // One set serves every service and count() returns its whole size, so a value counts
            // once overall: values {x, y} in one service and {y, z} in another give 3. Without
            // groupby the per-service counts are summed.
            hits += s.count(s.whereElement(where, is), groupby, distinct);
        }
        return Helper.validate(groupby) ? distinct.size() : hits;
    }

    /**
     * The average of the element over the records matching where; 0 when none match or the read
     * fails.
     */
    public double averageElement(String name, CDRElementObj where) {
        try {
            List<String> conditions = new ArrayList<String>();
            List<Param> params = new ArrayList<Param>();
            // from() runs inside the text argument, which Java evaluates before params.toArray, so
            // the array holds the where value. The CAST makes the average a double.
            String avg = query(new SQL("SELECT AVG(CAST(" + need(name).getName() + " AS DOUBLE))" + from(conditions, params, where), params.toArray(new Param[0])), 0).get(0)[0];
            // AVG over no rows is NULL, which becomes 0; an unknown name or a failed read also
            // gives 0 through the catch.
            return avg == null ? 0 : Double.parseDouble(avg);
        } catch (ActionException e) {
            return 0;
        }
    }

    public Vector<IPBundleObj> getWeightedIps(String element) throws ActionException {
        Vector<WeightedBundleObj> list = getWeightedList(element);
        if (list == null) {
            return null;
        }
        Vector<IPBundleObj> ips = new Vector<IPBundleObj>();
        for (WeightedBundleObj b : list) {
            ips.add(new IPBundleObj(b.getValue(), b.getWeight()));
        }
        return ips;
    }

    /**
     * Each distinct value of the metric with its number of records, most first; null when the
     * record table does not exist.
     */
    public Vector<WeightedBundleObj> getWeightedList(String metric) throws ActionException {
        // The name is checked before the table, so an unknown metric throws even for a service
        // without a record table.
        String column = need(metric).getName();
        if (!tableExists()) {
            return null;
        }
        Vector<WeightedBundleObj> list = new Vector<WeightedBundleObj>();
        // ORDER BY 2 DESC, 1 puts the largest count first and breaks ties by value; NULL values
        // form one group shown as "".
        for (String[] row : query(new SQL("SELECT " + column + ", COUNT(*) FROM " + table() + " GROUP BY " + column + " ORDER BY 2 DESC, 1"), 0)) {
            list.add(new WeightedBundleObj(row[0] == null ? "" : row[0], Long.parseLong(row[1])));
        }
        return list;
    }

    /**
     * The services of the vendor whose key is vpk, or every service when all, that have a record
     * table and each element named.
     */
    private static Vector<Std_ServiceImpl> services(String vpk, boolean all, String where, String is, String... names) throws ActionException {
        // Checked before any service is read, so the error comes even when no service qualifies.
        if (Helper.validate(where) && !Helper.validate(is)) {
            throw new ActionException("where without is");
        }
        SQL sql = all ? new SQL("SELECT id FROM mmms_services ORDER BY id")
            : new SQL("SELECT s.id FROM mmms_services s, mmms_venders v WHERE s.vendorId = v.id AND v.vkey = ? ORDER BY s.id", new VarcharParamSQL(vpk));
        Vector<Std_ServiceImpl> list = new Vector<Std_ServiceImpl>();
        for (String[] row : query(sql, 0)) {
            // Each candidate is built from its id, which loads its elements; a service missing the
            // where element or any name is skipped rather than reported.
            Std_ServiceImpl s = new Std_ServiceImpl(row[0]);
            if (s.exists && s.has(where) && s.has(names) && s.tableExists()) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * (date, metric) of the records with start <= date < end that match where; null when the
     * record table does not exist.
     */
    private Vector<String[]> range(String metric, String datefield, long start, long end, String where, String is) throws ActionException {
        List<String> conditions = new ArrayList<String>();
        List<Param> params = new ArrayList<Param>();
        String date = need(datefield).getName();
        conditions.add(date + " >= ?");
        // end is exclusive, which keeps every date inside the slots that slots() sizes from start
        // and end.
        conditions.add(date + " < ?");
        params.add(new LongParamSQL(start));
        params.add(new LongParamSQL(end));
        String from = from(conditions, params, whereElement(where, is));
        String m = need(metric).getName();
        // The names are checked first, so bad names fail even when the table is missing.
        if (!tableExists()) {
            return null;
        }
        // Column 0 is the date and column 1 the metric; for hits the metric is the date field
        // itself.
        return query(new SQL("SELECT " + date + ", " + m + from, params.toArray(new Param[0])), 0);
    }

    /**
     * A row per timeslot from start: its start and its count of records (HITS), of distinct
     * metric values (UNIQUE) or of distinct metric values first seen in it (GROWTH).
     */
    private static Builder slots(Vector<String[]> rows, long start, long end, long timeslot, int mode) throws ActionException {
        if (rows == null) {
            return null;
        }
        // A timeslot of 0 would divide by zero and a negative one would give negative slots.
        if (timeslot <= 0) {
            throw new ActionException("timeslot must be above 0");
        }
        // (end - start) / timeslot rounded up: start 0, end 10, timeslot 3 gives 4 slots starting
        // at 0, 3, 6 and 9, the last one short; end not above start gives none.
        long[] counts = new long[end > start ? (int) ((end - start - 1) / timeslot + 1) : 0];
        Set<String> seen = new HashSet<String>();
        Map<String, Integer> first = new HashMap<String, Integer>();
        for (String[] row : rows) {
            // A date of 9 with start 0 and timeslot 3 lands in slot 3; range() keeps dates in
            // [start, end), so the index stays inside the array.
            int slot = (int) ((Long.parseLong(row[0]) - start) / timeslot);
            if (mode == HITS) {
                counts[slot]++;
            } else if (row[1] != null && mode == UNIQUE) {
                // A slot and value pair counts once, so a value seen twice in one slot adds 1
                // there, and 1 more in each other slot it appears in.
                if (seen.add(slot + "\n" + row[1])) {
                    counts[slot]++;
                }
            } else if (row[1] != null) {
                // GROWTH keeps the earliest slot of each value and counts it after the loop, so a
                // value in slots 1 and 4 adds 1 to slot 1 only.
                first.merge(row[1], slot, Math::min);
            }
        }
        // first is filled only in GROWTH mode, so this loop adds nothing for the other modes.
        for (int slot : first.values()) {
            counts[slot]++;
        }
        Builder b = new JSONBuilder();
        b.setLabels("timeslot", "count");
        for (int i = 0; i < counts.length; i++) {
            // Every slot gets a row labelled by its start, empty ones with count 0.
            b.addRow(String.valueOf(start + i * timeslot), String.valueOf(counts[i]));
        }
        return b;
    }

    private static Builder aggregateSlots(String vpk, boolean all, String metric, String datefield, long start, long end, long timeslot, String where, String is, int mode) throws ActionException {
        Vector<String[]> rows = new Vector<String[]>();
        // Rows of all qualifying services are pooled before counting, so UNIQUE and GROWTH find
        // each value once across services.
        for (Std_ServiceImpl s : services(vpk, all, where, is, metric, datefield)) {
            rows.addAll(s.range(metric, datefield, start, end, where, is));
        }
        return slots(rows, start, end, timeslot, mode);
    }

    public Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        // The date field serves as the metric too; HITS does not read it.
        return slots(range(datefield, datefield, start, end, where, is), start, end, timeslot, HITS);
    }

    public Builder aggregateHitsPerTimeslot(String vpk, boolean all, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        return aggregateSlots(vpk, all, datefield, datefield, start, end, timeslot, where, is, HITS);
    }

    public Builder uniqueHitsPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        return slots(range(metric, datefield, start, end, where, is), start, end, timeslot, UNIQUE);
    }

    public Builder aggregateUniqueHitsPerTimeslot(String vpk, boolean all, String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        return aggregateSlots(vpk, all, metric, datefield, start, end, timeslot, where, is, UNIQUE);
    }

    public Builder uniqueGrowthPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        return slots(range(metric, datefield, start, end, where, is), start, end, timeslot, GROWTH);
    }

    public Builder aggregateUniqueGrowthPerTimeslot(String vpk, boolean all, String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException {
        return aggregateSlots(vpk, all, metric, datefield, start, end, timeslot, where, is, GROWTH);
    }

    /**
     * A row per service, and per groupBy value when given: sid, the groupBy value, count.
     */
    public Builder aggregateExportDataMH(String vpk, boolean all, String groupBy, String where, String is) throws ActionException {
        boolean grouped = Helper.validate(groupBy);
        Builder b = new JSONBuilder();
        // groupBy is used as a label here and is written into SQL only for services that
        // services() kept because they define it.
        b.setLabels(grouped ? new String[] {"sid", groupBy, "count"} : new String[] {"sid", "count"});
        for (Std_ServiceImpl s : services(vpk, all, where, is, groupBy)) {
            List<String> conditions = new ArrayList<String>();
            List<Param> params = new ArrayList<Param>();
            String from = s.from(conditions, params, s.whereElement(where, is));
            Param[] p = params.toArray(new Param[0]);
            if (grouped) {
                // NULL forms its own group, shown with the value "".
                for (String[] row : query(new SQL("SELECT " + groupBy + ", COUNT(*)" + from + " GROUP BY " + groupBy + " ORDER BY " + groupBy, p), 0)) {
                    b.addRow(s.sid, row[0] == null ? "" : row[0], row[1]);
                }
            } else {
                // One total per service, taken from the single COUNT(*) row.
                b.addRow(s.sid, query(new SQL("SELECT COUNT(*)" + from, p), 0).get(0)[0]);
            }
        }
        return b;
    }
}
