/*
 * Keeps a most-recent-first list of at most five search strings in UserParamsStorage. startRequest
 * loads the stored set into a list, applies an optional delete and then an optional add, and
 * writes the list back only if one of them changed it. It returns the resulting order. Adding a
 * string that is already present moves it to the front instead of duplicating it.
 */
package com.melterio.UseCases.search;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class RecentSearchesUseCase implements RecentSearches {
	public static final int MAX_NUMBER_OF_ENTRIES = 5;

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new RecentSearches.Response();
		boolean isSetWasUpdated = false;
		UserParamsStorage userParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
		// The working copy is an ArrayList so entries can be removed and inserted by index; its
		// order follows the stored set's iteration order.
		ArrayList<String> recentSearches = getRecentSearches(userParamsStorage);

		if (null != request.deleteRecentSearch) {
			// The reported index is the entry's position in the list as loaded, before it was
			// removed.
			int removedIndex = removeRecentSearch(request, recentSearches);
			if (-1 != removedIndex) {
				response.deletedIndex = removedIndex;
				isSetWasUpdated = true;
			}
		}

		if (null != request.addRecentSearch) {
			// Delete runs before add, so a request naming the same string in both ends with that
			// string at the front.
			isSetWasUpdated = addRecentSearch(request, recentSearches);
		}

		if (isSetWasUpdated) {
			// The list is written back only when it changed, and its order is carried over in a
			// LinkedHashSet.
			userParamsStorage.storeRecentSearches(new LinkedHashSet<String>(recentSearches));
		}

		response.recentSearches = recentSearches.toArray(new String[recentSearches.size()]);

		return response;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> getRecentSearches(UserParamsStorage userParamsStorage) {
		Set<String> recentSearchesSet = userParamsStorage.getRecentSearches();
		if (null == recentSearchesSet) {
			recentSearchesSet = new LinkedHashSet<String>();
		}

		return new ArrayList<String>(recentSearchesSet);
	}

	private int removeRecentSearch(Request request, ArrayList<String> recentSearches) {
		int removedIndex = recentSearches.indexOf(request.deleteRecentSearch);
		if (-1 != removedIndex) {
			recentSearches.remove(removedIndex);
		}

		return removedIndex;
	}

	private boolean addRecentSearch(Request request, ArrayList<String> recentSearches) {
		if (recentSearches.contains(request.addRecentSearch)) {
			recentSearches.remove(request.addRecentSearch);
		}

		// Example: adding f to [a,b,c,d,e] drops e and gives [f,a,b,c,d]. Adding c instead first
		// removes c, which leaves four entries, so nothing is trimmed and the result is
		// [c,a,b,d,e].
		if (MAX_NUMBER_OF_ENTRIES == recentSearches.size()) {
			recentSearches.remove(recentSearches.size() - 1);
		}

		recentSearches.add(0, request.addRecentSearch);

		return true;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
