/*
 * Encrypts and decrypts streams with AES in CBC mode under the key from the encryption key store,
 * and creates that key. generateSecretKey makes a 256-bit AES key and hands it to the store. The
 * encrypt wrapper writes a fresh 16-byte IV at the head of the target stream, and the decrypt
 * wrapper reads those 16 bytes back before building its cipher, so both must see the same stream
 * layout. Either wrapper returns null when no key is available or cipher setup fails.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class MelterioEncryptionUtils implements EncryptionUtils {

	private final EncryptionKeyStore mEncryptionKeyStore;

	public MelterioEncryptionUtils(EncryptionKeyStore encryptionKeyStore) {
		mEncryptionKeyStore = encryptionKeyStore;
	}

	@Override
	public void generateSecretKey() throws EpicException {
		KeyGenerator keyGen = null;
		SecureRandom random = new SecureRandom();
		try {
			keyGen = KeyGenerator.getInstance(KEY_GENERATE_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new EpicException(EpicException.EpicErrorCode.FAILED_GENERATE_ENCRYPTION_KEY);
		}

		keyGen.init(256, random);
		SecretKey secretKey = keyGen.generateKey();

		// The single-argument store writes this new clear key as the stored entry and does not
		// touch the cached key.
		mEncryptionKeyStore.storeEncryptionKey(secretKey);
	}

	@Override
	public OutputStream getEncryptOutputStream(OutputStream outputStream) {
		Key key = mEncryptionKeyStore.getEncryptionKey();

		if (key != null) {
			try {
				SecureRandom randomSeed = new SecureRandom();
				byte[] initVector = randomSeed.generateSeed(IV_LEN);
				IvParameterSpec ivspec = new IvParameterSpec(initVector);

				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM); //$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
				// the IV is written in clear ahead of the encrypted data
				outputStream.write(initVector, 0, initVector.length);

				// Closing the returned stream is what writes the final padded block, because PKCS7
				// padding completes only at the end.
				return new CipherOutputStream(outputStream, cipher);
			} catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidAlgorithmParameterException | InvalidKeyException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public InputStream getDecryptInputStream(InputStream inputStream) {
		Key key = mEncryptionKeyStore.getEncryptionKey();

		if (key != null) {
			try {
				byte[] initVector = new byte[IV_LEN];
				// The IV is taken from the first 16 bytes, so the stream must start at data
				// written by getEncryptOutputStream.
				inputStream.read(initVector, 0, initVector.length);

				IvParameterSpec ivspec = new IvParameterSpec(initVector);

				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM); //$NON-NLS-1$
				cipher.init(Cipher.DECRYPT_MODE, key, ivspec);

				return new CipherInputStream(inputStream, cipher);
			} catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidAlgorithmParameterException | InvalidKeyException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding"; //$NON-NLS-1$
	private static final String KEY_GENERATE_ALGORITHM = "AES";

	private static int IV_LEN = 16;

}
