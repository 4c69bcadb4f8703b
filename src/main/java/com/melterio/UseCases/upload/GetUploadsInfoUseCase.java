/*
 * Builds the uploads snapshot. The active and failed lists come from UploadManager, while recent
 * uploads are parsed from UserParamsStorage through RecentUploadsUseCase. A listener in the
 * request is handed to UploadManager before any list is read.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class GetUploadsInfoUseCase implements GetUploadsInfo
{

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException
	{
		Response response = new Response();

		UploadManager uploadManager = (UploadManager) mapper.getValueForKey(UploadManager.class);
		// A null listener leaves whatever listener UploadManager already has untouched by this
		// call.
		if (null != request.updatesListener)
		{
			uploadManager.setUploadsListener(request.updatesListener);
		}

		response.listOfActiveUpload = uploadManager.getActiveUploads();

		UserParamsStorage userParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
		response.listOfRecentUploads = RecentUploadsUseCase.getRecentUploads(userParamsStorage);

		response.listOfFailedUploads = uploadManager.getFailedUploads();

		return response;
	}

	@Override
	public UseCaseType getUseCaseType()
	{
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
