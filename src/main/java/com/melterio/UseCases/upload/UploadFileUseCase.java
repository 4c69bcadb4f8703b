/*
 * Starts an upload by handing the source path and destination href to the UploadManager from the
 * mapper. It returns an empty response once start returns.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;

public class UploadFileUseCase implements UploadFile {

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();
		UploadManager uploadManager = (UploadManager) mapper.getValueForKey(UploadManager.class);
		uploadManager.start(request.sourcePath, request.destinationHref);
		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.BACKGROUND_USE_CASE_TYPE;
	}
}
