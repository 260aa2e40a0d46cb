/*
 * Generates 2048-bit RSA key pairs and signs data: one generator, shared by the class, is set up
 * when the class loads; generateKeys writes each new pair's encoded keys as Base64 to two streams;
 * main prints one pair to standard output; and sign makes SHA1withRSA signatures with a private
 * key, such as one read through KeyUtil.
 */
package com.obvefen.security.signature;

import com.obvefen.security.Constants;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Base64;

public class PrivateKeyUtil extends KeyUtil {
    
    private static KeyPairGenerator kpg = null;
    static {
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            // A failure here raises ExceptionInInitializerError, so the class cannot be loaded and
            // none of its methods can run.
            kpg.initialize(2048, Constants.RANDOM);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(
                    "Cannot initialize signature generator. Got: " + e);
        }
    }

    public static void generateKeys(OutputStream privStream, OutputStream pubStream) throws Exception {
        KeyPair pair = kpg.generateKeyPair();
        PrivateKey priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        // output is the Base64 of the encoded keys
        privStream.write(Base64.encodeBase64(priv.getEncoded()));
        pubStream.write(Base64.encodeBase64(pub.getEncoded()));
    }
    
    public static void main(String[] args) throws Exception {
        // each key on its own line, so the two can be told apart
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        generateKeys(priv, pub);
        // The private key is printed first; ByteArrayOutputStream.toString decodes with the
        // default charset, which leaves Base64 text unchanged.
        System.out.println(priv);
        System.out.println(pub);
    }

    public static byte[] sign(PrivateKey key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }
    
    public static byte[] signOld(PrivateKey key, byte[] data)
    throws NoSuchAlgorithmException, NoSuchProviderException,
    InvalidKeyException, SignatureException {
        // Needs a DSA private key and the SUN provider; the RSA keys generated here make initSign
        // throw InvalidKeyException.
        Signature s = Signature.getInstance("SHA1withDSA", "SUN");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }
}
