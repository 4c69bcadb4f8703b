/*
 * Empty request and response for clearing every failed upload at once.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface ClearAllFailedUploads extends UseCase<ClearAllFailedUploads.Request, ClearAllFailedUploads.Response> {
	public static class Response
	{

	}

	public static class Request
	{
	}
}
