/*
 * Request and response shapes for the recent-search list. A null Request field skips that edit,
 * and deletedIndex stays null unless an entry was removed.
 */
package com.melterio.UseCases.search;

import com.melterio.UseCases.UseCase;

public interface RecentSearches extends UseCase<RecentSearches.Request, RecentSearches.Response> {
	public static class Request {
		public String addRecentSearch;
		public String deleteRecentSearch;
	}

	public static class  Response {
		public String[] recentSearches;
		public Integer deletedIndex;
	}
}
