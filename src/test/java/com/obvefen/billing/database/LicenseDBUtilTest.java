package com.obvefen.billing.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obvefen.license.LicenseHolder;

class LicenseDBUtilTest {

    static final Date START = Date.valueOf("2026-01-01");
    static final Date END = Date.valueOf("2030-12-31");

    @BeforeEach
    void database() throws Exception {
        TestDatabase.install();
    }

    static long count(String sql, Object... params) throws Exception {
        return ((Number) TestDatabase.queryOne("SELECT COUNT(*) FROM licenses WHERE " + sql, params)).longValue();
    }

    static void insertDL(String licenseId, String edition, boolean trial) {
        LicenseDBUtil.insertNewLicense("LIC-" + licenseId, "t1", "cust", licenseId, "Acme", edition, "DL", "Annual",
                START, END, 10, 5, 20, 3, 60L, false, trial, 9, null);
    }

    @Test
    void insertThroughHolderAndReadBack() throws Exception {
        LicenseHolder lh = new LicenseHolder("L1", "XML", "cust", "Acme", START, END, 10, 5, 20, 100, 60L, 3, null, "9");
        LicenseDBUtil.insertNewLicense("LICTEXT", "t1", lh, "XML", "DL", "Annual", true, false, 9, "custom");

        List<LicenseInfo> list = LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion("t1", "cust", "DL", 9);
        assertEquals(1, list.size());
        LicenseInfo li = list.get(0);
        assertEquals("L1", li.licenseId);
        assertEquals("Annual", li.plan);
        assertEquals("XML", li.edition);
        assertEquals("LICTEXT", li.license);
        assertEquals(10, li.maxUsers);
        assertEquals(5, li.maxNamedUsers);
        assertEquals(20, li.maxForms);
        assertEquals(9, li.licenseVersion);
        assertEquals("custom", li.customData);
        assertFalse(li.trial);
        assertNotNull(li.createdOn);
        assertNotNull(li.lastUpdated);
        assertTrue(LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion("t1", "cust", "DL", 4).isEmpty());

        LicenseInfo one = LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "XML");
        assertEquals("L1", one.licenseId);
        assertEquals("LICTEXT", one.license);
        assertNull(LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "FLOWS"));
        assertEquals(List.of("LICTEXT"), LicenseDBUtil.getCustomerLicenseForVersionAndEdition("t1", "cust", "DL", "XML"));

        Object[] expiration = LicenseDBUtil.getLicenseExpiration("L1");
        assertEquals("cust", expiration[0]);
        assertEquals(END, expiration[1]);
        assertNull(LicenseDBUtil.getLicenseExpiration("none"));
    }

    @Test
    void nullLicenseVersionAndTrialReadAsDefaults() throws Exception {
        TestDatabase.execute("INSERT INTO licenses (customerId, tenant, version, edition, licenseId) VALUES (?,?,?,?,?)",
                "cust", "t1", "DL", "XML", "L0");
        LicenseInfo li = LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "XML");
        assertEquals(4, li.licenseVersion);
        assertFalse(li.trial);
    }

    @Test
    void updateDLLicenseUpdatesAMatchOrInserts() throws Exception {
        insertDL("L1", "XML", true);
        assertTrue(LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "XML").trial);

        LicenseDBUtil.updateDLLicense("NEW", "t1", "cust", "L1", "Acme", "DL", "XML", "Custom", 50, 6, 70, START, END, false, false, 9);
        assertEquals(1, count("customerId=?", "cust"));
        LicenseInfo li = LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "XML");
        assertEquals("NEW", li.license);
        assertEquals("Custom", li.plan);
        assertEquals(50, li.maxUsers);
        assertEquals(70, li.maxForms);
        assertFalse(li.trial);

        LicenseDBUtil.updateDLLicense("FLOW", "t1", "cust", "L2", "Acme", "DL", "FLOWS", "Annual", 1, 1, 1, START, END, true, true, 7);
        assertEquals(2, count("customerId=?", "cust"));
        LicenseInfo inserted = LicenseDBUtil.getCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "FLOWS");
        assertEquals("L2", inserted.licenseId);
        assertEquals(7, inserted.licenseVersion);
        assertTrue(inserted.trial);

        assertThrows(IllegalArgumentException.class, () -> LicenseDBUtil.updateDLLicense("X", "t1", "cust", "L3", "", "DL", null, "", 1, 1, 1, START, END, false, false, 9));
        assertThrows(IllegalArgumentException.class, () -> LicenseDBUtil.updateDLLicense("X", "t1", null, "L3", "", "DL", "XML", "", 1, 1, 1, START, END, false, false, 9));
        assertThrows(IllegalArgumentException.class, () -> LicenseDBUtil.updateDLLicense("X", "t1", "cust", "L3", "", null, "XML", "", 1, 1, 1, START, END, false, false, 9));
    }

    @Test
    void updateDLLicenseExpiration() throws Exception {
        insertDL("L1", "XML", false);
        Date later = Date.valueOf("2031-06-30");
        LicenseDBUtil.updateDLLicenseExpiration("L1", later);
        assertEquals(later, LicenseDBUtil.getLicenseExpiration("L1")[1]);
        assertThrows(IllegalStateException.class, () -> LicenseDBUtil.updateDLLicenseExpiration("none", later));
        assertThrows(IllegalArgumentException.class, () -> LicenseDBUtil.updateDLLicenseExpiration("L1", null));
    }

    @Test
    void removals() throws Exception {
        insertDL("L1", "XML", false);
        insertDL("L2", "FLOWS", false);
        insertDL("L3", "STD", false);
        LicenseDBUtil.removeLicenseById("L1");
        assertEquals(0, count("licenseId=?", "L1"));
        LicenseDBUtil.removeCustomerLicenseInfoForVersionAndEdition("t1", "cust", "DL", "FLOWS");
        assertEquals(1, count("customerId=?", "cust"));
        LicenseDBUtil.removeCustomerLicenseInfoForVersion("t1", "cust", "DL");
        assertEquals(0, count("customerId=?", "cust"));
    }

    @Test
    void saasLicenseUpdatesAndReads() throws Exception {
        assertNull(LicenseDBUtil.getSaaSUserInfo("t1", "cust"));
        LicenseDBUtil.insertSaaSLicense("t1", "cust", "Acme", START, END, "XML", "Trial", 1, 2, 3, 4, true);
        SaaSUserInfo info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals("Trial", info.plan);
        assertEquals(START, info.getStartDateAsDate());
        assertEquals("2030-12-31", info.endDate);
        assertTrue(info.trial);
        assertEquals(4, info.maxSubmissions);

        LicenseDBUtil.updateSaaSLicense("t1", "cust", START, END, "FLOWS", "Corporate", "bd", -1, 9, 9, 9, true, false);
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals("FLOWS", info.edition);
        assertEquals("Corporate", info.plan);
        assertEquals("bd", info.billingData);
        assertTrue(info.tempUnexpired);
        assertFalse(info.trial);
        assertEquals(1, info.maxUsers);
        assertEquals(3, info.maxForms);

        LicenseDBUtil.updateSaaSLicense("t1", "cust", START, END, "XML", "Personal", 0, 6, 7, 8, true);
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals(0, info.maxUsers);
        assertEquals(6, info.maxNamedUsers);
        assertEquals(7, info.maxForms);
        assertEquals(8, info.maxSubmissions);
        assertFalse(info.tempUnexpired);
        assertNull(info.billingData);

        LicenseDBUtil.updateSaaSMaxFormsSubmissions("t1", "cust", 11, 12);
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals(11, info.maxForms);
        assertEquals(12, info.maxSubmissions);
        LicenseDBUtil.updateSaaSMaxUsersNamedUsersFormsSubmissions("t1", "cust", 21, 22, 23, 24);
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals(21, info.maxUsers);
        assertEquals(22, info.maxNamedUsers);
        assertEquals(23, info.maxForms);
        assertEquals(24, info.maxSubmissions);

        LicenseDBUtil.updateSaaSEdition("t1", "cust", "STD");
        LicenseDBUtil.updateSaaSBillingData("t1", "cust", "billing-1");
        LicenseDBUtil.updateSaaSWizards("t1", "cust", "w1");
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals("STD", info.edition);
        assertEquals("billing-1", info.billingData);
        assertEquals("w1", info.wizards);

        LicenseDBUtil.updateSaaSBillingData("t1", "cust", LocalDate.of(2027, 3, 4), "billing-2");
        info = LicenseDBUtil.getSaaSUserInfo("t1", "cust");
        assertEquals("billing-2", info.billingData);
        assertEquals(Date.valueOf("2027-03-04"), info.getStartDateAsDate());
    }

    @Test
    void licenseFormUrls() throws Exception {
        LicenseDBUtil.insertLicenseFormUrl("bob", "t1", "http://forms/1");
        LicenseDBUtil.insertLicenseFormUrl("bob", "t1", "http://forms/2");
        assertEquals(1L, ((Number) TestDatabase.queryOne("SELECT COUNT(*) FROM licenseForms WHERE userId=?", "bob")).longValue());
        assertEquals("http://forms/2", LicenseDBUtil.getLicenseFormUrl("bob", "t1"));
        assertNull(LicenseDBUtil.getLicenseFormUrl("bob", "t2"));

        TestDatabase.execute("INSERT INTO users (userid, tenant) VALUES (?,?)", "bob", "t1");
        int id = ((Number) TestDatabase.queryOne("SELECT id FROM users WHERE userid=?", "bob")).intValue();
        assertEquals("http://forms/2", LicenseDBUtil.getLicenseFormUrlById(id));
        assertNull(LicenseDBUtil.getLicenseFormUrlById(id + 1));
    }

    @Test
    void licensePingCutsLocalNameTo32() throws Exception {
        String name = "host-name-that-is-longer-than-32-characters";
        LicenseDBUtil.insertLicensePing("L1", "PING", "OK", "9.1", "10.1.1.1", "10.1.1.2", name);
        assertEquals(name.substring(0, 32), TestDatabase.queryOne("SELECT localName FROM licensePings WHERE licenseId=?", "L1"));
        assertEquals("PING", TestDatabase.queryOne("SELECT pingType FROM licensePings WHERE licenseId=?", "L1"));
    }
}
