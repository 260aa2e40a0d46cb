/*
 * Exercises key generation, loading and signing. PrivateKeyUtil.generateKeys writes a private and
 * a public key as text to two streams, KeyUtil reads key bytes from a stream or file and rebuilds
 * key objects, and PrivateKeyUtil.sign signs with SHA1withRSA while signOld uses SHA1withDSA. Each
 * signature is checked with the JDK Signature API through verify.
 */
package com.obvefen.security.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyUtilTest {

    /**
     * Uses the JDK Signature class directly, so a passing check does not depend on the utilities
     * under test.
     */
    private static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    @Test
    void generatedPairReadsBackFromStreamsAndFilesAndSigns(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        PrivateKeyUtil.generateKeys(priv, pub);

        // getKeyBytes turns the stream's text into key bytes for makePrivateKey; the same text
        // saved to a file must give an equal key through makePrivateKeyFromFile.
        PrivateKey privateKey = KeyUtil.makePrivateKey(KeyUtil.getKeyBytes(new ByteArrayInputStream(priv.toByteArray())));
        Path pubFile = dir.resolve("pub.key");
        Files.write(pubFile, pub.toByteArray());
        Path privFile = dir.resolve("priv.key");
        Files.write(privFile, priv.toByteArray());
        PublicKey publicKey = KeyUtil.makePublicKeyFromFile(pubFile.toString());
        assertEquals(privateKey, KeyUtil.makePrivateKeyFromFile(privFile.toString()));

        byte[] data = "payload".getBytes("UTF-8");
        byte[] signature = PrivateKeyUtil.sign(privateKey, data);
        assertTrue(verify("SHA1withRSA", publicKey, data, signature));
        // The same signature must fail on different data, showing the check actually
        // discriminates.
        assertFalse(verify("SHA1withRSA", publicKey, "other".getBytes("UTF-8"), signature));
    }

    @Test
    void signOldUsesDsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        byte[] data = "payload".getBytes("UTF-8");
        // Verification with SHA1withDSA confirms that signOld signs with that algorithm.
        assertTrue(verify("SHA1withDSA", pair.getPublic(), data, PrivateKeyUtil.signOld(pair.getPrivate(), data)));
    }

    @Test
    void mainPrintsPrivateThenPublicKey() throws Exception {
        java.io.PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // main prints to System.out, so output goes to a UTF-8 buffer and the original stream is
        // restored in finally even if main throws.
        System.setOut(new java.io.PrintStream(captured, true, "UTF-8"));
        try {
            PrivateKeyUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Exactly two lines are expected, private key first, then public key; \R splits on any
        // line ending.
        String[] lines = captured.toString("UTF-8").trim().split("\\R");
        assertEquals(2, lines.length);
        PrivateKey privateKey = KeyUtil.makePrivateKey(KeyUtil.getKeyBytes(new ByteArrayInputStream(lines[0].getBytes("UTF-8"))));
        PublicKey publicKey = KeyUtil.makePublicKey(KeyUtil.getKeyBytes(new ByteArrayInputStream(lines[1].getBytes("UTF-8"))));
        // main generates 2048-bit RSA keys, and the two printed keys must form a working pair.
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) publicKey).getModulus().bitLength());
        byte[] data = {1, 2, 3};
        assertTrue(verify("SHA1withRSA", publicKey, data, PrivateKeyUtil.sign(privateKey, data)));
    }
}
