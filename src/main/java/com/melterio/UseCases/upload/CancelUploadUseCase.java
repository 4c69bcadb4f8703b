/*
 * Cancels an upload by passing its id to the BackgroundUploadHandler found in the mapper. The id
 * is not checked here, and the empty response is returned once the handler call returns.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;

public class CancelUploadUseCase implements CancelUpload {

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();
		BackgroundUploadHandler backgroundUploadHandler = (BackgroundUploadHandler) mapper.getValueForKey(BackgroundUploadHandler.class);
		backgroundUploadHandler.cancelUpload(request.uploadId);
		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
