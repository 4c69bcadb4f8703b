/*
 * Upload record with an id and name, shared by three states. Failed adds an error code and
 * message, Active adds progress and size, and Recent adds a time and a target path.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;

public class FileUploadModel {
	public int uploadId;
	public String name;

	public static class Failed extends FileUploadModel
	{
		public EpicException.EpicErrorCode reason;
		public String message;
	}


	public static class Active extends FileUploadModel
	{
		public int progress;
		public long size;
	}

	public static class Recent extends FileUploadModel
	{
		public long time;
		public String targetPath;
	}
}
