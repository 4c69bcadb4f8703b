/*
 * Wraps the platform's default trust manager and hostname verifier and installs itself as the
 * default for HttpsURLConnection. Server chains are first checked against an optional set of
 * public-key pins and then against the system trust store. A chain the system rejects is still
 * accepted when its first certificate's SHA-1 thumbprint equals the one allowed thumbprint. Host
 * names the system verifier rejects are accepted on the same thumbprint match. init must run
 * before any TLS check, because client checks, issuers and server checks all delegate to the
 * system trust manager it captures.
 */
package com.melterio.httpcommandexecuter;

import com.melterio.basic.dataTypes.networkSecConfig.Pin;
import com.melterio.basic.dataTypes.networkSecConfig.PinSet;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateAndHostVerifier implements X509TrustManager, HostnameVerifier, ServerCertificateAndHostVerifier {
    private PinSet mPinSet;
    private HostnameVerifier mSystemHostVerifier;
    /**
     * Lowercase hex thumbprint to accept despite a system trust or hostname failure; when null,
     * checkServerTrusted and verify accept nothing through it.
     */
    private String mAllowedThumbprint;
    private X509TrustManager mSystemX509TrustManager;

    @Override
    public void init(int sdkVersion,PinSet pinSet) {

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        mPinSet = pinSet;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            // A TrustManagerFactory initialised with a null KeyStore uses the system's default
            // trust anchors.
            tmf.init((KeyStore) null);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Each X509TrustManager slot is replaced by this object and the system one is kept for
            // delegation; if there are several, the last one found is kept.
            for (int i = 0; i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    mSystemX509TrustManager = (X509TrustManager) trustManagers[i];
                    trustManagers[i] = this;
                }
            }

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            if (sdkVersion < 20) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory(context));
            } else {
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The hostname verifier is captured and replaced even if the SSL setup above threw. It is
        // read before being replaced, so verify delegates to the system verifier and not to
        // itself.
        mSystemHostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(this);
    }

    @Override
    public void setAllowedCertificateThumbprint(String tp){
        mAllowedThumbprint = tp;
    }

    @Override
    public boolean isValidCertificate(Certificate cert) {
        return mAllowedThumbprint.equals(getCertificateThumbprint(cert));
    }

    @Override
    public String getCertificateThumbprint(Certificate certificate) {
        String thumbprint = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] der = certificate.getEncoded();
            md.update(der);
            StringBuilder hexString = new StringBuilder();
            byte[] digest = md.digest();
            for (byte aDigest : digest) {
                byte b = aDigest;
                hexString.append(String.format("%02x", b & 0xff));
            }
            thumbprint = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return thumbprint;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        mSystemX509TrustManager.checkClientTrusted(x509Certificates, s);
    }

    /**
     * Uppercase hex with a space after each byte; for example {10, -1} gives "0A FF ".
     */
    private String byteToHex(final byte[] hash) {
        final StringBuilder result = new StringBuilder();
        for (byte b : hash) {
            result.append(String.format("%02X ", b));
        }
        return result.toString();
    }

    private void checkServerPublicKey(X509Certificate[] chain) throws CertificateException {

        // Pinning is skipped when there is no pin set, when it has no pins, or when its expiration
        // time is positive and already past. An expiration of 0 or less never expires.
        if (mPinSet == null || mPinSet.mPins.isEmpty() || (mPinSet.mExpirationTime > 0 && System.currentTimeMillis() > mPinSet.mExpirationTime)) {
            return;
        }

        Set<String> pinAlgorithms = mPinSet.getPinAlgorithms();
        // One MessageDigest per algorithm is created on first use and then reused; digest() resets
        // it, so each certificate is hashed from an empty state.
        Map<String, MessageDigest> alg2Digest = new HashMap<String, MessageDigest>(pinAlgorithms.size());
        // Any certificate in the chain, leaf or issuer, whose encoded public key hashes to a
        // pinned value under any pin algorithm accepts the chain at once.
        for (Certificate cert : chain) {
            final PublicKey key = cert.getPublicKey();
            // For an X.509 public key, getEncoded yields its SubjectPublicKeyInfo DER, which is
            // the input hashed for key pins.
            byte[] subjectPublicKeyInfo = key.getEncoded();
            for (String alg : pinAlgorithms) {
                MessageDigest md = alg2Digest.get(alg);
                if (md == null) {
                    try {
                        md = MessageDigest.getInstance(alg);
                    } catch (GeneralSecurityException e) {
                        // An unsupported pin algorithm ends the check with an unchecked exception
                        // instead of a CertificateException.
                        throw new RuntimeException(e);
                    }
                    alg2Digest.put(alg, md);
                }
                byteToHex(subjectPublicKeyInfo);
                byte[] pinDigest = md.digest(subjectPublicKeyInfo);
                Pin pin = new Pin(alg, pinDigest);
                if (mPinSet.mPins.contains(pin)) {
                    return;
                }
            }
        }

        // Reached when nothing matched, which includes an empty chain.
        throw new CertificateExceptionInvalidPublicKey();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        // Pins are checked first and outside the try, so a pin mismatch is thrown directly and the
        // thumbprint fallback cannot accept it.
        checkServerPublicKey(x509Certificates);
        try {
            mSystemX509TrustManager.checkServerTrusted(x509Certificates, s);
        }
        catch (CertificateException e) {
            // Only a system trust failure falls back to the thumbprint of the first certificate.
            // The exception thrown carries that thumbprint, which is null for an empty chain,
            // along with the system message.
            String tp = null;
            if (x509Certificates != null && x509Certificates.length > 0) {
                tp = getCertificateThumbprint(x509Certificates[0]);
            }
            if (mAllowedThumbprint == null || !mAllowedThumbprint.equals(tp)) {
                throw new CertificateExceptionWithInvalidThumbprint(e.getMessage(), tp);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystemX509TrustManager.getAcceptedIssuers();    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        // The system verifier is asked first; only when it fails is the peer's first certificate
        // compared by thumbprint.
        if (mSystemHostVerifier.verify(host, sslSession)) {
            return true;
        }

        String tp = null;
        try {
            Certificate[] certs = sslSession.getPeerCertificates();
            if (certs != null && certs.length > 0) {
                tp = getCertificateThumbprint(certs[0]);
            }
        }
        catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
        }
        return tp != null && tp.equals(mAllowedThumbprint);
    }
}
