/*
 * Pass-through encryption: key generation does nothing and both stream wrappers return the given
 * stream unchanged, so data is stored as plain bytes.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.pluginsInterfaces.EncryptionUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class MelterioNoEncryptionUtils implements EncryptionUtils {

	@Override
	public void generateSecretKey() throws EpicException {
		// do nothing
	}

	@Override
	public OutputStream getEncryptOutputStream(OutputStream outputStream) {
		return outputStream;
	}

	@Override
	public InputStream getDecryptInputStream(InputStream inputStream) {
		return inputStream;
	}

}
