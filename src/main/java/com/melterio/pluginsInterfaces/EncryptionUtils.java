/*
 * Wraps streams so that data read through them is decrypted and data written through them is
 * encrypted; generateSecretKey creates the key and can throw EpicException.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

import java.io.InputStream;
import java.io.OutputStream;

public interface EncryptionUtils {
    public InputStream getDecryptInputStream(InputStream inputStream);
    public OutputStream getEncryptOutputStream(OutputStream outputStream);
    public void generateSecretKey() throws EpicException;
}
