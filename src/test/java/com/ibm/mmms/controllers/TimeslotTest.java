/*
 * Checks the per-day counts that the hit, unique-hit, unique-growth and export actions answer for
 * the fixture data. It calls them through TestData.call with parameters from ask, and counts
 * reduces each JSON answer to a string such as "2 2 1", one number per slot.
 */
package com.ibm.mmms.controllers;

import static com.ibm.mmms.TestData.D;
import static com.ibm.mmms.TestData.DAY;
import static com.ibm.mmms.TestData.call;
import static com.ibm.mmms.TestData.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.TestData;

import org.junit.Test;

public class TimeslotTest {
    /**
     * The counts of the json answer, slot after slot, checking that the slots start at start and
     * follow each other by a day.
     */
    private static String counts(String json) {
        // Splitting on comma and newline leaves the list brackets on the first and last rows, so
        // the checks below use contains and a dotall regex.
        String[] rows = json.split(",\n");
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // Slot i must start at D + i*DAY, so the third row starts at D + 2*DAY.
            assertTrue(json, rows[i].contains("{\"timeslot\":\"" + (D + i * DAY) + "\",\"count\":\""));
            counts.append(i > 0 ? " " : "").append(rows[i].replaceAll("(?s).*\"count\":\"(\\d+)\".*", "$1"));
        }
        return counts.toString();
    }

    private static String[] ask(String vendor, String key, String... more) {
        // The range D to D + 3*DAY in daily slots gives the three slots that each expected string
        // lists.
        String[] base = {"name", vendor, "vpk", key, "sid", "1", "datefield", "day", "start", String.valueOf(D), "end", String.valueOf(D + 3 * DAY)};
        return TestData.join(base, more);
    }

    /**
     * A status ok filter lowers 2 2 1 to 2 1 0, so one hit in each of the two later slots has
     * another status.
     */
    @Test
    public void countsHitsPerSlotWithStartInAndEndOut() throws Exception {
        assertEquals("2 2 1", counts(call("hits", ask("acme", "k1"))));
        assertEquals("2 1 0", counts(call("hits", ask("acme", "k1", "where", "status", "is", "ok"))));
        assertEquals("2 4 1", counts(call("aggregatehits", ask("acme", "k1"))));
        assertEquals("3 4 1", counts(call("aggregatehits", ask("root", "k2"))));
    }

    @Test
    public void countsDistinctValuesPerSlot() throws Exception {
        assertEquals("2 2 1", counts(call("uniquehits", ask("acme", "k1", "uniqueMetric", "ip"))));
        assertEquals("2 3 1", counts(call("aggregateuniquehits", ask("acme", "k1", "uniqueMetric", "ip"))));
        assertEquals("1 2 1", counts(call("uniquehits", ask("acme", "k1", "uniqueMetric", "status"))));
    }

    @Test
    public void countsValuesInTheSlotTheyAreFirstSeenIn() throws Exception {
        // Against uniquehits on ip (2 2 1), growth gives 2 1 0, because an ip already seen in an
        // earlier slot is not counted again.
        assertEquals("2 1 0", counts(call("uniquegrowth", ask("acme", "k1", "uniqueMetric", "ip"))));
        assertEquals("2 2 0", counts(call("aggregateuniquegrowth", ask("acme", "k1", "uniqueMetric", "ip"))));
        assertEquals("3 2 0", counts(call("aggregateuniquegrowth", ask("root", "k2", "uniqueMetric", "ip"))));
        assertEquals("0 1 0", counts(call("uniquegrowth", ask("acme", "k1", "uniqueMetric", "ip", "where", "status", "is", "fail"))));
    }

    @Test
    public void exportsHitCountsPerService() throws Exception {
        // No date range is sent here, and grouping by ip gives one row per service and ip, listed
        // by service and then by ip.
        assertEquals("[\n{\"sid\":\"1\",\"ip\":\"10.0.0.1\",\"count\":\"3\"},\n{\"sid\":\"1\",\"ip\":\"10.0.0.2\",\"count\":\"1\"},\n"
            + "{\"sid\":\"1\",\"ip\":\"10.0.0.3\",\"count\":\"1\"},\n{\"sid\":\"1\",\"ip\":\"10.0.0.4\",\"count\":\"1\"},\n"
            + "{\"sid\":\"2\",\"ip\":\"10.0.0.1\",\"count\":\"1\"},\n{\"sid\":\"2\",\"ip\":\"10.0.0.9\",\"count\":\"1\"}\n]",
            call("aggregateexport", "name", "acme", "vpk", "k1", "groupBy", "ip"));
        assertEquals("[\n{\"sid\":\"1\",\"count\":\"2\"}\n]", call("aggregateexport", "name", "acme", "vpk", "k1", "where", "status", "is", "fail"));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        // Only the error code is checked: a bad timeslot word or start gives error(0), while a bad
        // where or a zero timeslot gives error(996).
        assertTrue(call("hits", ask("acme", "k1", "timeslot", "hourly")).contains(error(0)));
        assertTrue(call("hits", ask("acme", "k1", "where", "nope", "is", "x")).contains(error(996)));
        assertTrue(call("aggregatehits", ask("acme", "k1", "where", "status")).contains(error(996)));
        assertTrue(call("uniquegrowth", ask("acme", "k1", "uniqueMetric", "ip", "start", "soon")).contains(error(0)));
        assertTrue(call("hits", ask("acme", "k1", "timeslot", "0")).contains(error(996)));
        assertTrue(call("hits", ask("acme", "k1", "sid", "4", "datefield", "x")).contains(error(0)));
    }
}
