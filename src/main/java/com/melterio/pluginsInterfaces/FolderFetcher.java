/*
 * Loads folder contents, either one folder's paged, sorted and optionally searched listing or the
 * home folders, and accepts a listener for folder changes. AsyncFolderFetcher takes a
 * BackgroundTask and leaves it to the implementation to decide where it runs.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.Mapper;

public interface FolderFetcher {

    interface AsyncFolderFetcher {

        public interface BackgroundTask {
            public void run();
        }

        public void runBackgroundTask(BackgroundTask task);
    }

    /**
     * startIndex and numberOfItemsToFetch are boxed Integers, so null can be passed for either
     * one.
     */
    FolderInfo fetchFolder(String param,
                           Integer startIndex, Integer numberOfItemsToFetch,
                           String authToken, boolean shouldForceSend, String folderType, String passphrase, int sortMethod,
                           boolean ascending, String searchQuery, boolean cacheOnly, Mapper params, boolean getDeleted, String userPassword) throws EpicException;

    FolderInfo fetchHomeFolders(String href, String authToken, String folderType, boolean getDeleted) throws EpicException;
    void setFolderChangeListener(Session.FolderChangeListener folderChangeListener);
}
