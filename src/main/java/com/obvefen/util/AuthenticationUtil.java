/*
 * Hashes and checks passwords: saltAndHash puts a 32-character salt in front of the Base64 SHA-256
 * hash of salt plus password, and checkPassword takes the salt back from a stored value and
 * repeats the hash. When no salt can be taken, it compares against a plain SHA-1 hash instead.
 * Both salt generators give 32 hex characters, the length extractSalt expects.
 */
package com.obvefen.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class AuthenticationUtil {

    public static final String encrypt(String s) {
        if (s == null) {
            return null;
        }

        MessageDigest md = null;
        try {
            // SHA-1 digests are 20 bytes, so the Base64 result is 28 characters.
            md = MessageDigest.getInstance("SHA");
            md.update(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("System unavailable: " + e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("System unavailable: " + e);
        }
        return new String(Base64.encodeBase64(md.digest()));
    }

    public static final String encrypt256(String s) {
        if (s == null) {
            return null;
        }

        MessageDigest md = null;
        try {
            // A 32-byte digest becomes 44 Base64 characters.
            md = MessageDigest.getInstance("SHA-256");
            md.update(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("System unavailable: " + e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("System unavailable: " + e);
        }
        return new String(Base64.encodeBase64(md.digest()));
    }

    /**
     * Also accepts an unsalted SHA hashed password
     */
    public static final boolean checkPassword(String password, String hashedPassword) {
        if (password == null || hashedPassword == null) {
            return false;
        }

        // Example: a salted value is 32 + 44 = 76 characters and yields its salt, while a
        // 28-character unsalted hash is too short and falls to the SHA-1 comparison.
        String salt = extractSalt(hashedPassword);
        if (salt != null) {
            return saltAndHash(password, salt).equals(hashedPassword);
        } else {
            return encrypt(password).equals(hashedPassword);
        }
    }

    public static final String saltAndHash(String password, String salt) {
        // The salt is hashed together with the password and also kept in clear at the front, where
        // extractSalt finds it.
        return salt + encrypt256(salt + password);
    }

    // the salt is the first 32 characters of a salted hash
    public static final String extractSalt(String hashedPassword) {
        if (hashedPassword != null && hashedPassword.length() > 32) {
            return hashedPassword.substring(0, 32);
        } else {
            return null;
        }
    }

    private static final SecureRandom secureRandom = new SecureRandom(); // NOSONAR

    public static final String generateSalt() {
        // generateSeed draws on the platform's seed source, which may block until enough entropy
        // is available.
        byte[] salt = secureRandom.generateSeed(16);
        return Hex.encodeHexString(salt);
    }

    // uses a plain Random so that it never blocks
    @SuppressFBWarnings("DMI_RANDOM_USED_ONLY_ONCE")
    public static final String generateSaltNonBlocking() {
        byte[] salt = new byte[16];
        new Random().nextBytes(salt);
        return Hex.encodeHexString(salt);
    }
}
