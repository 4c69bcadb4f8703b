/*
 * Protects the stored encryption key with a pin code. The pin and a random salt derive a
 * password-based key, which wraps the clear encryption key before it goes back into the key store,
 * and the salt file marks that a pin exists. validate unwraps the stored key with the pin and
 * caches the clear key, setting a validated flag. A countdown started on moving to the background
 * clears that flag after a minute, and the timer fields are shared with the timer thread under
 * mSyncLock.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.PinCodeUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MelterioPinCodeUtils implements PinCodeUtils, AndroidBackgroundListener {

	private final EncryptionKeyStore mEncryptionKeyStore;
	private final SecurityFileSystem mSecurityFileSystem;
	private boolean mIsPinCodeValidated; // indicate if the pin code give is validated with
	// SNE_KEY
	private Object mSyncLock = new Object();
	private boolean timerRunning = false;
	private boolean stopTimer = false;

	public MelterioPinCodeUtils(EncryptionKeyStore encryptionKeyStore,
			SecurityFileSystem securityFileSystem) {
		mEncryptionKeyStore = encryptionKeyStore;
		mSecurityFileSystem = securityFileSystem;
		mIsPinCodeValidated = false;
	}

	@Override
	public void setPinCode(String pinCode) throws EpicException {
		//store salt, and generate pinToKey
		byte[] salt = generateSalt();
		// Wrapping comes first, so a failure there throws before any salt file exists and
		// isExistPinCode stays false.
		updatePinCode(pinCode, salt);
		try {
			mSecurityFileSystem.createSalt(salt);
		} catch (EpicException e) {
			// Without a salt there is no pin: the clear key is stored back, as removePinCode does.
			mEncryptionKeyStore.storeEncryptionKey(mEncryptionKeyStore.getEncryptionKey());
			throw e;
		}

		mIsPinCodeValidated = true;
	}

	@Override
	public void removePinCode() throws EpicException {
		SecretKey clearEncryptionKey = mEncryptionKeyStore.getEncryptionKey();

		//store the clear SNE_KEY
		mEncryptionKeyStore.storeEncryptionKey(clearEncryptionKey);
		mSecurityFileSystem.deleteSalt();

		mIsPinCodeValidated = false;
	}

	@Override
	public boolean validate(String pinCode) {

		// The stored entry holds the wrapped bytes as an AES key spec built by updatePinCode, so
		// its encoding is what gets unwrapped.
		SecretKey encryptionKey = mEncryptionKeyStore.getStoredEncryptionKey();
		byte[] salt = mSecurityFileSystem.getSalt();

		try {
			Key wrapKeyFromPin = pinCodeToPDK(pinCode, salt);
			Cipher cipher;

			cipher = Cipher.getInstance(WRAP_KEY_FACTORY_ALGORITHM);
			cipher.init(Cipher.UNWRAP_MODE, wrapKeyFromPin);

			SecretKey ce =
					(SecretKey) cipher.unwrap(encryptionKey.getEncoded(), WRAP_KEY_FACTORY_ALGORITHM, Cipher.SECRET_KEY);

			//success to unwrap key, so pin code is OK, then store it as "clear key"
			mEncryptionKeyStore.storeEncryptionClearKey(ce);

		} catch (InvalidKeyException e) {
			// Wrong pin code
			return false;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException e) {
			// internal error
			Logger.log(Logger.ERROR, "MelterioPinCodeUtils:validate", "Failed to validate pin code, error " +
					e.toString());
			return false;
		}

		mIsPinCodeValidated = true;
		return true;
	}

	@Override
	public boolean isExistPinCode() {
		byte[] salt = mSecurityFileSystem.getSalt();
		return salt != null;
	}

	@Override
	public boolean shouldValidatePinCode() {
		// True only when a salt file exists and neither setPinCode nor validate has succeeded
		// since the flag was last cleared.
		return isExistPinCode() && !mIsPinCodeValidated;
	}

	@Override
	public void updatePinCode(String pinCode) throws EpicException {
		// Re-wraps the current clear key under the new pin with the salt already on disk, so the
		// salt file is left unchanged.
		byte[] salt = mSecurityFileSystem.getSalt();
		updatePinCode(pinCode, salt);
	}

	private byte[] generateSalt() {

		int RANDOM_NUM_BYTES = 20;
		int SALT_LEN = 8;

		SecureRandom randomSeed = new SecureRandom();
		byte[] seed = randomSeed.generateSeed(RANDOM_NUM_BYTES);

		SecureRandom random = new SecureRandom(seed);
		byte[] salt = new byte[SALT_LEN];
		random.nextBytes(salt);
		return salt;
	}

	private Key pinCodeToPDK(String pinCode, byte[] salt)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Validation re-derives the key the same way, so changing the iterations, length or
		// algorithm leaves keys wrapped earlier unrecoverable with the same pin.
		int ITERATIONS = 1000;
		int KEY_LENGTH = 256;

		PBEKeySpec pbeKeySpec =
				new PBEKeySpec(pinCode.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(WRAP_KEY_FACTORY_ALGORITHM);
		return secretKeyFactory.generateSecret(pbeKeySpec);
	}

	private void updatePinCode(String pinCode, byte[] salt) throws EpicException {
		// Reads the cached key, so when a pin is already set a prior validate is what makes this
		// the clear key.
		SecretKey encryptionKey = mEncryptionKeyStore.getEncryptionKey();

		try {
			Key wrapKeyFromPin = pinCodeToPDK(pinCode, salt);
			Cipher cipher = Cipher.getInstance(WRAP_KEY_FACTORY_ALGORITHM);
			cipher.init(Cipher.WRAP_MODE, wrapKeyFromPin);
			byte[] encryptedBytes = cipher.wrap(encryptionKey);

			SecretKey secretKey =
					new SecretKeySpec(encryptedBytes, 0, encryptedBytes.length, KEY_GENERATE_ALGORITHM);

			// Deleting removes the store file and the cache, so the store is rebuilt empty and
			// gets only the wrapped entry, while the clear key is cached again.
			mEncryptionKeyStore.deleteEncryptionKey();
			mEncryptionKeyStore.storeEncryptionKey(secretKey, encryptionKey);

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | InvalidKeySpecException e) {
			throw new EpicException(EpicException.EpicErrorCode.FAILED_SET_PIN_CODE);
		}
	}

	private static final String WRAP_KEY_FACTORY_ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC"; //$NON-NLS-1$
	private static final String CIPHER_ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC"; //$NON-NLS-1$
	private static final String KEY_GENERATE_ALGORITHM = "AES";
	/**
	 * Seconds in the background before the validated flag is cleared; the countdown checks once
	 * per second.
	 */
	private static final int BACKGROUND_TIMER_THRESHOLD_SECONDS = 60;


	@Override
	public void onMovingBackground() {
		synchronized (mSyncLock) {

			if (isExistPinCode()) {
				// A repeated background move while a countdown runs reuses it, clearing any
				// pending stop request instead of starting another thread.
				if (!timerRunning) {
					startCodeLockingCountDown();
				} else {
					stopTimer = false;
				}

			}
		}
	}

	private void startCodeLockingCountDown() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < BACKGROUND_TIMER_THRESHOLD_SECONDS; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (mSyncLock) {
						// A foreground event during any one-second sleep ends the countdown with
						// the flag left as it was.
						if (stopTimer) {
							timerRunning = false;
							break; // exit the timer thread without any
							// action
						}
						// At i = 59, after about 60 one-second sleeps, the flag is cleared, so
						// shouldValidatePinCode asks for the pin again.
						if (i == BACKGROUND_TIMER_THRESHOLD_SECONDS - 1) {
							synchronized (mSyncLock) {
								timerRunning = false;
								mIsPinCodeValidated = false;
								break; // exit the timer thread
							}
						}
					}
				}
				return;
			}
		});
		stopTimer = false;
		timerRunning = true;
		t.start();
	}

	@Override
	public void onComingForeground() {
		synchronized (mSyncLock) {
			// Only requests a stop; the thread notices it after its current sleep, up to a second
			// later.
			stopTimer = true;
		}
	}
}
