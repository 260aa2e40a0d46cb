import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import com.obvefen.license.LicenseHolder;
import com.obvefen.security.signature.PrivateKeyUtil;
import com.obvefen.security.signature.PublicKeyUtil;

/**
 * Example: issue a license with a new key pair, read it back and describe it.
 */
public class LicenseExample {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        PrivateKeyUtil.generateKeys(priv, pub);
        PrivateKey privateKey = PrivateKeyUtil.makePrivateKey(
                PrivateKeyUtil.getKeyBytes(new ByteArrayInputStream(priv.toByteArray())));
        PublicKey publicKey = PublicKeyUtil.makePublicKey(
                PublicKeyUtil.getKeyBytes(new ByteArrayInputStream(pub.toByteArray())));

        LicenseHolder issued = new LicenseHolder("LIC-1", "XML", "acme", "Acme Inc",
                "01-01-2026", "12-31-2030", "10", "5", "20", "1000", "0", "0", null, "9");
        byte[] license = LicenseHolder.generate(privateKey, issued);

        LicenseHolder read = LicenseHolder.parse(publicKey, license);
        System.out.println(read.toHumanReadableString());
        System.out.println("Valid: " + read.isValid());
    }
}
