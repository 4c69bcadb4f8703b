/*
 * Holds the data encryption key in two forms: a cached clear key in memory, and a stored key under
 * the alias SNE_KEY. The stored key lives in a Java KeyStore serialized to the store file of the
 * security file system. getKeyStore loads that file, or an empty store when it is absent, and
 * flushKeyStore writes the whole store back, so every stored write rewrites the file.
 * getEncryptionKey prefers the cached key and falls back to the stored one. When a pin is set, the
 * stored key is the wrapped form, and only a successful pin check puts the clear key in the cache.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public class MelterioEncryptionKeyStore implements EncryptionKeyStore {


	private final static String STORE = "store";
	private final Mapper mMapper;
	/**
	 * Clear key cache; null until a store call sets it or it is loaded from the key store, and
	 * cleared by deleteEncryptionKey.
	 */
	private SecretKey mEncryptionKey;

	public MelterioEncryptionKeyStore(Mapper mapper) {
		mMapper = mapper;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void storeEncryptionKey(SecretKey wrapKeyToStore) throws EpicException {
		try {
			KeyStore keyStore = getKeyStore();

			KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(wrapKeyToStore);
			KeyStore.ProtectionParameter protParam = null;
			Device androidDevice = mMapper.getValueForKey(Device.class);
			// Below SDK level 17 the entry gets an empty password protection; from 17 on it is set
			// with no protection parameter.
			if (androidDevice.getSdkLevel() < 17) {
				protParam = new KeyStore.PasswordProtection(new char[0]);
				keyStore.setEntry("SNE_KEY", secretKeyEntry, protParam);
			} else {
				keyStore.setEntry("SNE_KEY", secretKeyEntry, null);
			}
			flushKeyStore(keyStore);

		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
			throw new EpicException(EpicException.EpicErrorCode.FAILED_GENERATE_ENCRYPTION_KEY);
		}
	}

	@Override
	public void storeEncryptionKey(SecretKey wrapKeyToStore, SecretKey clearKeyToUse)
			throws EpicException {
		// The cache is set before the entry is written, so with a pin the cache holds the clear
		// key while the file holds the wrapped one.
		mEncryptionKey = clearKeyToUse;
		storeEncryptionKey(wrapKeyToStore);

	}

	@Override
	public void storeEncryptionClearKey(SecretKey clearKey) {
		mEncryptionKey = clearKey;
	}

	@Override
	public void deleteEncryptionKey() {
		getFileSystem().delete(STORE);
		mEncryptionKey = null;
	}

	@Override
	public SecretKey getEncryptionKey() {
		if (mEncryptionKey != null) {
			return mEncryptionKey;
		}

		// With nothing cached, the stored key is cached as it is; with a pin set, that is the
		// wrapped key until validation replaces it.
		mEncryptionKey = getStoredEncryptionKey();
		return mEncryptionKey;

	}

	@Override
	public SecretKey getStoredEncryptionKey() {

		KeyStore keyStore;

		try {
			keyStore = getKeyStore();
			KeyStore.SecretKeyEntry entry =
					(KeyStore.SecretKeyEntry) keyStore.getEntry("SNE_KEY", null);
			if (entry != null) {
				return entry.getSecretKey();
			}
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
				| EpicException | UnrecoverableEntryException e) {
			// Any load or lookup failure is reported as no key, the same as a missing entry.
			return null;
		}

		return null;
	}

	private KeyStore getKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, EpicException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		SecurityFileSystem sfs = getFileSystem();

		File requestedFile = sfs.newFile(STORE);
		// if there is not a stored keyfile in store file
		if (!requestedFile.exists()) {
			keyStore.load(null);

		} else {
			InputStream inputStream = sfs.getFileInputStream(STORE);
			char[] password = null;
			keyStore.load(inputStream, password);
		}
		return keyStore;
	}

	private void flushKeyStore(KeyStore keyStore)
			throws EpicException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
			IOException {
		SecurityFileSystem sfs = getFileSystem();
		sfs.create(STORE);
		OutputStream outputStream = sfs.getFileOutputStream(STORE);
		keyStore.store(outputStream, null);
	}

	private SecurityFileSystem getFileSystem() {
		return (SecurityFileSystem) mMapper.<FileSystemManager>getValueForKey(FileSystemManager.class)
				.getFileSystemById(FileSystemManager.SECURITY_FILE_SYSTEM_ID);
	}
}
