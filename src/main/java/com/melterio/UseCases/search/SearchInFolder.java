/*
 * Inputs and output of a folder search: the folder href and query, whether deleted items are
 * included, and a listener passed through for folder changes. The result comes back as FolderInfo.
 */
package com.melterio.UseCases.search;

import com.melterio.UseCases.UseCase;
import com.melterio.basic.FolderInfo;
import com.melterio.pluginsInterfaces.Session;

public interface SearchInFolder extends UseCase<SearchInFolder.Request, SearchInFolder.Response> {
	public static class Response {
		public FolderInfo searchInfo;
	}

	public static class Request {
		public String folderHref;
		public String query;
		public boolean showDeleted;
		public Session.FolderChangeListener folderChangeListener;
	}
}
