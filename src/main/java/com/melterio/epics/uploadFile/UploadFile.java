/*
 * Defines the upload epic's input, which is a destination path, an open stream with its size and
 * name, and an optional progress listener; the response carries nothing.
 */
package com.melterio.epics.uploadFile;

import com.melterio.epics.Epic;

import java.io.InputStream;

public interface UploadFile extends Epic<UploadFile.Request, UploadFile.Response> {

	public class Request {
		public String dstFilePath;
		public InputStream fileInputStream;
		public long fileSize;
		public String fileName;
		public UploadProgressListener progressListener;
	}

	public class Response {
	}

	public interface UploadProgressListener {
		void onProgress(Long mTotal, Long mCurrent);
	}
}
