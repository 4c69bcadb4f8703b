/*
 * Snapshot of uploads split into active, recent and failed lists, with an optional listener for
 * later changes.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

import java.util.List;

public interface GetUploadsInfo extends UseCase<GetUploadsInfo.Request, GetUploadsInfo.Response> {
	/**
	 * Callbacks for upload events, each receiving the FileUploadModel subtype for that event;
	 * clearAllFailedUploads carries no data.
	 */
	public interface UploadUpdatesListener {
		void onUploadProgress(FileUploadModel.Active fileUploadModel);
		void onUploadFailed(FileUploadModel.Failed fileUploadModel);
		void onUploadSucceed(FileUploadModel.Recent fileUploadModel);
		void onUploadCanceled(FileUploadModel.Active fileUploadModel);
		void onRetryUpload(FileUploadModel.Active fileUploadModel);
		void clearAllFailedUploads();
	}

	public static class Request
	{
		public UploadUpdatesListener updatesListener;
	}

	public static class Response
	{
		public List<FileUploadModel.Active> listOfActiveUpload;
		public List<FileUploadModel.Recent> listOfRecentUploads;
		public List<FileUploadModel.Failed> listOfFailedUploads;
	}
}
