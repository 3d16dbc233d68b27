/*
 * Feeds hand-built server JSON to JsonUtil and checks the Configuration and PrinterStatus objects
 * it returns.
 */
package eu.seldevex.photoprints.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.PrinterStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /**
     * Builds one configs entry with version and HW fields, the given queue fields, and a finishes
     * array for each of the printers DS40 and DS80.
     */
    private static String config(String version, String queues, String finishesOne, String finishesTwo) {
        return "{\"configs\":[{\"Version\":\"" + version + "\",\"HW\":\"1\"" + queues
                + ",\"DS40\":{\"finishes\":" + finishesOne + "},\"DS80\":{\"finishes\":" + finishesTwo + "}}]}";
    }

    /**
     * Each queue value is PP-<printer>-<size>; the sizes go to printer one or two by the printer
     * in the value.
     */
    private static final String QUEUES = ",\"queue1\":\"PP-DS40-4x6\",\"queue2\":\"PP-DS40-5x7\",\"queue3\":\"PP-DS80-8x10\"";

    @Test
    public void systemConfigurationReadsBothPrintersWithSizesAndFinishes() throws Exception {
        // Version "2.1 rev", suffix and all, counts as sufficient.
        Configuration c = JsonUtil.parseSystemConfiguration(config("2.1 rev", QUEUES, "[\"glossy\",\"luster\"]", "[\"matte\"]"));

        assertEquals("DS40", c.getPrinterNameOne());
        assertEquals("DS80", c.getPrinterNameTwo());
        assertEquals(Arrays.asList("4x6", "5x7"), c.getListPrintSizes());
        assertEquals(Arrays.asList("8x10"), c.getListPrintSizesTwo());
        assertEquals(Arrays.asList("glossy", "luster"), c.getListFinishTypes());
        assertEquals(Arrays.asList("matte"), c.getListFinishTypesTwo());
        assertTrue(c.isVersionSufficient());
    }

    @Test
    public void systemConfigurationFallsBackOrFailsOnMissingParts() throws Exception {
        Configuration empty = JsonUtil.parseSystemConfiguration(config("2.0", QUEUES, "[]", "[]"));
        // With empty finishes arrays, both printers fall back to matte then glossy.
        assertEquals(Arrays.asList("matte", "glossy"), empty.getListFinishTypes());
        assertEquals(Arrays.asList("matte", "glossy"), empty.getListFinishTypesTwo());

        // A configuration with no queue1 parses to null.
        assertNull(JsonUtil.parseSystemConfiguration(config("2.0", ",\"queue2\":\"PP-DS40-5x7\"", "[]", "[]")));

        Configuration old = JsonUtil.parseSystemConfiguration(config("1.9", QUEUES, "[\"glossy\"]", "[\"matte\"]"));
        assertEquals(Arrays.asList("4x6", "5x7"), old.getListPrintSizes());
        // At version 1.9 sizes are still read but both finish lists stay empty, whatever the JSON
        // lists.
        assertTrue(old.getListFinishTypes().isEmpty());
        assertTrue(old.getListFinishTypesTwo().isEmpty());
    }

    @Test
    public void printerStatusMarksIdleAndPrintingActive() throws Exception {
        // Fields shared by both printers, so only name and status differ between them.
        String entry = "\"ServerName\":\"Shop\",\"Time\":\"10:00\",\"FirmwareVer\":\"1.2\",\"PaperType\":\"6x8\","
                + "\"RemainingMedia\":\"300\",\"LastPrinterStatusChange\":\"09:00\"";
        ArrayList<PrinterStatus> list = JsonUtil.parsePrinterStatus("{\"printers\":["
                + "{\"Name\":\"DS40\",\"StatusString\":\"Printing 2 jobs\"," + entry + "},"
                + "{\"Name\":\"DS80\",\"StatusString\":\"Paper End\"," + entry + "}]}");

        assertEquals(2, list.size());
        assertEquals("DS40", list.get(0).getPrinterName());
        assertEquals("Shop", list.get(0).getServerName());
        assertEquals("300", list.get(0).getRemainingMedia());
        // "Printing 2 jobs" makes the printer active, while "Paper End" does not.
        assertTrue(list.get(0).isActive());
        assertEquals("Paper End", list.get(1).getStatus());
        assertFalse(list.get(1).isActive());
    }
}
