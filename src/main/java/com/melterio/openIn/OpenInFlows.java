/*
 * Runs the "open in another app" flow for a cloud file href. openInFile decodes the href, maps it
 * to a File in the cloud file system and asks the UI handler whether any app can open it. It then
 * shows an alert, opens the chooser for an offline copy, shows the no-connectivity dialog, or
 * starts a background download. The download path gives the UI a cancel handler wired to the
 * BackgroundDownloadHandler, and gives the downloader a listener that reports progress, opens the
 * chooser on completion and cleans offline storage on FILE_NOT_FOUND. The UI handler is held
 * weakly and re-read on every callback.
 */
package com.melterio.openIn;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.BackgroundDownloadHandler;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class OpenInFlows {
    /**
     * Replaced on every openInFile call, so listeners from an earlier flow report to the newest UI
     * handler.
     */
    WeakReference<UIHandler> mUiHandler;
    private final Mapper mMapper;

    public OpenInFlows(Mapper mapper) {
        this.mMapper = mapper;
    }

    public void setUiHandler(UIHandler uiHandler) {
        mUiHandler = new WeakReference<>(uiHandler);
    }

    public void openInFile(final String fileHref, UIHandler uiHandler, final BackgroundDownloadHandler backgroundDownloadHandler) {
        mUiHandler = new WeakReference<>(uiHandler);
        final String decodedHref = StringUtils.decodeString(fileHref);
        // The Mapper acts as a lookup keyed by class; each cast assumes the registered value has
        // that type.
        FileSystemManager fileSystemManager = (FileSystemManager) mMapper.getValueForKey(FileSystemManager.class);
        final FileSystem fileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
        final File file = fileSystem.newFile(decodedHref);
        // The weak reference cannot clear here, because the uiHandler parameter keeps the object
        // reachable for this call.
        boolean canOpenWithOtherApp = mUiHandler.get().canOpenWithOtherApp(file);
        if (!canOpenWithOtherApp) {
            mUiHandler.get().alertNoAppCanOpenThisFile(decodedHref);
        } else {
            SharedPreferencesOfflineAccessStorage offlineStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey
                    (SharedPreferencesOfflineAccessStorage.class);
            Connectivity connectivity = (Connectivity) mMapper.getValueForKey(Connectivity.class);
            // Cases: offline with a stored copy opens the chooser on the local file; offline
            // without one shows the offline files dialog; any connected state downloads, even if
            // an offline copy exists. Offline storage is queried with the undecoded href.
            if (!connectivity.haveInternetConnectivity() && offlineStorage.canOpenOfflineItem(fileHref)) {
                mUiHandler.get().openAppChooser(file);
            } else if (!connectivity.haveInternetConnectivity() && !offlineStorage.canOpenOfflineItem(fileHref)) {
                mUiHandler.get().openOfflineFilesDialog();
            } else {
                // UI setup runs before the download is requested, so the handler registers itself
                // by href and schedules its progress dialog first.
                OpenInFlowsUIHandler.OpenInCancelHandler cancelHandler = getCancelHandler(backgroundDownloadHandler);
                mUiHandler.get().startDownloadFile(decodedHref, cancelHandler);
                DownloadManager.DownloadListener downloadListener = getDownloadListener(fileHref, file);

                // The download receives the decoded href, while the listener keeps the raw href
                // for UI and storage calls.
                backgroundDownloadHandler.startDownloadFile(decodedHref, downloadListener);
            }
        }
    }

    @NonNull
    private DownloadManager.DownloadListener getDownloadListener(final String fileHref, final File file) {
        return new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(Long totalBytesToDownload, Long readBytes) {
                if (mUiHandler.get() != null) {
                    mUiHandler.get().updateProgress(totalBytesToDownload, readBytes);
                }
            }

            @Override
            public void onDownloadEnd(String downloadedFilePath, Date date) {
                if (mUiHandler.get() != null) {
                    // downloadEnd closes the progress dialog and returns whether the file should
                    // still be opened.
                    boolean shouldOpenFile = mUiHandler.get().downloadEnd(fileHref);
                    if (shouldOpenFile) {
                        mUiHandler.get().openAppChooser(file);
                    }
                }
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String s) {
                // For FILE_NOT_FOUND the stored item info and file are deleted, removal is
                // announced and the progress dialog closes without an alert; any other code shows
                // the download-failed alert.
                if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) {
                    SharedPreferencesOfflineAccessStorage offlineStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(OfflineStorage.class);
                    offlineStorage.removeItemInfoAndDelete(fileHref);
                    offlineStorage.notifyFileRemoved(fileHref);
                    UIHandler uiHandler = mUiHandler.get();
                    if (uiHandler != null) {
                        uiHandler.closeProgressDialog(fileHref);
                    }
                } else {
                    if (mUiHandler.get() != null) {
                        mUiHandler.get().alertDownloadFileFailed(fileHref);
                    }
                }
            }
        };
    }

    @NonNull
    private OpenInFlowsUIHandler.OpenInCancelHandler getCancelHandler(final BackgroundDownloadHandler backgroundDownloadHandler) {
        return new OpenInFlowsUIHandler.OpenInCancelHandler() {
            @Override
            public void cancelOpenIn(String fileHref) {
                backgroundDownloadHandler.stopDownloadFile(fileHref);
            }
        };
    }

    /**
     * UI callbacks the flow relies on; the boolean from downloadEnd decides whether the chooser
     * opens after a download.
     */
    public interface UIHandler {
        boolean canOpenWithOtherApp(File file);

        void openAppChooser(File file);

        void closeProgressDialog(String fileHref);

        void openOfflineFilesDialog();

        boolean downloadEnd(String fileHref);

        void startDownloadFile(String fileHref, OpenInFlowsUIHandler.OpenInCancelHandler cancelHandler);

        void updateProgress(Long totalBytesToDownload, Long readBytes);

        void alertNoAppCanOpenThisFile(String fileHref);

        void alertDownloadFileFailed(String fileHref);
    }

    /**
     * Resolver found through the Mapper; the activity context is passed on every call rather than
     * stored by the caller.
     */
    public interface ExternalAppResolver {
        boolean canOpenWithOtherApp(Context activityContext, File file);

        void openAppChooser(Context activityContext, File file);
    }

}
