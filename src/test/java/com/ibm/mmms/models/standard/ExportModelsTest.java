/*
 * Checks that the CSV, JSON and Atom export models, once stored with addToCache, are found again
 * by a new instance built with the same two arguments. It also checks that nothing is found while
 * Config.cache is false. A new instance sees what an earlier one stored, so each test uses its own
 * first argument.
 */
package com.ibm.mmms.models.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.objects.AtomData;
import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ExportModelsTest {
    @Test
    public void csvExportIsFoundAgainByNameAndService() {
        Std_Export_CSV csv = new Std_Export_CSV("daily", "7");
        assertFalse(csv.exists());
        csv.appendData("a,b\n");
        csv.appendData("1,2\n");
        csv.setLastRecordID(12);
        csv.addToCache();

        Std_Export_CSV again = new Std_Export_CSV("daily", "7");
        assertTrue(again.exists());
        assertEquals("a,b\n1,2\n", again.getTextString());
        assertEquals(12, again.getLastRecordID());
        // The same first argument with a different second one is not found.
        assertFalse(new Std_Export_CSV("daily", "8").exists());
    }

    @Test
    public void jsonListsAreMerged() {
        Std_Export_JSON json = new Std_Export_JSON("j", "7");
        json.setText("[\n{\"x\":\"1\"}\n]");
        assertTrue(json.appendData("[\n{\"a\":\"2\"},\n{\"a\":\"3\"}\n]"));
        // Appending an empty list returns false and, as the expected text below shows, leaves the
        // stored list unchanged.
        assertFalse(json.appendData("[\n\n]"));
        json.addToCache();
        assertEquals("[\n{\"x\":\"1\"},\n{\"a\":\"2\"},\n{\"a\":\"3\"}\n]", new Std_Export_JSON("j", "7").getTextString());
    }

    @Test
    public void atomValuesAccumulate() {
        Std_Export_Atom atom = new Std_Export_Atom("a", "7");
        for (String v : new String[] {"1", "2"}) {
            AtomData ad = new AtomData();
            ad.values = new Vector<String>(Arrays.asList(v));
            // The element type "n:int" reads back with the name n.
            ad.elements = new Vector<CDRElementObj>(Arrays.asList(new CDRElementObj("n:int")));
            atom.appendData(ad);
        }
        atom.addToCache();
        Std_Export_Atom again = new Std_Export_Atom("a", "7");
        assertEquals(Arrays.asList("1", "2"), again.getValues());
        assertEquals("n", again.getElements().get(0).getName());
    }

    @Test
    public void withTheCacheOffNothingIsFound() {
        Config.cache = false;
        try {
            Std_Export_CSV csv = new Std_Export_CSV("off", "7");
            csv.appendData("x\n");
            csv.addToCache();
            assertFalse(new Std_Export_CSV("off", "7").exists());
        } finally {
            // Config.cache is static, so it is restored even on failure to keep caching on for
            // later tests.
            Config.cache = true;
        }
    }
}
