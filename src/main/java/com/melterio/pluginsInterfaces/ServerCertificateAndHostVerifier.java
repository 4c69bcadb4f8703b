package com.melterio.pluginsInterfaces;

import com.melterio.basic.dataTypes.networkSecConfig.PinSet;

import java.security.cert.Certificate;

/**
 * Checks server certificates against the pin set, or an allowed thumbprint.
 */
public interface ServerCertificateAndHostVerifier {

    boolean isValidCertificate(Certificate certificate);
    String getCertificateThumbprint(Certificate certificate);

    /**
     * Sets the pinning rules that later certificate checks use.
     */
    void init(int sdkVersion, PinSet pinSet);
    void setAllowedCertificateThumbprint(String allowedCertificateThumbprint);
}
