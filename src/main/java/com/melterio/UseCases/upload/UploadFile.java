/*
 * Request giving a local source path and a destination href for a new upload; the response is
 * empty.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface UploadFile extends UseCase<UploadFile.Request, UploadFile.Response> {
	public static class Response {
	}
	public static class Request {
		public String sourcePath;
		public String destinationHref;
	}
}
