/*
 * Exercises the static edition and version helpers of LicenseConstants, which accept either an
 * edition name or a decimal string of a bit mask and fold names into an int mask. The three tests
 * are independent: predicates on names and numeric strings, mask building with addEdition and
 * addVersion, and mapping a mask or name back to display strings and license-version constants.
 */
package com.obvefen.license;

import static com.obvefen.license.LicenseConstants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseConstantsTest {

    @Test
    void editionChecksTakeNamesAndBits() {
        assertTrue(isXMLEdition("XML"));
        assertTrue(isXMLEdition("514"));
        assertFalse(isXMLEdition("256"));
        assertFalse(isXMLEdition("FLOWS"));
        assertTrue(isStandardEdition("STD"));
        assertTrue(isStandardEdition("258"));
        assertFalse(isStandardEdition("junk"));
        assertTrue(isFlowsEdition("FLOWS"));
        assertTrue(isFlowsEdition("1536"));
        assertFalse(isFlowsEdition("512"));
    }

    @Test
    void addEditionAndVersionSetBits() {
        // addEdition ORs the named edition's bits into the mask; the FLOWS name contributes both
        // XML_BIT and FLOWS_BIT, per the expectation.
        assertEquals(XML_BIT | FLOWS_BIT, addEdition(0, "FLOWS"));
        assertEquals(DOWNLOAD_BIT | STD_BIT, addEdition(DOWNLOAD_BIT, "STD"));
        // Given a numeric mask, addEdition keeps only edition bits, so the SAAS_BIT in the input
        // is dropped from the result.
        assertEquals(XML_BIT | FLOWS_BIT, addEdition(0, String.valueOf(XML_BIT | FLOWS_BIT | SAAS_BIT)));
        // An unknown name leaves the mask unchanged rather than throwing.
        assertEquals(DOWNLOAD_BIT, addEdition(DOWNLOAD_BIT, "junk"));
        assertEquals(XML_BIT | SAAS_BIT, addVersion(XML_BIT, "SAAS"));
        assertEquals(DOWNLOAD_BIT, addVersion(0, "DL"));
        assertEquals(CONFLUENCE_BIT, addVersion(0, "CF"));
        // "GA" adds no bit, so a zero mask stays zero.
        assertEquals(0, addVersion(0, "GA"));
    }

    @Test
    void versionEditionAndLicenseVersionStrings() {
        assertEquals(CONFLUENCE_VERSION, getVersion(String.valueOf(XML_BIT | CONFLUENCE_BIT)));
        assertEquals(DOWNLOAD_VERSION, getVersion(String.valueOf(XML_BIT | DOWNLOAD_BIT)));
        // A plain edition name with no version bit yields the download version string.
        assertEquals(DOWNLOAD_VERSION, getVersion("XML"));
        assertEquals("Professional Edition (with Flows)", getEditionString("1536"));
        assertEquals("Professional Edition (no Flows)", getEditionString("XML"));
        assertEquals("Standard Edition", getEditionString("STD"));
        assertEquals(V_3_X, getLicenseVersion("3"));
        assertEquals(V_9_X, getLicenseVersion("9"));
        // Only some license version numbers map to constants; "6" is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> getLicenseVersion("6"));
    }
}
