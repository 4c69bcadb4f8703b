/*
 * Checks the public key pinning of CertificateAndHostVerifier against a freshly generated
 * self-signed certificate. The certificate is made with the JDK's keytool before any test. Each
 * test builds a verifier pinned to the SHA-256 digest of chosen bytes: pinning the certificate's
 * own key passes, and pinning other bytes fails with CertificateExceptionInvalidPublicKey. The
 * JVM-wide https defaults are captured when the class loads and restored after it.
 */
package com.melterio.httpcommandexecuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melterio.basic.dataTypes.networkSecConfig.Pin;
import com.melterio.basic.dataTypes.networkSecConfig.PinSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class CertificateAndHostVerifierTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the single self-signed certificate, filled by makeSelfSignedCertificate and read by
     * every test.
     */
    private static X509Certificate[] chain;
    // init installs the verifier as the JVM's https default; the other test classes share the JVM.
    private static final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @AfterClass
    public static void restoreHttpsDefaults() {
        // Puts back both values captured at class load, whichever of them init changed.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
    }

    @BeforeClass
    public static void makeSelfSignedCertificate() throws Exception {
        File keystore = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        // A self-signed certificate is its own whole chain, so the chain has one entry.
        chain = new X509Certificate[]{(X509Certificate) store.getCertificate("server")};
    }

    private static CertificateAndHostVerifier verifierPinnedTo(byte[] subjectPublicKeyInfo) throws Exception {
        // getEncoded on a public key yields its X.509 SubjectPublicKeyInfo bytes, and the pin is
        // their SHA-256 digest; any other bytes give a digest that does not match that key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(subjectPublicKeyInfo);
        CertificateAndHostVerifier verifier = new CertificateAndHostVerifier();
        verifier.init(35, new PinSet(Collections.singleton(new Pin("SHA-256", digest)), 0));
        // The self-signed test certificate is accepted by the user, as the certificate prompt does.
        verifier.setAllowedCertificateThumbprint(verifier.getCertificateThumbprint(chain[0]));
        return verifier;
    }

    @Test
    public void pinnedKeyPassesAndAnotherKeyFails() throws Exception {
        // Passing means no exception is thrown: the certificate's own key matches its pin.
        verifierPinnedTo(chain[0].getPublicKey().getEncoded()).checkServerTrusted(chain, "RSA");

        try {
            // {1, 2, 3} hashes to a pin unrelated to the certificate's key, so the check must
            // throw CertificateExceptionInvalidPublicKey; any other exception fails the test.
            verifierPinnedTo(new byte[]{1, 2, 3}).checkServerTrusted(chain, "RSA");
            fail("a key that is not pinned must be refused");
        } catch (CertificateExceptionInvalidPublicKey expected) {
        }
    }
}
