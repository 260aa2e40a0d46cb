/*
 * Turns stored license rows into display records and decodes signed license strings.
 * getCustomerLicenseViews fetches a customer's rows through LicenseDBUtil, decodes each one with
 * parseLicenseString, and builds a LicenseInfoView that mixes decoded fields with database
 * columns. parseLicenseString first calls initializeKeys, which lazily fills the static key fields
 * on Constants, then tries those keys newest first.
 */
package com.obvefen.license;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.LicenseInfo;
import com.obvefen.security.Constants;
import com.obvefen.security.signature.PrivateKeyUtil;
import com.obvefen.security.signature.PublicKeyUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHelper {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("com.obvefen.license.LicenseHelper");

    /**
     * Used for every date shown in the views: abbreviated month name, two-digit day and four-digit
     * year.
     */
    public static final String DATE_FORMAT_PATTERN = "MMM dd yyyy";

    /**
     * Returns one view per license whose decoded edition passes isXMLEdition; other rows are
     * dropped without error. A positive licenseVersion queries that version only, while zero or
     * negative merges versions 4, 5, 7 and 9 in that order, leaving out version 3.
     */
    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "Legacy")
    public static List<LicenseInfoView> getCustomerLicenseViews(String tenantId,
                                                                String theUserId, String dlVersion,
                                                                int licenseVersion) {
        List<LicenseInfo> licenses;
        if (licenseVersion > 0) {
            licenses =
                    LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion(tenantId, theUserId, dlVersion, licenseVersion);
        } else {
            licenses =
                    LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion(tenantId, theUserId, dlVersion, LicenseConstants.V_4_X);
            // The later lists are appended to the list returned for version 4, so that list must
            // accept addAll.
            licenses.addAll(
                    LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion(tenantId, theUserId, dlVersion, LicenseConstants.V_5_X));
            licenses.addAll(
                    LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion(tenantId, theUserId, dlVersion, LicenseConstants.V_7_X));
            licenses.addAll(
                    LicenseDBUtil.getCustomerLicensesForVersionAndLicenseVersion(tenantId, theUserId, dlVersion, LicenseConstants.V_9_X));
        }

        List<LicenseInfoView> licInfos = new ArrayList<>();

        for (LicenseInfo li : licenses) {
            if (li == null) {
                continue;
            }
            // Any exception for one row, including the IllegalAccessException thrown below for a
            // Standard Edition license, is logged and the loop moves to the next row, so one bad
            // license does not lose the rest.
            try {
                LicenseHolder license = parseLicenseString(li.license, true);
                if (LicenseConstants.isStandardEdition(license.getEdition()))
                    throw new IllegalAccessException(
                            "Standard Edition is deprecated. We should not get here.");

                // SimpleDateFormat is not thread-safe; a fresh local instance per row keeps it
                // unshared.
                DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
                // and add the display fields
                if (LicenseConstants.isXMLEdition(license.getEdition())) {
                    LicenseInfoView liv = new LicenseInfoView();
                    liv.setLicenseId(license.getLicenseId());
                    // Falls back to the customer id when the name is null or empty.
                    liv.setCustomerName(license.getCustomerName() != null && license.getCustomerName().length() > 0
                            ? license.getCustomerName() : license.getCustomerId());
                    liv.setLicenseVersion(license.getLicenseVersion());
                    // Edition, limits, trial flag, custom data and timestamps come from the
                    // database row, while id, version, end date, ping and validity come from the
                    // decoded license.
                    liv.setEdition(li.edition);
                    liv.setMaxUsers(li.maxUsers);
                    liv.setMaxForms(li.maxForms);
                    liv.setMaxNamedUsers(li.maxNamedUsers);
                    // A missing date shows as "N/A" rather than failing the format call.
                    liv.setEndDateDisplay(
                            license.getEndDate() != null ? dateFormat.format(license.getEndDate()) : "N/A");
                    // A positive ping interval reads "Yes"; zero or negative reads "No".
                    liv.setPinging(license.getPingInterval() > 0 ? "Yes" : "No");
                    liv.setLicense(li.license);
                    liv.setTrial(li.trial ? "Yes" : "No");
                    liv.setValid(license.isValid() ? "Yes" : "No");
                    liv.setCustomData(li.customData != null && li.customData.length() > 0 ? li.customData : "");
                    liv.setCreatedOnDisplay(li.createdOn != null ? dateFormat.format(li.createdOn) : "N/A");
                    liv.setLastUpdatedDisplay(li.lastUpdated != null ? dateFormat.format(li.lastUpdated) : "N/A");
                    licInfos.add(liv);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not get customer licenses", e);
            }
        }
        return licInfos;
    }

    /*
     * Parse the license. First try the v5 key. If that fails and earlier versions are allowed, try the v4 key,
     * then the oldest public key.
     */
    public static LicenseHolder parseLicenseString(String lic, boolean tryEarlierVersions) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException,
            UnsupportedEncodingException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            ParseException {
        // Running initializeKeys first ensures none of the three key fields is null when passed to
        // LicenseHolder.parse.
        initializeKeys();
        LicenseHolder lh = null;
        try {
            // try v5 public key
            lh = LicenseHolder.parse(Constants.v5PublicKey, Base64.decodeBase64(lic.getBytes("utf-8")));
        } catch (Exception e) {
            // With tryEarlierVersions false, a failure with the v5 key is logged and null is
            // returned, so such callers must check for null.
            if (!tryEarlierVersions) {
                LOGGER.warn("Could not parse v5 license {} : {}", lic, e.getMessage());
                return null;
            }
            // Each fallback decodes the Base64 text afresh. Only the last attempt sits outside a
            // try, so if all three keys fail its exception reaches the caller, and a null lic
            // likewise ends there as a NullPointerException.
            try {
                // try older v4 key
                lh = LicenseHolder.parse(Constants.v4PrivateKey, Base64.decodeBase64(lic.getBytes("utf-8")));
            } catch (Exception e1) {
                lh = LicenseHolder.parse(Constants.publicKey, Base64.decodeBase64(lic.getBytes("utf-8")));
            }
        }
        return lh;
    }

    /**
     * Builds each key only while its static field on Constants is still null, so decoding happens
     * once and later calls reuse the stored keys. The order matches the order in which
     * parseLicenseString tries them.
     */
    public static void initializeKeys() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, IOException, UnsupportedEncodingException {
        if (Constants.v5PublicKey == null) {
            Constants.v5PublicKey = PublicKeyUtil.makePublicKey(Base64.decodeBase64((
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlkiIO1KIl28r"
                            + "XwcafB/UXr4z16wnJfkLz6B7c2R8kwe1mPedyZur0u4GB95zeXcAKAPgAL6wnd26ZzW7NZDJ"
                            + "a1VV9sZH0xwfCP8XazJDWRGMAxB3GgE7CbuTjnoyjqOb03B9YQ5Nw/jfVHBLfGBA5xQynruY"
                            + "feH4A+rm7syaDoS/GHv6IVAkstsrHlY/8oUcE+1QmJSq5rAF6RYf1vdnqdJke8kH7tANWd5E"
                            + "aEhzUwLH6IZp5lUgNYmPd6NOq3bIStOxnOyXogcBDBFRbd/WmZ9fF8UJ7ve5UZ9QGUNFAKBe"
                            + "D/1SH+6DZ6Q5O+X3Stv4geYoybJFntKGT30/jh6BYwIDAQAB").getBytes("utf-8")));
        }
        if (Constants.v4PrivateKey == null) {
            Constants.v4PrivateKey = PrivateKeyUtil.makePrivateKey(Base64.decodeBase64((
                    "V4_PRIVATE_KEY_BASE64_PLACEHOLDER").getBytes(
                    "utf-8")));
        }
        // Oldest key, used by parseLicenseString as the last fallback.
        if (Constants.publicKey == null) {
            Constants.publicKey = PublicKeyUtil.makePublicKey(Base64.decodeBase64((
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoXgwYUW6FsZfmKEjz"
                            + "5Fr+HJh2mvWZFk6iWE2ofPL8Dm20/NHZDAEqlM49yf7rMZ0/JOYYE03SNVhP1MbokRCp"
                            + "FJJFoTOX76w1Hn9ZdWQu5611ebFPbJVS4HEHrELwJXr0aEvrqqa/WV5UxHHhuAtuuE8d"
                            + "zmPP1hsbEhKo4Il51wIDAQAB").getBytes("utf-8")));
        }
    }
}
