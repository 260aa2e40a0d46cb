package com.obvefen.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class Constants {
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * License keys, filled by LicenseHelper.initializeKeys when null.
     */
    public static PublicKey v5PublicKey;
    public static PrivateKey v4PrivateKey;
    public static PublicKey publicKey;
}
