package com.melterio.views;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * WebViewClient for the server's web pages. A page with a certificate error loads only when its
 * certificate is the one the user accepted for the server (checked by the
 * ServerCertificateAndHostVerifier); any other error cancels the load.
 */
public class SecureWebViewClient extends WebViewClient {

    private final Mapper mMapper;

    public SecureWebViewClient(Mapper mapper) {
        mMapper = mapper;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Looked up on each error, so it uses whichever verifier the mapper holds at that moment.
        ServerCertificateAndHostVerifier verifier = mMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
        Certificate certificate = toX509Certificate(error.getCertificate());
        // All three checks must pass to proceed. A missing verifier, an unreadable certificate or
        // a rejected one each cancel the load.
        if (verifier != null && certificate != null && verifier.isValidCertificate(certificate)) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    /**
     * Returns null when the certificate can't be read.
     */
    private static Certificate toX509Certificate(SslCertificate sslCertificate) {
        if (sslCertificate == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sslCertificate.getX509Certificate();
        }
        // Before API 29 the certificate is only reachable through its saved state.
        Bundle state = SslCertificate.saveState(sslCertificate);
        byte[] der = state.getByteArray("x509-certificate");
        // Without the encoded bytes nothing can be verified, so null is returned and the load is
        // cancelled.
        if (der == null) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            return null;
        }
    }
}
