package com.melterio.offline;

import com.melterio.search.SearchViewModel;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

/**
 * The view model is the API used in the presentation layer
 * It will be converted to native platform objects before presentation
 */
public class OfflineViewModel extends SearchViewModel {
    /**
     * offline status of the item
     */
    public SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status offlineStatus = SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED;
    /**
     * Listener for downloads
     */
    public SharedPreferencesOfflineAccessStorage.OfflineFileStatusListener downloadListener;
}
