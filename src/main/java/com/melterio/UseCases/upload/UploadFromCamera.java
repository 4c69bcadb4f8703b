/*
 * Request naming a file by its path within an external file system, that file system's id, and the
 * destination folder to upload it into.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface UploadFromCamera extends UseCase<UploadFromCamera.Request, UploadFromCamera.Response> {
	public static class Response {
	}
	public static class Request {
		public String externalFilePath;
		public int externalFileSystemId;
		public String destinationFolder;
	}
}
