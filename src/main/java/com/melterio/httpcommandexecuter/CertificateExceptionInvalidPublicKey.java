/*
 * Certificate exception thrown when no public key in a server chain matches any configured pin.
 */
package com.melterio.httpcommandexecuter;

import java.security.cert.CertificateException;

public class CertificateExceptionInvalidPublicKey extends CertificateException {
}
