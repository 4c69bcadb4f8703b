/*
 * Runs a search by first recording the query as a recent search and then opening the folder
 * through OpenFolderEpic with the query attached. The folder type is chosen from the href, and the
 * opened FolderInfo is returned as the search result.
 */
package com.melterio.UseCases.search;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;

public class SearchInFolderUseCase implements SearchInFolder {

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		// This runs first, so the query is saved even if opening the folder later throws. A null
		// query leaves recent searches untouched, because the add step is skipped.
		addQueryToRecentSearches(request, mapper);

		Response response = new SearchInFolder.Response();
		OpenFolder.Request fetchFolderRequest = new OpenFolder.Request();
		fetchFolderRequest.getDeleted = request.showDeleted;
		fetchFolderRequest.pathToOpen = request.folderHref;
		fetchFolderRequest.searchQuery = request.query;
		fetchFolderRequest.folderChangeListener = request.folderChangeListener;

		// folderHref must be non-null. "backups" or "backups/x" give BACKUP, while "backups2" or
		// "docs/backups" give PERSONAL.
		if (!(request.folderHref.equals("backups") || request.folderHref.startsWith("backups/")))
		{
			fetchFolderRequest.folderType = OpenFolder.FolderType.PERSONAL;
		}
		else
		{
			fetchFolderRequest.folderType = OpenFolder.FolderType.BACKUP;
		}

		OpenFolderEpic openFolderEpic = new OpenFolderEpic();
		OpenFolder.Response openFolderResponse = openFolderEpic.startRequest(fetchFolderRequest, mapper);

		response.searchInfo = openFolderResponse.folderInfo;
		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.BACKGROUND_USE_CASE_TYPE;
	}

	private void addQueryToRecentSearches(Request request, Mapper mapper) throws EpicException {
		RecentSearches.Request addRecentSearchRequest = new RecentSearches.Request();
		addRecentSearchRequest.addRecentSearch = request.query;
		RecentSearchesUseCase recentSearchesUseCase = new RecentSearchesUseCase();
		recentSearchesUseCase.startRequest(addRecentSearchRequest, mapper);
	}
}
