/*
 * Defines the two sides of the search screen. View lists what the presenter can ask the screen to
 * show or open. UserActionsListener lists the user actions the screen forwards to the presenter.
 * Results and recent searches cross between them as SearchViewModel lists and string arrays, and
 * items are addressed by their position in the result list.
 */
package com.melterio.search;

import com.melterio.basic.EpicException;

import java.util.List;

public interface SearchContract {

    interface View{
        void removeRecentSearch(int position);
        void hideRefreshIndication();
        void showSearchProgress();
        void hideSearchProgress();
        void openFolder(String folderHref);
        void openInFile(String folderHref);
        void previewFile(String folderHref);
        void openPreviewOnlyItem(String folderHref);
        void setSearchHint(String hint);
        void showSortDialog(int sortType, boolean sortAscending);
        void showRecentSearches(String[] array);
        void showSearchBackground();
        void showResults();
        void showNoResults();
        /**
         * Epic errors reach the view as the raw error code and data, and the view decides how to
         * present them.
         */
        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
        void setTabs(String sourceTabName);
        void showSearchResult(List<SearchViewModel> items);
        void showItemInfo(int itemPosition);
        void showDeletedToast();
        void setSortActionEnabled();
        void setSortActionDisabled();
    }

    interface UserActionsListener{
        void showSearch(String query);
        void searchInRootFolder(String query);
        void searchInFolder(String query, String folderHref);
        void sortSearchResults(String sortProperty, String sortOrder, int sortType, boolean lastActionWasSort);
        void refreshSearchInFolder(String query, String folderHref, boolean persistRecent, boolean initResultsCount);
        void sortRequest();
        void openItem(int itemPosition);
        void openItemInfo(int itemPosition);
        void clearRecentSearch(String keyToRemove);
        void tabChanged(boolean isSortedBySource, String folderHref);
        void queryChanged();
    }
}
