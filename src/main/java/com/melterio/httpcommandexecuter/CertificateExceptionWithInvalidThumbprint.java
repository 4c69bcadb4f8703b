/*
 * Certificate exception that carries the thumbprint of a rejected server certificate, which may be
 * null, next to the trust failure message.
 */
package com.melterio.httpcommandexecuter;

import java.security.cert.CertificateException;

public class CertificateExceptionWithInvalidThumbprint extends CertificateException {

    private String mThumbprint;

    public CertificateExceptionWithInvalidThumbprint(String msg,String thumbprint)
    {
        super(msg);
        mThumbprint = thumbprint;
    }

    public String getThumbprint() {
        return mThumbprint;
    }
}
