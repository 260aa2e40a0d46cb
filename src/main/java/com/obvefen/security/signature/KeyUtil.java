/*
 * Loads RSA keys from Base64 text: getKeyBytes reads a file or stream and decodes it,
 * makePublicKey parses the bytes as an X.509 encoded public key, makePrivateKey parses them as a
 * PKCS#8 encoded private key, and the FromFile methods chain the two steps. This is the form
 * PrivateKeyUtil.generateKeys writes, since Java's RSA keys encode to those formats.
 */
package com.obvefen.security.signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

public class KeyUtil {
    public static byte[] getKeyBytes(String keyFile) throws IOException {
        // The stream is closed in finally whether decoding succeeds or throws.
        FileInputStream keyfis = new FileInputStream(keyFile);
        try {
            return getKeyBytes(keyfis);
        } finally {
            keyfis.close();
        }
    }

    public static byte[] getKeyBytes(InputStream is) throws IOException {
        // The buffer is sized by available() and filled by a single read, so only the bytes those
        // two calls report are decoded.
        byte[] base64key = new byte[is.available()];
        is.read(base64key);
        return Base64.decodeBase64(base64key);
    }
    
    public static PublicKey makePublicKeyFromFile(String keyFile)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException {
        byte[] encodedKey = getKeyBytes(keyFile);
        return makePublicKey(encodedKey);
    }

    public static PublicKey makePublicKey(byte[] encodedKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException {
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedKey);
        // Bytes that are not a valid RSA key encoding throw InvalidKeySpecException.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(pubKeySpec);
    }

    public static PrivateKey makePrivateKeyFromFile(String keyFile)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException {
        return makePrivateKey(getKeyBytes(keyFile));
    }

    public static PrivateKey makePrivateKey(byte[] encodedKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException {
        PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(encodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(priKeySpec);
    }
}
