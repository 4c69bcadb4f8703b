/*
 * Request naming a failed upload to retry by its id; the response carries nothing.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface RetryFailedUpload extends UseCase<RetryFailedUpload.Request, RetryFailedUpload.Response> {
	public static class Response
	{
	}

	public static class Request
	{
		public int uploadId;
	}
}
