/*
 * Retries an upload by passing its id to the BackgroundUploadHandler from the mapper and returns
 * an empty response once that call returns. The id is forwarded without any check.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;

public class RetryFailedUploadUseCase implements RetryFailedUpload {

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();
		BackgroundUploadHandler backgroundUploadHandler = (BackgroundUploadHandler) mapper.getValueForKey(BackgroundUploadHandler.class);
		backgroundUploadHandler.retryUpload(request.uploadId);
		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
