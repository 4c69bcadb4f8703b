/*
 * Keeps settings as Java-serialized maps of string keys to objects in the file helper's settings
 * area, with paths resolved through settingsPath. getSettingContent reads one map back, and
 * setSettingContent replaces a file's content with one map. Any caught read failure is logged as a
 * warning and reported as null rather than thrown.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class SettingsFileSystem extends FileSystem {

	private final FileHelper mFileHelper;

	public SettingsFileSystem(FileHelper fileHelper, Mapper mapper) {
		super(fileHelper, mapper);
		mFileHelper = fileHelper;
	}

	@Override
	protected String getActualPath(String path) {
		return mFileHelper.settingsPath(path);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getSettingContent(String settingsPath) {

		HashMap<String, Object> fileContent;

		try {
			// A null stream means the file could not be opened, which callers see the same as an
			// unreadable file.
			InputStream inputStream = getFileInputStream(settingsPath);
			if (inputStream == null)
				return null;
			ObjectInputStream objectStream = new ObjectInputStream(inputStream);

			// The cast assumes the file holds a HashMap written by setSettingContent.
			fileContent = (HashMap<String, Object>) objectStream.readObject();
			objectStream.close();
		} catch (IOException | ClassNotFoundException | EpicException e) {
			Logger.log(Logger.WARNING, getClass().getSimpleName(),
					"getSettingContent: catch exception " + e.toString());
			return null;
		}

		return fileContent;
	}

	public void setSettingContent(String settingsPath, HashMap<String, Object> content) throws EpicException {
		OutputStream outputStream = getFileOutputStream(settingsPath);
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(content);

		} catch (IOException e) {
			Logger.log(Logger.WARNING, getClass().getSimpleName(),
					"setSettingContent 1: catch exception " + e.toString());
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.flush();
					objectOutputStream.close();
				} catch (IOException e) {
					Logger.log(Logger.WARNING, getClass().getSimpleName(),
							"setSettingContent 2: catch exception " + e.toString());
				}
			}
		}
	}
}
