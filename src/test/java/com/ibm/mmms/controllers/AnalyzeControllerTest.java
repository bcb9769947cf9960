/*
 * Runs the analysis actions end to end through TestData.call, which takes an action name and
 * alternating parameter names and values and returns the answer text. The expected numbers come
 * from fixed fixture data: six rows for service 1, with hits summing to 210. Most calls
 * authenticate as vendor acme with key k1 on service 1 through acme(), which appends further
 * pairs. Error answers are compared with TestData.error(code).
 */
package com.ibm.mmms.controllers;

import static com.ibm.mmms.TestData.call;
import static com.ibm.mmms.TestData.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.TestData;
import com.ibm.mmms.framework.models.objects.Response;

import org.junit.Test;

public class AnalyzeControllerTest {
    private static final String[] ACME = {"name", "acme", "vpk", "k1", "sid", "1"};

    private static String[] acme(String... more) {
        return TestData.join(ACME, more);
    }

    @Test
    public void exportsAtomByDefault() throws Exception {
        String atom = call("export", acme());
        // Splitting on "<entry>" gives one more piece than there are entries, hence the minus one.
        assertEquals(6, atom.split("<entry>").length - 1);
        // In Atom the comma stays as it is and the quotes become &quot;.
        assertTrue(atom.contains("<field name=\"note\">beta, &quot;b&quot;</field>"));
        assertTrue(atom.contains("<field name=\"price\"></field>"));
    }

    @Test
    public void exportsJsonAndCsv() throws Exception {
        String json = call("export", acme("format", "json"));
        // JSON writes every value, numbers included, as a string, with columns in the order hits,
        // day, ip, note, status, price.
        assertTrue(json.startsWith("[\n{\"hits\":\"10\",\"day\":\"1700000000000\",\"ip\":\"10.0.0.1\",\"note\":\"alpha\",\"status\":\"ok\",\"price\":\"1.5\"},\n"));
        assertTrue(json.endsWith("\"note\":\"\",\"status\":\"ok\",\"price\":\"6.5\"}\n]"));
        Response csv = TestData.response("export", acme("format", "csv"));
        assertEquals("text/csv", csv.getType());
        assertEquals("attachment; filename=export.csv", csv.getHeaders().get("Content-Disposition"));
        String[] lines = csv.getBody().split("\n");
        assertEquals("hits,day,ip,note,status,price", lines[0]);
        assertEquals("20,1700003600000,10.0.0.2,\"beta, \"\"b\"\"\",ok,2.5", lines[2]);
        // A header plus six data rows; split drops the empty string after the final line break.
        assertEquals(7, lines.length);
    }

    @Test
    public void exportsByRangeOrMatch() throws Exception {
        // Range bounds are inclusive: hits 20 to 40, sorted descending, give 40, 30, 20.
        assertEquals("hits\n40\n30\n20\n", csvColumn(call("export", acme("format", "csv", "limitBy", "hits", "start", "20", "end", "40", "sortBy", "hits", "sortOrder", "DESC"))));
        // The match is a regular expression on note and keeps the rows with hits 10 and 40, in
        // stored order.
        assertEquals("hits\n10\n40\n", csvColumn(call("export", acme("format", "csv", "limitBy", "note", "match", "^alpha"))));
        // The limit applies after filtering and sorting, so the two largest are kept.
        assertEquals("hits\n40\n30\n", csvColumn(call("export", acme("format", "csv", "limitBy", "hits", "start", "20", "end", "40", "sortBy", "hits", "sortOrder", "DESC", "limit", "2"))));
        assertEquals("hits\n10\n", csvColumn(call("export", acme("format", "csv", "limitBy", "note", "match", "^alpha", "limit", "1"))));
        // Decimal bounds select the rows with hits 20 and 30.
        assertEquals("hits\n20\n30\n", csvColumn(call("export", acme("format", "csv", "limitBy", "price", "start", "1.6", "end", "3.5"))));
        // A missing end, a non-numeric start or an unknown metric each give 401, while a bad sort
        // order gives 0.
        assertTrue(call("export", acme("limitBy", "hits", "start", "20")).contains(error(401)));
        assertTrue(call("export", acme("limitBy", "hits", "start", "a", "end", "2")).contains(error(401)));
        assertTrue(call("export", acme("limitBy", "nope", "match", "x")).contains(error(401)));
        assertTrue(call("export", acme("limitBy", "hits", "start", "1", "end", "2", "sortBy", "hits", "sortOrder", "UP")).contains(error(0)));
    }

    @Test
    public void exportsByAdvancedLimits() throws Exception {
        String xml = "<limits><limit type=\"int\"><metric>hits</metric><start>10</start><end>40</end></limit>"
            + "<limit type=\"string\"><metric>note</metric><match>^alpha</match></limit></limits>";
        // Both limits must hold: hits from 10 to 40 and a note starting with alpha, leaving 10 and
        // 40.
        assertEquals("hits\n10\n40\n", csvColumn(call("export", acme("format", "csv", "advancedLimitXML", xml))));
        assertTrue(call("export", acme("advancedLimitXML", "<limits>")).contains(error(0)));
        // An unknown metric inside the xml gives 996 rather than the 401 of the plain range form.
        assertTrue(call("export", acme("advancedLimitXML", xml.replace("<metric>hits", "<metric>nope"))).contains(error(996)));
    }

    @Test
    public void exportsCombined() throws Exception {
        // Without count, each status group shows its row count under the column "*".
        assertEquals("status,*\nfail,2\nok,4\n", call("export", acme("format", "csv", "combine", "status")));
        // With count hits, the hits are summed per group: fail 80 and ok 130, which add up to the
        // 210 total.
        assertEquals("[\n{\"status\":\"fail\",\"hits\":\"80\"},\n{\"status\":\"ok\",\"hits\":\"130\"}\n]", call("export", acme("format", "json", "combine", "status", "count", "hits")));
        assertTrue(call("export", acme("combine", "nope")).contains(error(0)));
        assertTrue(call("export", acme("format", "xml")).contains(error(997)));
    }

    private static String csvColumn(String csv) {
        // (?m) makes $ match at each line end, so everything from the first comma on each line is
        // cut, leaving the first column.
        return csv.replaceAll("(?m),.*$", "");
    }

    @Test
    public void countsHits() throws Exception {
        assertTrue(call("counthits", acme()).contains("<hits>6</hits>"));
        assertTrue(call("counthits", acme("where", "status", "is", "ok")).contains("<hits>4</hits>"));
        // Grouping by ip gives 4, not the plain 6.
        assertTrue(call("counthits", acme("groupby", "ip")).contains("<hits>4</hits>"));
        assertTrue(call("counthits", acme("where", "status", "is", "maybe")).contains(error(0)));
        assertTrue(call("counthits", acme("where", "status")).contains(error(0)));
        assertTrue(call("counthits", acme("groupby", "nope")).contains(error(996)));
        // Service 4 fails with a database error even for acme's valid key.
        assertTrue(call("counthits", "name", "acme", "vpk", "k1", "sid", "4").contains(error(996)));
    }

    @Test
    public void countsHitsOverTheVendorsServices() throws Exception {
        assertTrue(call("aggregatecounthits", "name", "acme", "vpk", "k1").contains("<hits>8</hits>"));
        assertTrue(call("aggregatecounthits", "name", "acme", "vpk", "k1", "groupby", "ip").contains("<hits>5</hits>"));
        assertTrue(call("aggregatecounthits", "name", "root", "vpk", "k2", "groupby", "ip").contains("<hits>6</hits>"));
        assertTrue(call("aggregatecounthits", "name", "acme", "vpk", "k1", "where", "status", "is", "fail").contains("<hits>2</hits>"));
    }

    @Test
    public void averagesAnElement() throws Exception {
        // 210 / 6 rows = 35.0; the two fail rows give 80 / 2 = 40.0.
        assertTrue(call("ane", acme("element", "hits")).contains(">35.0</average>"));
        assertTrue(call("ane", acme("element", "hits", "where", "status", "is", "fail")).contains(">40.0</average>"));
        assertTrue(call("ane", acme("element", "nope")).contains(error(511)));
        // An element that is not numeric is refused with 0, while an unknown element gives 511.
        assertTrue(call("ane", acme("element", "ip")).contains(error(0)));
    }

    @Test
    public void listsWeightedValues() throws Exception {
        String ips = call("weightediplist", acme("ipMetric", "ip"));
        // Weights are listed in descending order.
        assertTrue(ips.contains("<ips>\n<ip weight=\"3\">10.0.0.1</ip>\n<ip weight=\"1\">10.0.0.2</ip>\n"));
        assertTrue(call("weightediplist", acme("ipMetric", "hits")).contains(error(0)));
        assertTrue(call("weightedlist", acme("metric", "status")).contains("<item weight=\"4\">ok</item>\n<item weight=\"2\">fail</item>"));
        assertTrue(call("weightedlist", "name", "acme", "vpk", "k1", "sid", "4", "metric", "x").contains(error(0)));
    }

    @Test
    public void checksVendorAndServiceInOrder() throws Exception {
        // The checks run in a fixed order: missing sid, name or vpk, then an unknown vendor, a
        // wrong key, an unknown or non-numeric sid, and finally access to the service, each with
        // its own code.
        assertTrue(call("export", "name", "acme", "vpk", "k1").contains(error(504)));
        assertTrue(call("counthits", "vpk", "k1", "sid", "1").contains(error(101)));
        assertTrue(call("counthits", "name", "acme", "sid", "1").contains(error(105)));
        assertTrue(call("counthits", "name", "nobody", "vpk", "k1", "sid", "1").contains(error(106)));
        assertTrue(call("counthits", "name", "acme", "vpk", "k2", "sid", "1").contains(error(119)));
        assertTrue(call("counthits", "name", "acme", "vpk", "k1", "sid", "99").contains(error(541)));
        assertTrue(call("counthits", "name", "acme", "vpk", "k1", "sid", "x").contains(error(541)));
        assertTrue(call("counthits", "name", "other", "vpk", "k3", "sid", "1").contains(error(568)));
        // root with key k2 can read acme's service 1.
        assertTrue(call("counthits", "name", "root", "vpk", "k2", "sid", "1").contains("<hits>6</hits>"));
    }
}
