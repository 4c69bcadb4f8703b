/*
 * Turns bulk actions on a selection of items into calls on a delete listener, a copy listener and
 * an offline-access store. Marking items for offline use saves each one in the storage taken from
 * the Mapper, then starts a background download whose listener records progress, final size and
 * status against the item's href; unmarking removes the entry. Delete chooses between undelete and
 * delete from the first item's isDeleted flag alone. Copy and move pass the list unchanged to the
 * copy listener.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.util.ArrayList;
import java.util.Date;

public class MultipleItemsActionsListener implements MultipleItemsContract.MultipleItemActionsListener {

    private Context mContext;
    private Mapper mMapper;
    private DeleteContract.DeleteActionListener mDeleteActionListener;
    private CopyContract.ActionsListener mCopyListener;
    
    public MultipleItemsActionsListener(Mapper mapper, Context context, DeleteContract.DeleteActionListener deleteActionListener,
                                        CopyContract.ActionsListener copyListener) {
        mMapper = mapper;
        mContext = context;
        mDeleteActionListener = deleteActionListener;
        mCopyListener = copyListener;
    }

    @Override
    public void manageOfflineFiles(ArrayList<ItemInfo> items, boolean add)
    {
        // Items are handled one at a time, so marking several items starts a separate download for
        // each.
        for(ItemInfo item : items)
        {
            setOfflineItemState(item, add);
        }
    }

    @Override
    public void deleteMultipleItems(ArrayList<ItemInfo> items)
    {
        // Only the first item decides the branch: a mixed selection follows whatever the first
        // item is, and an empty list throws IndexOutOfBoundsException here.
        if (items.get(0).isDeleted) {
            ItemInfo[] itemsArray = new ItemInfo[items.size()];
            for (int i = 0; i < items.size(); i++)
                itemsArray[i] = items.get(i);

            mDeleteActionListener.itemUndeleteClick(itemsArray);
        } else {
            // The first href is passed on its own and the rest go in the array, so three items
            // give the first href plus a two-element array, and a single item gives an empty
            // array.
            String[] restOfSrc = new String[items.size() - 1];
            for (int i = 1; i < items.size(); i++)
                restOfSrc[i-1] = items.get(i).href;

            mDeleteActionListener.onItemDeleteClick(items.get(0).href, restOfSrc);
        }
    }

    @Override
    public void copyMultipleItems(ArrayList<ItemInfo> items)
    {
        mCopyListener.multipleItemCopy(items);
    }

    @Override
    public void moveMultipleItems(ArrayList<ItemInfo> items)
    {
        mCopyListener.multipleItemMove(items);
    }

    private void setOfflineItemState(ItemInfo itemInfo, boolean state)
    {
        // The storage is looked up in the mapper on every call, and the cast requires the mapper
        // to hold this concrete class.
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage =
                (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);

        if(state) //mark offline
        {
            // The item is stored before the download starts, so the progress and status updates
            // below have an entry to change.
            offlineAccessStorage.putItemInfo(itemInfo.href, itemInfo);
            // The download is started with the decoded href, while every storage call keeps using
            // the raw href as its key.
            String decodeFileHref = StringUtils.decodeString(itemInfo.href);
            OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(mContext);
            backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
                // Holds the last total reported by onProgress and is used as the final size in
                // onDownloadEnd; it stays 0 if no progress was ever reported.
                private long mFileSize;
                @Override
                public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                    // The modified date is written to the entry found under the downloaded path,
                    // and the status is then set under the item's href.
                    offlineAccessStorage.getItemInfoForHref(downloadedFilePath).lastModified = dateModified;
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED, mFileSize);
                }

                @Override
                public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                    // A failed download is recorded with a size of -1.
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD, -1L);
                }

                @Override
                public void onProgress(Long total , Long readBytes) {
                    offlineAccessStorage.updateFileDownloadProgress(itemInfo.href, total, readBytes, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING);
                    mFileSize = total;
                }
            });
        }
        else
        {
            // Unmarking only removes the stored entry and starts no download.
            offlineAccessStorage.removeItemInfo(itemInfo.href);
        }
    }
}
