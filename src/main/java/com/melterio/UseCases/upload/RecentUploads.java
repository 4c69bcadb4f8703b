/*
 * Request and response for the recent-uploads list. A null addRecentUpload only reads the list,
 * while a non-null one is prepended to it.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;
import com.melterio.basic.UploadManager;

public interface RecentUploads extends UseCase<RecentUploads.Request, RecentUploads.Response> {

	public static class Request {
		public UploadManager.TaskData addRecentUpload;
	}

	public static class Response {
		public FileUploadModel.Recent[] recentUploads;
	}
}
