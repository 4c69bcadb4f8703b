/*
 * Resolves every relative name through the file helper's securityPath, overriding getActualPath,
 * so this file system works only inside the security area. The two stream getters swallow
 * FileNotFoundException and return null, so callers must test for null. A fixed salt file is
 * written by createSalt, read back whole by getSalt and removed by deleteSalt. A null from getSalt
 * is what the pin code logic treats as no pin being set.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SecurityFileSystem extends FileSystem {

	private static final String SALT_FILE_NAME = "salt.bin";
	private final FileHelper mFileHelper;

	public SecurityFileSystem(FileHelper fileHelper, Mapper mapper) {
		super(fileHelper, mapper);
		mFileHelper = fileHelper;
	}

	@Override
	protected String getActualPath(String path) {
		return mFileHelper.securityPath(path);
	}

	@Override
	public InputStream getFileInputStream(String filePath) {
		InputStream inputStream = null;
		try {
			inputStream = mFileInterface.getInputStream(mFileHelper.securityPath(filePath));
		} catch (FileNotFoundException e) {}

		return inputStream;
	}

	@Override
	public OutputStream getFileOutputStream(String filePath) {

		OutputStream outputStream = null;
		try {
			outputStream = mFileInterface.getFileFileOutputStream(null, mFileHelper.securityPath(filePath));
		} catch (FileNotFoundException e) {}

		return outputStream;
	}

	/**
	 * Throws FAILED_SET_PIN_CODE only when the stream cannot be opened; a write failure is printed
	 * and the method still returns normally after closing.
	 */
	public void createSalt(byte[] salt) throws EpicException {
		OutputStream outputStream = getFileOutputStream(SALT_FILE_NAME);
		if (outputStream == null) {
			throw new EpicException(EpicException.EpicErrorCode.FAILED_SET_PIN_CODE);
		}
		try {
			// The stream was opened above, so it is not null here.
			outputStream.write(salt);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public void deleteSalt() {
		delete(SALT_FILE_NAME);
	}

	public byte[] getSalt() {

		File requestedFile = newFile(SALT_FILE_NAME);
		byte[] salt = null;

		if (!requestedFile.exists()) {
			return null;
		}

		InputStream inputStream = getFileInputStream(SALT_FILE_NAME);

		// The buffer is sized from the file length, so a short read, for example 5 of 8 bytes,
		// counts as no salt and returns null.
		int saltLength = (int) requestedFile.length();
		salt = new byte[saltLength];
		try {
			int readBytes = inputStream.read(salt);
			if (readBytes != saltLength) {
				return null;
			}

			return salt;
		} catch (IOException e) {
			return null;
		}
	}

}
