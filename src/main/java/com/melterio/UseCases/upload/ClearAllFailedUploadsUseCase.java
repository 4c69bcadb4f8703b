/*
 * Asks the UploadManager from the mapper to clear its failed uploads and returns an empty
 * response. No id or filter is passed, so the whole failed list is targeted.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;

public class ClearAllFailedUploadsUseCase implements ClearAllFailedUploads {

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();
		UploadManager uploadManager = (UploadManager) mapper.getValueForKey(UploadManager.class);
		uploadManager.clearAllFailedUploads();

		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
