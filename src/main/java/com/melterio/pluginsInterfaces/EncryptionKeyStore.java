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
     * Takes the clear key to use as well as the wrapped key to store.
     */
    void storeEncryptionKey(SecretKey wrapKeyToStore, SecretKey clearKeyToUse) throws EpicException;
    void deleteEncryptionKey();
    SecretKey getStoredEncryptionKey();

    void storeEncryptionClearKey(SecretKey clearKey);
}
