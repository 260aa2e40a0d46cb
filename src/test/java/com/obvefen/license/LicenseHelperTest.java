/*
 * Checks LicenseHelper against a test database and the static key fields in Constants. Keys come
 * from LicenseHolderTest's generated RSA pairs. Before each test the same pair is installed as the
 * v5 public, v4 private and general public key, so licenses encrypted with pair's private key
 * parse and those from otherPair do not. issue builds a version 9 license, encrypts it with the
 * given key and Base64-encodes it, which is the form stored through LicenseDBUtil and read back by
 * getCustomerLicenseViews and parseLicenseString.
 */
package com.obvefen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Key;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;
import java.sql.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.TestDatabase;
import com.obvefen.security.Constants;

class LicenseHelperTest {

    static KeyPair pair;
    static KeyPair otherPair;

    @BeforeAll
    static void keys() throws Exception {
        // Reuses the other test class's key generation so both classes share one key setup; the
        // call fills LicenseHolderTest's static fields before they are copied here.
        LicenseHolderTest.keys();
        pair = LicenseHolderTest.pair;
        otherPair = LicenseHolderTest.otherPair;
    }

    @BeforeEach
    void setKeys() {
        Constants.v5PublicKey = pair.getPublic();
        Constants.v4PrivateKey = pair.getPrivate();
        Constants.publicKey = pair.getPublic();
    }

    /**
     * Passing a public key instead of a private one produces text that parseLicenseString reads
     * only when earlier keys are allowed.
     */
    static String issue(Key key, String id, String edition) throws Exception {
        LicenseHolder lh = new LicenseHolder(id, edition, "cust", "Acme", "01-01-2020", "12-31-2030",
                "10", "5", "20", "100", "60", "3", null, "9");
        return Base64.encodeBase64String(LicenseHolder.generate(key, lh));
    }

    @Test
    void customerLicenseViewsListReadableXmlLicenses() throws Exception {
        TestDatabase.install();
        // Three rows for tenant t1: L1 encrypted with the installed pair, L2 with otherPair, and
        // L3 a FLOWS edition at license version 5.
        LicenseDBUtil.insertNewLicense(issue(pair.getPrivate(), "L1", "XML"), "t1", "cust", "L1", "Acme", "XML", "DL",
                "Annual", Date.valueOf("2020-01-01"), Date.valueOf("2030-12-31"), 10, 5, 20, 3, 60L, false, true, 9, "data");
        LicenseDBUtil.insertNewLicense(issue(otherPair.getPrivate(), "L2", "XML"), "t1", "cust", "L2", "Acme", "XML", "DL",
                "Annual", null, null, 10, 5, 20, 3, 60L, false, false, 9, null);
        LicenseDBUtil.insertNewLicense(issue(pair.getPrivate(), "L3", "FLOWS"), "t1", "cust", "L3", "Acme", "FLOWS", "DL",
                "Annual", null, null, 10, 5, 20, 3, 60L, false, false, 5, null);

        // Per the expectations, L2 (wrong key) and L3 (FLOWS edition) are left out, so only L1 is
        // listed when the version filter is 0.
        List<LicenseInfoView> views = LicenseHelper.getCustomerLicenseViews("t1", "cust", "DL", 0);
        assertEquals(1, views.size());
        LicenseInfoView view = views.get(0);
        assertEquals("L1", view.getLicenseId());
        assertEquals("Acme", view.getCustomerName());
        assertEquals("9", view.getLicenseVersion());
        assertEquals("XML", view.getEdition());
        assertEquals(10, view.getMaxUsers());
        assertEquals(5, view.getMaxNamedUsers());
        assertEquals(20, view.getMaxForms());
        // Stored dates and flags come back as display strings, such as 2030-12-31 shown as "Dec 31
        // 2030" and flags as "Yes".
        assertEquals("Dec 31 2030", view.getEndDateDisplay());
        assertEquals("Yes", view.getPinging());
        assertEquals("Yes", view.getTrial());
        assertEquals("Yes", view.getValid());
        assertEquals("data", view.getCustomData());
        assertEquals(1, LicenseHelper.getCustomerLicenseViews("t1", "cust", "DL", 9).size());
        // A version filter of 5 drops L1, which is version 9, and L3 stays excluded, so the list
        // is empty.
        assertEquals(0, LicenseHelper.getCustomerLicenseViews("t1", "cust", "DL", 5).size());
    }

    @Test
    void parseTriesEarlierKeysOnlyWhenAllowed() throws Exception {
        String v4 = issue(pair.getPublic(), "L4", "XML");
        assertEquals("L4", LicenseHelper.parseLicenseString(v4, true).getLicenseId());
        // With earlier keys disallowed, a license the current key cannot read yields null rather
        // than an exception.
        assertNull(LicenseHelper.parseLicenseString(v4, false));
        assertEquals("L5", LicenseHelper.parseLicenseString(issue(pair.getPrivate(), "L5", "XML"), false).getLicenseId());
    }

    @Test
    void placeholderV4KeyIsNoKey() {
        // With no v4 private key set, initializeKeys fails with InvalidKeySpecException.
        Constants.v4PrivateKey = null;
        assertThrows(InvalidKeySpecException.class, LicenseHelper::initializeKeys);
    }
}
