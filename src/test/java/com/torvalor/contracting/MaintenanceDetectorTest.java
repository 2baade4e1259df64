/*
 * Checks MaintenanceDetector.isMaintenanceBody on small HTML snippets. It accepts the card class
 * in upper case (TestSite uses lower case), the data-maintenance attribute, and a maintenance
 * title in Arabic script or in English. It rejects ordinary pages, the word outside a title, a
 * malformed title, null and empty input.
 */
package com.torvalor.contracting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaintenanceDetectorTest {

    @Test
    public void cardClassIsMaintenance() {
        assertTrue(MaintenanceDetector.isMaintenanceBody("<div class=\"MNT-CARD\">Back soon</div>"));
    }

    @Test
    public void dataAttributeIsMaintenance() {
        assertTrue(MaintenanceDetector.isMaintenanceBody("<main data-maintenance>Back soon</main>"));
    }

    @Test
    public void arabicTitleIsMaintenance() {
        assertTrue(MaintenanceDetector.isMaintenanceBody("<title>\u0635\u064a\u0627\u0646\u0629</title>"));
    }

    @Test
    public void englishTitleInAnyCaseIsMaintenance() {
        // The title tag has an attribute and upper-case letters, and the word has mixed case; all
        // of these still match.
        assertTrue(MaintenanceDetector.isMaintenanceBody("<TITLE lang=\"en\">Site MainTenance</TITLE>"));
    }

    @Test
    public void ordinaryPageIsNot() {
        // The word appearing outside the title is not enough.
        assertFalse(MaintenanceDetector.isMaintenanceBody(TestSite.NORMAL + "<p>maintenance plans</p>"));
    }

    @Test
    public void titleClosedBeforeItOpensIsNot() {
        // The opening tag has no closing bracket before </title>, so the later word is not counted
        // as inside a title.
        assertFalse(MaintenanceDetector.isMaintenanceBody("<title</title>Site maintenance>"));
    }

    @Test
    public void nullAndEmptyAreNot() {
        assertFalse(MaintenanceDetector.isMaintenanceBody(null));
        assertFalse(MaintenanceDetector.isMaintenanceBody(""));
    }
}
