/*
 * Checks the password helpers. Unsalted hashes are fixed Base64 strings, so known inputs give
 * known outputs. Salted hashes embed a 32-character salt that extractSalt recovers, and
 * checkPassword accepts both forms.
 */
package com.obvefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthenticationUtilTest {

    @Test
    void unsaltedPasswords() {
        // Expected digests are fixed, so any change to the hashing or its encoding breaks these
        // assertions.
        assertEquals("qZs+LnfWnPs2YfGwvWKTgQeC5O4=", AuthenticationUtil.encrypt("abc"));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", AuthenticationUtil.encrypt256("abc"));
        assertTrue(AuthenticationUtil.checkPassword("abc", "qZs+LnfWnPs2YfGwvWKTgQeC5O4="));
        assertFalse(AuthenticationUtil.checkPassword("abd", "qZs+LnfWnPs2YfGwvWKTgQeC5O4="));
        // A null password fails the check, and encrypt(null) returns null rather than throwing.
        assertFalse(AuthenticationUtil.checkPassword(null, "qZs+LnfWnPs2YfGwvWKTgQeC5O4="));
        assertNull(AuthenticationUtil.encrypt(null));
    }

    @Test
    void saltedPasswords() {
        String salt = AuthenticationUtil.generateSalt();
        assertEquals(32, salt.length());
        String hashed = AuthenticationUtil.saltAndHash("secret", salt);
        assertEquals(salt, AuthenticationUtil.extractSalt(hashed));
        assertTrue(AuthenticationUtil.checkPassword("secret", hashed));
        assertFalse(AuthenticationUtil.checkPassword("Secret", hashed));

        String other = AuthenticationUtil.generateSaltNonBlocking();
        assertEquals(32, other.length());
        // A different salt gives a different hash for the same password.
        assertFalse(AuthenticationUtil.saltAndHash("secret", other).equals(hashed));
    }
}
