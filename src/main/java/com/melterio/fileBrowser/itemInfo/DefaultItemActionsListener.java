/*
 * Turns item-level UI actions into screen launches or offline-storage work. It uses the activity
 * given at construction to start screens and the mapper to look up the shared items browser and
 * offline-access storage. Screen actions build an intent from the item and start it at once.
 * Offline actions first write to the storage, then start a background download whose listener
 * keeps the stored status, progress and size current. updateOfflineFile expects the href to be in
 * storage already, which itemOfflineSwitchChange ensures when switched on.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.content.Intent;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.collaboration.CollaborationActivity;
import com.melterio.core.MelterioActivity;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.previousVersions.PreviousVersionsActivity;
import com.melterio.publicLink.EditPublicLinksActivity;
import com.melterio.publicLink.NewLinkActivity;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;

import java.util.Date;

public class DefaultItemActionsListener implements ItemActionsContract.ItemActionsListener {

    private final MelterioActivity mMelterioActivity;
    private final Mapper mMapper;

    public DefaultItemActionsListener(MelterioActivity melterioActivity, Mapper mapper) {
        mMelterioActivity = melterioActivity;
        mMapper = mapper;
    }

    @Override
    public void itemInfoClick(int itemPosition) {
        // The index goes in the intent and the item itself is also attached under
        // "extra_offline_item"; FileDetailsActivity uses the attached item over the one it looks
        // up by index.
        final Intent fileDetailsIntent = FileDetailsActivity.buildIntent(mMelterioActivity, itemPosition);
        final ItemsBrowser itemBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        ItemInfo currentItem = itemBrowser.getItemAtIndex(itemPosition);
        fileDetailsIntent.putExtra("extra_offline_item", currentItem);
        mMelterioActivity.startActivity(fileDetailsIntent);
    }

    @Override
    public void itemOpenInClick(String itemHref) {
        // Each tap builds new flow, UI and download handlers, and openInFile receives both
        // handlers along with the href.
        final OpenInFlows openInFlows = new OpenInFlows(mMapper);
        final OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(mMelterioActivity, mMapper);
        final OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(mMelterioActivity);
        openInFlows.openInFile(itemHref, openInUiHandler, backgroundDownloadHandler);
    }

    @Override
    public void itemPublicLinksClick(ItemInfo itemInfo) {
        final Intent intent;

        if (itemInfo.hasLinks) {  // For file or folder with one or more link
            intent = new Intent(mMelterioActivity, EditPublicLinksActivity.class);
            // The href is sent under two keys, "item_href" and "RESOURCE_HREF".
            intent.putExtra("item_href", itemInfo.href);
            intent.putExtra("RESOURCE_NAME", itemInfo.name);
            intent.putExtra("RESOURCE_HREF", itemInfo.href);
            intent.putExtra("RESOURCE_IS_FOLDER", itemInfo.isFolder);
            intent.putExtra("RESOURCE_PREVIEW_PERMITTED", itemInfo.actionsAllowed.previewStatus.preview);
            intent.putExtra("RESOURCE_PERMISSION", itemInfo.permission);
        } else { // For file or folder without a link
            // NewLinkActivity builds its intent from the same fields, so both branches pass the
            // next screen the name, href, folder flag, preview permission and permission.
            intent = NewLinkActivity.getIntentForNewLink(mMelterioActivity, itemInfo.name, itemInfo.href,
                            itemInfo.isFolder, itemInfo.actionsAllowed.previewStatus.preview, itemInfo.permission);
        }
        mMelterioActivity.startActivity(intent);
    }

    @Override
    public void itemOfflineSwitchChange(final ItemInfo itemInfo, boolean state, Context context) {
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage =
                (SharedPreferencesOfflineAccessStorage)mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        // Switching on stores the item under its href before the download starts, so the entry
        // exists before any callback updates it; switching off only removes the entry and starts
        // no download.
        if (state) {
            offlineAccessStorage.putItemInfo(itemInfo.href, itemInfo);
            // The download gets the decoded href while storage stays keyed by the raw
            // itemInfo.href, which is why every status call below uses itemInfo.href.
            final String decodeFileHref = StringUtils.decodeString(itemInfo.href);
            final OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(context);
            backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
                // Holds the last total reported by onProgress; if the download ends before any
                // progress call, it is still 0 and UPDATED is stored with size 0.
                private long mFileSize;
                @Override
                public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                    // The stored item is looked up by the downloaded file path, and dateModified
                    // is written to that object's lastModified.
                    final ItemInfo offlineItemInfo = offlineAccessStorage.getItemInfoForHref(downloadedFilePath);
                    offlineItemInfo.lastModified = dateModified;
                    offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.UPDATED, mFileSize);
                }

                @Override
                public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                    // A failed first download is stored as FAILED_DOWNLOAD, which
                    // updateOfflineFile later retries as DOWNLOADING rather than UPDATING.
                    offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.FAILED_DOWNLOAD, -1L);
                }

                @Override
                public void onProgress(Long total, Long readBytes) {
                    offlineAccessStorage.updateFileDownloadProgress(itemInfo.href, total, readBytes, OfflineItemInfo.Status.DOWNLOADING);
                    // total is unboxed into the long field, so a null total would throw here.
                    mFileSize = total;
                }
            });
        } else {
            offlineAccessStorage.removeItemInfo(itemInfo.href);
        }
    }

    @Override
    public void updateOfflineFile(final ItemInfo itemInfo, Context context) {
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage = (SharedPreferencesOfflineAccessStorage)mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        // The href must already be in offline storage, because its status is read without a null
        // check; a stored FAILED_DOWNLOAD is retried as DOWNLOADING, and any other status, for
        // example UPDATED, becomes UPDATING.
        final OfflineItemInfo.Status currStat  = offlineAccessStorage.getOfflineItemInfoForHref(itemInfo.href).status;
        // The phase is fixed before the download starts so that progress and failures keep it; for
        // example, a retried download that fails again goes back to FAILED_DOWNLOAD, not
        // FAILED_UPDATE.
        final OfflineItemInfo.Status status;
        if (currStat == OfflineItemInfo.Status.FAILED_DOWNLOAD) {
            offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.DOWNLOADING, -1L);
            status = OfflineItemInfo.Status.DOWNLOADING;
        } else {
            offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.UPDATING, -1L);
            status = OfflineItemInfo.Status.UPDATING;
        }
        final String decodeFileHref = StringUtils.decodeString(itemInfo.href);
        final OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(context);
        backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
            private long fileSize;
            @Override
            public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                final ItemInfo offlineItemInfo = offlineAccessStorage.getItemInfoForHref(downloadedFilePath);
                offlineItemInfo.lastModified = dateModified;
                offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.UPDATED, fileSize);
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) { // When file removed from the cloud
                    // The entry is removed and deleted first, then the removal is announced for
                    // the same href; no failure status is written in this case.
                    offlineAccessStorage.removeItemInfoAndDelete(itemInfo.href);
                    offlineAccessStorage.notifyFileRemoved(itemInfo.href);
                } else {
                    if (status == OfflineItemInfo.Status.DOWNLOADING) {
                        offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.FAILED_DOWNLOAD, -1L);
                    } else {
                        offlineAccessStorage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.FAILED_UPDATE, -1L);
                    }
                }
            }

            @Override
            public void onProgress(Long total, Long readBytes) {
                // Progress reports the chosen phase, so a refresh shows UPDATING rather than
                // DOWNLOADING while bytes arrive.
                offlineAccessStorage.updateFileDownloadProgress(itemInfo.href, total, readBytes, status);
                fileSize = total;
            }
        });
    }

    @Override
    public void viewPreviousVersions(ItemInfo itemInfo) {
        // PreviousVersionsActivity here and CollaborationActivity below build their own intents
        // from the item; this class only starts them.
        final Intent versionsIntent = PreviousVersionsActivity.buildIntent(mMelterioActivity, itemInfo);
        mMelterioActivity.startActivity(versionsIntent);
    }

    @Override
    public void collaboratorsClicked(ItemInfo itemInfo) {
        final Intent inviteCollaboratorIntent = CollaborationActivity.buildIntent(mMelterioActivity, itemInfo);
        mMelterioActivity.startActivity(inviteCollaboratorIntent);
    }
}
