/*
 * Drives the search screen: the constructor loads sort settings, and showSearch fills recent
 * searches, a location hint and tabs from the starting href. Searches go through the use case
 * runner with this object as handler. Later changes to the searched folder arrive through a
 * session listener that posts to the UI thread. Both paths end in handleResponse, which stores the
 * result in mLastSearchResult, makes it the items browser's folder and maps each item to a
 * SearchViewModel. openItem and openItemInfo index into that stored result. The view is held
 * weakly, and most calls skip the view once it has been cleared.
 */
package com.melterio.search;

import android.content.Context;

import com.cloudboxshare.R;
import com.melterio.UseCases.search.RecentSearches;
import com.melterio.UseCases.search.SearchInFolder;
import com.melterio.basic.EpicException;
import com.melterio.basic.EpicException.EpicErrorCode;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewFlows;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class  SearchPresenter implements SearchContract.UserActionsListener, UseCaseRunner.ResponseHandler<SearchInFolder.Response> {
    private final Context mContext;
    private final WeakReference<SearchContract.View> mSearchViewWeakReference;
    private final Mapper mMapper;
	/**
	 * Latest search result, replaced by every response even when it is null or empty; openItem and
	 * openItemInfo index into its items.
	 */
	private FolderInfo mLastSearchResult;
	private boolean mIsSortOrderIsAscending;
	private int mSortMethod;
	/**
	 * Query of the last started search; tabChanged reruns it, and queryChanged sets it to null so
	 * a later tab switch does nothing until a new search starts.
	 */
	private String mLastQuery;
    /**
     * Folder searched when the all tab is active: empty by default, and set by
     * initSearchTabsAndRootHref to "backups", the shared-with-me href or empty.
     */
    private String mRootHref;
    /**
     * Set by refreshSearchInFolder and cleared by the next response or exception, which also hides
     * the refresh indication.
     */
    private boolean mIsRefreshing;
    /**
     * Taken from the show-deleted flag of a refresh; the toast appears only after a non-empty
     * result, and the flag is then reset.
     */
    private boolean showDeletedToast = false;

    public SearchPresenter(Context context, WeakReference<SearchContract.View> searchView, Mapper mapper) {
        mContext = context;
        mSearchViewWeakReference = searchView;
        mMapper = mapper;
		// Sort settings start from the stored user parameters; sortSearchResults later changes
		// them only in memory.
		final UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
		mSortMethod = userParamsStorage.getSortMethod();
		mIsSortOrderIsAscending = userParamsStorage.getIsSortOrderAscending();
        mRootHref = "";
        mIsRefreshing = false;
    }

	@Override
	public void showSearch(String href) {
		final SearchContract.View searchView = mSearchViewWeakReference.get();
		if (searchView != null) {
	        // Recent searches are requested first; the view shows them, or shows the plain
	        // background when there are none or the request fails.
	        getRecentSearchesAndShowIfExist(searchView);

			UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
			String sharedWithMeHref = userParamsStorage.getSharedWithMeFolderHref();

		    // The shared-with-me href is passed to both helpers so they can recognise that
		    // location; a null value just disables that branch in each.
		    initSearchHint(href, searchView, sharedWithMeHref);
			initSearchTabsAndRootHref(href, searchView, sharedWithMeHref);
		}
	}
	
	@Override
	public void searchInFolder(String query, String href) {
		final SearchContract.View searchView = mSearchViewWeakReference.get();
		if (searchView != null) {
			SearchInFolder.Request request = new SearchInFolder.Request();
	        ItemsBrowser itemsBrowser = (ItemsBrowser)mMapper.getValueForKey(ItemsBrowser.class);
	        // The show-deleted flag comes from the items browser, so the search uses the same
	        // deleted-item mode as the file list.
	        request.showDeleted = itemsBrowser.getShowDeleted();
	        request.query = query;
	        request.folderHref = href;
            // Receives later changes to the searched folder; both callbacks post to the UI thread
            // through the activity before touching the view, then reuse the normal response and
            // exception paths.
            request.folderChangeListener = new Session.FolderChangeListener() {
                @Override
                public void onChangedFolderInfo(final FolderInfo changedFolderInfo) {
                    ((SearchActivity) searchView).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(changedFolderInfo);
                        }
                    });
                }

                @Override
                public void onChangedFolderException(final EpicException epicException) {
                    ((SearchActivity) searchView).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleException(epicException.getErrorCode(), epicException.getErrorData());
                        }
                    });
                }
            };
			UseCaseRunner useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);
			// This presenter is the handler, so results arrive in
			// handleResponse(SearchInFolder.Response) and errors in handleException.
			useCaseRunner.handleRequest(request, mMapper, this);
			// Sorting stays disabled while the search runs; handleResponse enables it again only
			// for a non-empty result.
			searchView.setSortActionDisabled();
			searchView.showSearchProgress();

			// The query is remembered only when the view exists, so tabChanged reruns only
			// searches that were started.
			mLastQuery = query;
		}
	}

	@Override
	public void searchInRootFolder(String query) {
		searchInFolder(query, mRootHref);
	}

    @Override
    public void refreshSearchInFolder(String query, String href, boolean isAllTabSelected, boolean isShowDeleted) {
        showDeletedToast = isShowDeleted;
        // With the all tab selected the refresh covers mRootHref instead of the current folder,
        // e.g. a refresh inside "backups/phone" searches "backups".
        String currentFolderToRefresh = isAllTabSelected ? mRootHref : href;
        // Set before the search starts so the response or exception knows to hide the refresh
        // indication.
        mIsRefreshing = true;
        searchInFolder(query, currentFolderToRefresh);
    }

	/**
	 * The new sort settings are kept here and shown by sortRequest. They are not passed in the
	 * request, so the results come back in the order the use case returns. A null href searches
	 * the root chosen in showSearch.
	 */
	@Override
	public void sortSearchResults(String query, String href,
			int sortMethod, boolean isAscendign) {
		mSortMethod = sortMethod;
		mIsSortOrderIsAscending = isAscendign;
		searchInFolder(query, href == null ? mRootHref : href);
	}

	@Override
	public void sortRequest() {
		SearchContract.View view = mSearchViewWeakReference.get();
		if (view != null) {
			view.showSortDialog(mSortMethod, mIsSortOrderIsAscending);
		}
	}

	@Override
	public void openItem(int position) {
		if (mLastSearchResult != null &&
                mLastSearchResult.items.size() >= position) {
            final SearchContract.View searchView = mSearchViewWeakReference.get();
            ItemInfo itemInfo = mLastSearchResult.items.get(position);

            // Folders open in place; for files the order is preview-only view first, then in-app
            // preview when PreviewFlows supports the type, otherwise openInFile.
            if (itemInfo.isFolder) {
                searchView.openFolder(itemInfo.href);

            } else {
                PreviewFlows previewFlows = new PreviewFlows(mMapper);
                if (itemInfo.permission == ItemInfo.Permission.PreviewOnly) {
                    searchView.openPreviewOnlyItem(itemInfo.href);

                } else if (previewFlows.canPreviewFileType(itemInfo.href)) {
                    searchView.previewFile(itemInfo.href);

                } else {
                    searchView.openInFile(itemInfo.href);
                }
            }
		}
	}

	@Override
	public void openItemInfo(int position) {
		if (mLastSearchResult != null && mLastSearchResult.items.size() >= position) {
			ItemsBrowser itemsBrowser = (ItemsBrowser)mMapper.getValueForKey(ItemsBrowser.class);
			// The stored result is made the items browser's folder, so the position the view
			// receives refers to the same item list.
			itemsBrowser.changeFolder(mLastSearchResult);
			final SearchContract.View searchView = mSearchViewWeakReference.get();
			searchView.showItemInfo(position);
		}
	}

    public void clearRecentSearch(String recentSearch) {
        final SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            removeRecentSearch(searchView, recentSearch);
        }
    }

    public void tabChanged(boolean isAllTabSelected, String href) {
        // Does nothing until a search has run with the current query; queryChanged resets this.
        if (mLastQuery != null) {

            String currentFolderToSearch = isAllTabSelected ? mRootHref : href;

            searchInFolder(mLastQuery, currentFolderToSearch);
        }
    }

    public void queryChanged() {
		mLastQuery = null;
	}

    /**
     * Wraps a folder change from the listener in a response so it takes the same path as a normal
     * search result.
     */
    private void handleResponse(FolderInfo folderInfo) {
	    SearchInFolder.Response response = new SearchInFolder.Response();
	    response.searchInfo = folderInfo;
	    handleResponse(response);
    }

	@Override
	public void handleResponse(SearchInFolder.Response response) {
        SearchContract.View searchView = mSearchViewWeakReference.get();
		if (searchView != null) {
            // The refresh indication is ended before the result is shown, for empty and non-empty
            // results alike.
            if (mIsRefreshing) {
                handleEndOfRefresh(searchView);
            }
			searchView.hideSearchProgress();
			mLastSearchResult = response.searchInfo;
			if (mLastSearchResult != null && mLastSearchResult.items != null && mLastSearchResult.items.size() != 0) {
				ItemsBrowser itemsBrowser = (ItemsBrowser)mMapper.getValueForKey(ItemsBrowser.class);
				// Non-empty results become the items browser's current folder, which openItemInfo
				// also sets again.
				itemsBrowser.changeFolder(mLastSearchResult);

				searchView.showResults();
				searchView.setSortActionEnabled();

                TimeAndDateUtils timeAndDateUtils = (TimeAndDateUtils)mMapper.getValueForKey(TimeAndDateUtils.class);

				List<SearchViewModel> searchResults = new ArrayList<SearchViewModel>(mLastSearchResult.items.size());
                // Offline storage is looked up once for the loop and marks each row whose href is
                // stored offline.
                SharedPreferencesOfflineAccessStorage offlineAccessStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(OfflineStorage.class);
                for (ItemInfo item : mLastSearchResult.items) {
					SearchViewModel searchViewModel = new SearchViewModel();
					searchViewModel.itemName = item.name;
                    // The modification time is passed as epoch milliseconds, or as null when the
                    // item has none.
                    Long lastModified = null;
                    if (null != item.lastModified) {
                        lastModified = Long.valueOf(item.lastModified.getTime());
                    }
					searchViewModel.itemDetails = FileBrowserIconsPresenter.getTimeAndContainingFolderDetails(mContext, timeAndDateUtils, item.href, lastModified);
					searchViewModel.iconResourceId = FileBrowserIconsPresenter.getItemIcon(mContext, item);
					searchViewModel.itemInfoResourceId = R.drawable.more;
                    searchViewModel.isDeleted = item.isDeleted;
                    // lastActionUser is kept as deletedBy; the adapter shows it only for deleted
                    // rows.
                    searchViewModel.deletedBy = item.lastActionUser;
                    searchViewModel.permission = item.permission;
                    searchViewModel.hasLinks = item.hasLinks;
                    searchViewModel.isShared = item.isShared;
                    searchViewModel.availableOffline = offlineAccessStorage.hasHref(item.href);

					searchResults.add(searchViewModel);
				}
				searchView.showSearchResult(searchResults);
                if (showDeletedToast) {
                    searchView.showDeletedToast();
                    showDeletedToast = false;
                }
			} else {
				// A null result, null items or an empty list all show the no-results state.
				searchView.showNoResults();
				searchView.setSortActionDisabled();
			}
		}
	}

    private void handleEndOfRefresh(SearchContract.View searchView) {
        searchView.hideRefreshIndication();
        mIsRefreshing = false;
    }

	@Override
	public void handleException(EpicErrorCode code, String errMessage) {
		SearchContract.View view = mSearchViewWeakReference.get();
		if (view != null) {
            if (mIsRefreshing) {
                handleEndOfRefresh(view);
            }
            view.hideSearchProgress();
            // On error the recent searches are requested again before the view reports the error.
            getRecentSearchesAndShowIfExist(view);
            view.handleException(code, errMessage);
		}
	}

    private void initSearchHint(String href, SearchContract.View searchView, String shareWithMeHref) {
        // The hint is the query title plus a location word: the empty href means the cloud drive,
        // exactly "backups" the backup location, and the shared-with-me href that location; any
        // other folder leaves the bare title.
        StringBuilder hint = new StringBuilder(mContext.getString(R.string.searchQueryTitle));

        if (href.isEmpty()) {
            hint.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleCloudDrive));
        } else if ("backups".equals(href)) {
            hint.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleBackup));
        } else if (shareWithMeHref != null && href.equals(shareWithMeHref)) {
            hint.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleSharedWithMe));
        }
        searchView.setSearchHint(hint.toString());
    }

    private void initSearchTabsAndRootHref(String href, SearchContract.View searchView, String shareWithMeHref) {
        // Tabs appear only below a root: "backups/x" sets root "backups", while "backups" itself
        // or "backupsX" adds no tabs and leaves mRootHref unchanged.
        if (href.startsWith("backups")) {
            if (href.length() > "backups".length() && '/' == href.charAt("backups".length())) {
                searchView.setTabs(mContext.getString(R.string.searchLocationDevices));
                mRootHref = "backups";
            }

        } else if (shareWithMeHref != null && !shareWithMeHref.isEmpty() && href.startsWith(shareWithMeHref)) {
            if (href.length() > shareWithMeHref.length() && '/' == href.charAt(shareWithMeHref.length())) {
                searchView.setTabs(mContext.getString(R.string.searchLocationSharedWithMe));
                mRootHref = shareWithMeHref;
            }

        } else if (!href.isEmpty()) {
            searchView.setTabs(mContext.getString(R.string.searchLocationCloudDrive));
            mRootHref = "";
        }
    }

    private void removeRecentSearch(final SearchContract.View searchView, String recentSearchToRemove) {
        RecentSearches.Request request = new RecentSearches.Request();
        request.deleteRecentSearch = recentSearchToRemove;
        UseCaseRunner useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, new UseCaseRunner.ResponseHandler<RecentSearches.Response>() {
            @Override
            public void handleResponse(RecentSearches.Response response) {
                // When nothing is left after the deletion the background is shown; otherwise only
                // the returned index is removed, and a null index leaves the list as it is.
                if (response.recentSearches == null || response.recentSearches.length == 0) {
                    searchView.showSearchBackground();
                } else {
                    if (response.deletedIndex != null) {
                        searchView.removeRecentSearch(response.deletedIndex);
                    }
                }
            }

            @Override
            public void handleException(EpicErrorCode code, String errMessage) { }
        });
    }

    private void getRecentSearchesAndShowIfExist(final SearchContract.View searchView) {
        RecentSearches.Request request = new RecentSearches.Request();
        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, new UseCaseRunner.ResponseHandler<RecentSearches.Response>() {
            @Override
            public void handleResponse(RecentSearches.Response response) {
                if (response.recentSearches == null || response.recentSearches.length <= 0) {
                    searchView.showSearchBackground();
                    return;
                }

                searchView.showRecentSearches(response.recentSearches);
            }

            @Override
            public void handleException(EpicErrorCode code, String errMessage) {
                searchView.showSearchBackground();
            }
        });
    }
}
