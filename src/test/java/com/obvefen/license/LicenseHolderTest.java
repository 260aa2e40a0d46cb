/*
 * Verifies LicenseHolder's encrypt-and-parse cycle. generate encrypts the license's text form with
 * an RSA private key, and parse decrypts it with the matching public key and rebuilds the fields
 * according to the license version. Version 9 carries every field, while the version 3 layout
 * loses the customer name and named-user count. Other tests cover refusal of wrong keys, malformed
 * text and overlong older layouts, date and IP based validity, and the human-readable description.
 * The static key pairs are also used by LicenseHelperTest.
 */
package com.obvefen.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseHolderTest {

    static KeyPair pair;
    static KeyPair otherPair;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024-bit RSA keeps generation quick; pair supplies matching keys and otherPair a wrong
        // public key.
        g.initialize(1024);
        pair = g.generateKeyPair();
        otherPair = g.generateKeyPair();
    }

    /**
     * Identity, dates in month-day-year form and limits are fixed; only the version, ping settings
     * and IP list vary between tests.
     */
    static LicenseHolder license(String version, String interval, String pings, String[] ips) throws Exception {
        return new LicenseHolder("L1", "XML", "cust", "Name", "01-02-2020", "12-31-2099",
                "10", "5", "20", "1000", interval, pings, ips, version);
    }

    /**
     * A successful return proves that the keys match and that the version's text layout reads back
     * what it writes.
     */
    static LicenseHolder roundTrip(LicenseHolder lh) throws Exception {
        return LicenseHolder.parse(pair.getPublic(), LicenseHolder.generate(pair.getPrivate(), lh));
    }

    @Test
    void currentLayoutRoundTrips() throws Exception {
        LicenseHolder read = roundTrip(license("9", "60", "3", new String[] {"10.0.0.1", "10.0.0.2"}));
        assertEquals("L1", read.getLicenseId());
        assertEquals("XML", read.getEdition());
        assertEquals("cust", read.getCustomerId());
        assertEquals("Name", read.getCustomerName());
        // The deprecated Date constructor counts years from 1900 and months from zero, so (120, 0,
        // 2) is 2 January 2020, matching "01-02-2020" read as month-day-year.
        assertEquals(new Date(120, 0, 2), read.getStartDate());
        assertEquals(new Date(199, 11, 31), read.getEndDate());
        assertEquals(10, read.getMaxUsers());
        assertEquals(5, read.getMaxNamedUsers());
        assertEquals(20, read.getMaxForms());
        assertEquals(1000, read.getMaxSubmissions());
        assertEquals(60, read.getPingInterval());
        assertEquals(3, read.getMaxPings());
        assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, read.getIpAddresses());
        assertEquals("9", read.getLicenseVersion());
    }

    @Test
    void olderLayoutsRoundTrip() throws Exception {
        // Version 4 keeps max submissions, and an absent IP list comes back as null.
        LicenseHolder v4 = roundTrip(license("4", "0", "0", null));
        assertEquals("4", v4.getLicenseVersion());
        assertEquals(1000, v4.getMaxSubmissions());
        assertNull(v4.getIpAddresses());

        LicenseHolder v3 = roundTrip(license("3", "60", "3", null));
        assertEquals("3", v3.getLicenseVersion());
        assertEquals("cust", v3.getCustomerId());
        // Version 3 text has no customer name or named-user count, so they come back as null and 0
        // though the holder was built with "Name" and 5.
        assertNull(v3.getCustomerName());
        assertEquals(0, v3.getMaxNamedUsers());
        assertEquals(60, v3.getPingInterval());
    }

    @Test
    void olderLayoutsRefuseTooLongText() throws Exception {
        // Eight IP addresses make the version 4 text too long, and toString refuses it with
        // IllegalArgumentException.
        LicenseHolder lh = license("4", "0", "0", new String[] {"10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.4", "10.0.0.5", "10.0.0.6", "10.0.0.7", "10.0.0.8"});
        assertThrows(IllegalArgumentException.class, lh::toString);
    }

    @Test
    void threeXWithoutPingingRefusedOnlyWhenChecked() throws Exception {
        // Version 3 with zero ping interval and zero pings is generated without complaint, but the
        // two-argument parse rejects it; passing false skips that check.
        byte[] enc = LicenseHolder.generate(pair.getPrivate(), license("3", "0", "0", null));
        assertThrows(IllegalArgumentException.class, () -> LicenseHolder.parse(pair.getPublic(), enc));
        assertEquals("3", LicenseHolder.parse(pair.getPublic(), enc, false).getLicenseVersion());
    }

    @Test
    void wrongKeyAndCorruptTextRefused() throws Exception {
        byte[] enc = LicenseHolder.generate(pair.getPrivate(), license("9", "0", "0", null));
        // Decrypting with an unrelated public key fails in the cipher's padding check before any
        // field parsing.
        assertThrows(BadPaddingException.class, () -> LicenseHolder.parse(otherPair.getPublic(), enc));

        // Produces properly encrypted but malformed text with the same transformation, so the
        // failure comes from field parsing, not decryption.
        Cipher c = Cipher.getInstance(LicenseHolder.TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        byte[] corrupt = c.doFinal("[:L1:XML:cust:]".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class, () -> LicenseHolder.parse(pair.getPublic(), corrupt));
    }

    @Test
    void validityFollowsDatesAndAddresses() throws Exception {
        // isValid follows the dates: an end in 2099 is valid, an end in 2001 is past, and a start
        // in 2098 with an empty end date is not yet valid.
        assertTrue(license("9", "0", "0", null).isValid());
        assertFalse(new LicenseHolder("L1", "XML", "c", "", "01-01-2000", "01-01-2001", "1", "1", "1", "1", "0", "0", null, "9").isValid());
        assertFalse(new LicenseHolder("L1", "XML", "c", "", "01-01-2098", "", "1", "1", "1", "1", "0", "0", null, "9").isValid());

        assertTrue(license("9", "0", "0", new String[] {"", "127.0.0.1"}).checkValid());
        assertTrue(license("9", "0", "0", new String[] {"127.255.255.255"}).checkValid());
        assertFalse(license("9", "0", "0", new String[] {"198.51.100.255"}).checkValid());
        assertFalse(license("9", "0", "0", new String[0]).checkValid());
    }

    @Test
    void humanReadableDescription() throws Exception {
        String text = license("9", "60", "3", null).toHumanReadableString();
        // The description is newline-separated "Label: value" lines in a fixed order, with edition
        // and version shown as display strings; the last line has no trailing newline.
        assertTrue(text.startsWith("License Id: L1\nEdition: Professional Edition (no Flows)\nVersion: DL version\n"), text);
        assertTrue(text.contains("Start Date: 01-02-2020\nEnd Date: 12-31-2099\nMax Concurrent Users: 10\n"), text);
        assertTrue(text.endsWith("Ping Interval: 60\nMax Pings: 3\nLicense Version: 9"), text);
    }
}
