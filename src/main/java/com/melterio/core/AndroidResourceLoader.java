/*
 * Loads resources from the cloud file system found through the Mapper's FileSystemManager: images
 * are decoded by BitmapUtils, and PDFs are returned as a File. The mapper must already hold a
 * FileSystemManager when either load method is called.
 */
package com.melterio.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.ResourceLoader;
import com.melterio.views.BitmapUtils;

import java.io.File;

public class AndroidResourceLoader implements ResourceLoader {

	private final Context mContext;
	private final Mapper mMapper;

	public AndroidResourceLoader(Context context, Mapper mapper) {
		mContext = context;
		mMapper = mapper;
	}

	@Override
	public Object loadBitmap(String resourcePath) {
		// The screen's pixel size is passed as the target dimensions for decoding the bitmap.
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		int height = mContext.getResources().getDisplayMetrics().heightPixels;
		FileSystem fileSystem = ((FileSystemManager)mMapper.getValueForKey(FileSystemManager.class)).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
		Bitmap bitmap = BitmapUtils.getBitmap(fileSystem, resourcePath, width, height);
		return bitmap;
	}

	@Override
	public Object loadPdf(String resourcePath) {
		FileSystem fileSystem = ((FileSystemManager)mMapper.getValueForKey(FileSystemManager.class)).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
		File file = fileSystem.newFile(resourcePath);
		// A missing file gives null rather than a File that does not exist.
		return file.exists() ? file : null;
	}

}
