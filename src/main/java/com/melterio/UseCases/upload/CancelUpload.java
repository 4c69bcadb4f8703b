/*
 * Request naming the upload to cancel by its id; the response carries nothing.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface CancelUpload extends UseCase<CancelUpload.Request, CancelUpload.Response> {
	public static class Response {
	}
	public static class Request {
		public int uploadId;
	}
}
