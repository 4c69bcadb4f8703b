package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

import javax.crypto.SecretKey;

/**
 * Keeps the working encryption key and a stored copy of it, which are read through separate
 * getters.
 */
public interface EncryptionKeyStore {

    SecretKey getEncryptionKey();
    void storeEncryptionKey(SecretKey secretKey) throws EpicException;
    /**
     * Takes the key being replaced as well as the new one.
     */
    void storeEncryptionKey(SecretKey secretKey, SecretKey oldKey) throws EpicException;
    void deleteEncryptionKey();
    SecretKey getStoredEncryptionKey();

    void storeEncryptionClearKey(SecretKey clearKey);
}
