/*
 * Puts a cache in front of another FolderFetcher. Folder pages are stored under keys made from the
 * href plus sort settings and search query. A request that the cache can serve returns the cached
 * copy at once and queues a forced background refetch. That refetch updates the cache and tells
 * the folder change listener. A miss, a forced request or a page beyond the cached items is
 * fetched in the caller's thread and cached. The first ten child folders are then prefetched in
 * the background. Home folders bypass the cache.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.FolderInfoNotAvailable;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.util.List;

public class CachedFolderFetcher implements FolderFetcher {
    private FolderFetcher mFolderFetcher;
    private AsyncFolderFetcher mAsyncFolderFetcher;
    private final FolderInfoCache mCache;
    /**
     * Null until setFolderChangeListener is called; until then, background refreshes only update
     * the cache.
     */
    private Session.FolderChangeListener mFolderChangeListener;

    public CachedFolderFetcher(FolderFetcher folderFetcher, AsyncFolderFetcher asyncFolderFetcher,
                               FolderInfoCache folderInfoCache) {
        mFolderFetcher = folderFetcher;
        mAsyncFolderFetcher = asyncFolderFetcher;
        mCache = folderInfoCache;
    }

    @Override
    public FolderInfo fetchFolder(String href, Integer start, Integer numberOfItems,
                                  String authToken, boolean force, String folderType, String passphrase,
                                  int sortMethod, boolean sortOrder, String searchQuery, boolean cacheOnly,
                                  Mapper theMapper, boolean includeDeleted, String password) throws EpicException {

        String cachedHref = getCachedHref(href, sortMethod, sortOrder, searchQuery);
        FolderInfo folderInfo = getFolderInfoFromCache(cachedHref);
        // With cacheOnly, no network call is made, and the caller gets the cached copy or a
        // FolderInfoNotAvailable.
        if (cacheOnly) {
            // no action
        } else if (folderInfo == null || force || (start > 0 && start >= folderInfo.items.size())) {
            // This fetch runs when nothing is cached, when force is set, or when a later page
            // starts at or past the cached item count. For example, with 50 items cached, start 50
            // fetches but start 20 is served from the cache.
            folderInfo = mFolderFetcher.fetchFolder(href, start, numberOfItems, authToken, force, folderType,
                    passphrase, sortMethod, sortOrder, searchQuery, cacheOnly, theMapper, includeDeleted, password);
            updateFetchedFolderInCache(cachedHref, folderInfo, start);
            asyncPrefetchParentAndChilds(folderInfo, authToken, folderType, passphrase, sortMethod, sortOrder,
                    theMapper, includeDeleted);
        } else {
            // Serve the cached copy and refresh it in the background
            Integer numberOfItemsToSend = numberOfItems != null ?
                    Math.max(folderInfo.items.size(), numberOfItems) :
                    null;

            // The refresh asks for at least as many items as are cached, so the update replaces
            // the whole cached run. For example, with 80 items cached and 50 requested, it asks
            // for 80. A null count stays null.
            sendAsyncRequest(href, start, numberOfItemsToSend, authToken, folderType, passphrase,
                    sortMethod, sortOrder, searchQuery, theMapper, includeDeleted);
        }
        // Callers never get null; a missing folder becomes a FolderInfoNotAvailable for the href.
        folderInfo = folderInfo != null ? folderInfo : new FolderInfoNotAvailable(href);
        return folderInfo;
    }

    @Override
    public FolderInfo fetchHomeFolders(String href, String authToken, String folderType, boolean includeDeleted) throws EpicException {
        return mFolderFetcher.fetchHomeFolders(href, authToken, folderType, includeDeleted);
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener folderChangeListener) {
        mFolderChangeListener = folderChangeListener;
    }



    private void sendAsyncRequest(final String href, final Integer start, final Integer numberOfItems,
                                  final String authToken, final String folderType, final String passphrase,
                                  final int sortMethod, final boolean sortOrder, final String searchQuery,
                                  final Mapper theMapper, final boolean includeDeleted) {
        // The mapper must hold an IdlingResourceTestsSync. The key marked busy here is released
        // with the same key in the task's finally block, so tests wait until the refresh ends.
        final IdlingResourceTestsSync espressoIdlingResource = (IdlingResourceTestsSync)theMapper.getValueForKey(IdlingResourceTestsSync.class);
        espressoIdlingResource.waitingFor("sendAsyncRequest" + ":" + href);

        mAsyncFolderFetcher.runBackgroundTask(new AsyncFolderFetcher.BackgroundTask() {
            @Override
            public void run() {
                FolderInfo folderInfo = null;
                try {
                    // The refetch is always forced and never cache-only, with no password, and it
                    // reuses the caller's start index.
                    folderInfo = mFolderFetcher.fetchFolder(href, start, numberOfItems,
                            authToken, true, folderType, passphrase, sortMethod, sortOrder, searchQuery,
                            false, theMapper, includeDeleted, null);

                    String cachedHref = getCachedHref(href, sortMethod, sortOrder, searchQuery);
                    updateFetchedFolderInCache(cachedHref, folderInfo, start);
                    if (mFolderChangeListener != null) {
                        mFolderChangeListener.onChangedFolderInfo(folderInfo);
                    }
                } catch (EpicException e) {
                    if (mFolderChangeListener != null) {
                        mFolderChangeListener.onChangedFolderException(e);
                    }
                } finally {
                    espressoIdlingResource.resourceIsReady("sendAsyncRequest" + ":" + href);
                }
                // Prefetching runs after the idling resource is released, so tests do not wait for
                // it.
                prefetchFolders(folderInfo, authToken, folderType, passphrase, sortMethod, sortOrder, theMapper, includeDeleted);
            }
        });
    }

    /**
     * Prefetching is moved onto the pool so the foreground fetch returns without waiting for child
     * folders.
     */
    private void asyncPrefetchParentAndChilds(final FolderInfo folderInfo, final String authToken,
                                              final String folderType, final String passphrase, final int sortMethod,
                                              final boolean sortOrder, final Mapper theMapper,
                                              final boolean includeDeleted) {
        mAsyncFolderFetcher.runBackgroundTask(new AsyncFolderFetcher.BackgroundTask() {
            @Override
            public void run() {
                prefetchFolders(folderInfo, authToken, folderType, passphrase, sortMethod, sortOrder,
                        theMapper, includeDeleted);
            }
        });
    }

    private FolderInfo getFolderInfoFromCache(String href) {
        FolderInfo folderInfo;
        folderInfo = mCache.get(href);
        return folderInfo;
    }

    /**
     * An empty result drops the key. A first page replaces the entry, and a later page replaces the
     * items from its start onward in an existing one; a later page with no entry already cached is discarded.
     */
    private void updateFetchedFolderInCache(String cachedHref, FolderInfo folderInfo, Integer start) {
        boolean isEmpty = folderInfo.items.size() == 0;

        if (isEmpty) {
            mCache.remove(cachedHref);
        }

        // Because the key was removed above, an empty later page finds no entry, and an empty
        // first page leaves the key absent.
        if (start == 0 && !isEmpty) {
            mCache.put(cachedHref, folderInfo);
        } else if (start != 0) {
            FolderInfo cachedFolderInfo = mCache.get(cachedHref);
            if (cachedFolderInfo != null) {
                List<ItemInfo> cachedItems = cachedFolderInfo.items;
                // The tail from the new page's start is replaced. For example, with 120 items
                // cached, a page at start 100 drops items 100 to 119 and appends its own. With
                // only 30 cached, a page at start 50 clears nothing and is appended after item 30.
                cachedItems.subList(Math.min(start, cachedItems.size()), cachedItems.size()).clear();
                cachedFolderInfo.items.addAll(folderInfo.items);
                cachedFolderInfo.hasMore = folderInfo.hasMore;
            }
        }
    }

    /**
     * Looks only at the first ten items and stops at the first non-folder. Each child folder that
     * has no cache entry, or whose cached copy was last sent 20000 ms or more ago, is refetched as
     * its first 200 items and cached from index 0. One failure stops the remaining prefetches and
     * is only logged.
     */
    private void prefetchFolders(FolderInfo folderInfo, String authToken, String folderType, String passphrase,
                                 int sortMethod, boolean sortOrder, Mapper theMapper, boolean includeDeleted) {
        try {
            List<ItemInfo> items = folderInfo.items;
            final int PREFETCH_ITEMS = 10;
            final int NUMBER_OF_ITEMS_TO_SEND = 200;
            final int PREFETCH_REFRESH_TIME_INTERVAL = 20000;
            int numberOfItemsToPrefetch = Math.min(PREFETCH_ITEMS, items.size());
            long currentTime = System.currentTimeMillis();

            // Folders are listed first; stop at the first non-folder item
            for (int i=0; i<numberOfItemsToPrefetch; ++i) {
                if (!items.get(i).isFolder) {
                    break;
                }

                // Prefetched pages are keyed without a search query, so this lookup also leaves it
                // out.
                FolderInfo cachedFolderInfo = mCache.get(getCachedHref(items.get(i).href, sortMethod, sortOrder, null));
                if (cachedFolderInfo == null ||
                        currentTime - cachedFolderInfo.lastSentTimeStamp >= PREFETCH_REFRESH_TIME_INTERVAL) {
                    int prefetchStartIndex = 0;
                    FolderInfo fetchedFolderInfo = mFolderFetcher.fetchFolder(items.get(i).href, prefetchStartIndex,
                            NUMBER_OF_ITEMS_TO_SEND, authToken, true, folderType, passphrase, sortMethod,
                            sortOrder, null, false, theMapper, includeDeleted, null);

                    String cachedHref = getCachedHref(fetchedFolderInfo.href, sortMethod, sortOrder, null);
                    updateFetchedFolderInCache(cachedHref, fetchedFolderInfo, prefetchStartIndex);
                }
            }
        } catch (EpicException e) {
            Logger.log(Logger.WARNING, CachedFolderFetcher.class.getSimpleName(), e.getErrorData());
        }
    }

    /**
     * Keys separate different sorts and searches of one folder. For example, "/a/b" with
     * sortMethod 2 and sortOrder true gives "/a/b#sortMethod=2,sortOrder=true", and a search "x"
     * adds ",searchQuery=x".
     */
    private String getCachedHref(String href, int sortMethod, boolean sortOrder, String searchQuery) {
        StringBuilder hrefBuilder = new StringBuilder(href);
        hrefBuilder.append("#").append("sortMethod=").append(sortMethod);
        hrefBuilder.append(",").append("sortOrder=").append(sortOrder);
        if (searchQuery != null) {
            hrefBuilder.append(",").append("searchQuery=").append(searchQuery);
        }
        return hrefBuilder.toString();
    }
}
