/*
 * Drives renaming. itemRenameClick remembers the selected item and opens the dialog, and
 * doSoftRename asks for consent when a file's extension is removed or changed, otherwise falling
 * through to doRename. doRename sends the request and hands the returned background task to
 * getTaskStatus, which polls it and reports completion. On a conflict it reopens the dialog using
 * the item saved by itemRenameClick.
 */
package com.melterio.fileBrowser.rename;

import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.epics.rename.RenameResource;
import com.melterio.epics.rename.RenameResourceParam;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;

/**
 *
 * UI flow in responsible to convert UI actions to Epic requests and update UI on epic response
 *
 */

public class RenameUIFlow extends MelterioUIFlows<RenameContract.ViewHandler> implements RenameContract.RenameActionListener {

    /**
     * Set by itemRenameClick and read in onFailed to reopen the dialog on a name conflict.
     */
    private ItemInfo mItemInfo;
    private BackgroundTaskMonitorIfc mBackgroundTaskMonitorIfc;

    public RenameUIFlow(Mapper mapper, RenameContract.ViewHandler uiHandler, BackgroundTaskMonitorIfc backgroundTaskMonitorIfc) {
        super(mapper, uiHandler);
        mBackgroundTaskMonitorIfc = backgroundTaskMonitorIfc;
    }

    @Override
    public void itemRenameClick(ItemInfo selectedInfo) {
        mItemInfo = selectedInfo;
        String resourceExtension = StringUtils.getFileExtension(mItemInfo.name);
        // A missing extension becomes an empty string, so doSoftRename skips its extension checks
        // for this item.
        if (resourceExtension == null)
            resourceExtension = "";
        mUiHandler.showRenameDialog(mItemInfo.href, mItemInfo.name, resourceExtension, mItemInfo.isFolder, RenameContract.ErrorType.OK);
    }

    @Override
    public void doSoftRename(String resourcePath, String resourceName, String resourceExtension, boolean isFolder, String parentPath, String newResourceName) {
        // Only files whose original extension is non-empty are checked; folders and names without
        // an extension go straight to doRename.
        if (! isFolder && resourceExtension != null && ! resourceExtension.isEmpty()) {
            // For example, "report.pdf" renamed to "report" gets the removed-extension dialog, and
            // renamed to "report.txt" gets the changed-extension dialog with "txt".
            if (! hasExtension(newResourceName)) {
                mUiHandler.showRemovedExtensionDialog(resourcePath, resourceName, newResourceName);
                return;
            }

            String newResourceExtension = getExtension(newResourceName);
            // The comparison is case-sensitive, so "pdf" to "PDF" counts as a change.
            if (! newResourceExtension.equals(resourceExtension)) {
                mUiHandler.showChangedExtensionDialog(resourcePath, resourceName, newResourceName, newResourceExtension);
                return;
            }
        }

        doRename(resourcePath, resourceName, parentPath, newResourceName);
    }

    @Override
    public void doRename(final String resourcePath, final String resourceName, String parentPath, String newResourceName) {
        // The trimmed name is compared with the current one, so "a.txt " against "a.txt" sends no
        // request and only hides progress.
        final String s = newResourceName.trim();
        // Progress is shown before the comparison, so both branches end with hideActionProgress
        // cancelling it.
        mUiHandler.showRenameProgress();
        if(!resourceName.equals(s)) {

            RenameResource.Request request = new RenameResource.Request();
            RenameResourceParam renameResourceParam = new RenameResourceParam(resourcePath, resourceName,parentPath, s);
            request.renameResourceParam = renameResourceParam;
            mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
                @Override
                public void handleResponse(Object theResponse) {
                    RenameResource.Response response = (RenameResource.Response) theResponse;
                    FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                    getTaskStatus(backgroundTask);
                    OfflineStorage offlineStorage = (OfflineStorage) mMapper.getValueForKey(OfflineStorage.class);
                    // Once the rename request returns, the offline entry and its data stored under
                    // the old path are removed.
                    offlineStorage.removeItemInfoAndDelete(resourcePath);
                }

                @Override
                public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                    mUiHandler.hideActionProgress();
                    mUiHandler.handleException(errorCode, errorData);
                }
            });
        }
        else
        {
            mUiHandler.hideActionProgress();
        }
    }

    private boolean hasExtension(String resourceName) {
        int extensionIndex = resourceName.lastIndexOf(".");

        // A dot must exist and be neither the first nor the last character: ".bashrc" and "name."
        // give false, and "a.b" gives true.
        return extensionIndex >= 0 && extensionIndex != 0 && extensionIndex != resourceName.length() - 1;
    }

    private String getExtension(String resourceName) {
        int extensionIndex = resourceName.lastIndexOf(".");

        // Returns the text after the last dot; it is only called after hasExtension has returned
        // true.
        return resourceName.substring(extensionIndex + 1, resourceName.length());
    }

    @Override
    public void getTaskStatus(final FileManagerBackgroundTask backgroundTask) {

        mBackgroundTaskMonitorIfc.init(mMapper, backgroundTask, Constants.BACKGROUND_TASK_POLLING_INTERVAL, new BackgroundTaskResultCallback() {
            @Override
            public void onRunning(FileManagerBackgroundTask backgroundTask) {
            }

            @Override
            public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                mUiHandler.hideActionProgress();
                // With no source resource, nulls are passed and the view shows the failure
                // message.
                if(backgroundTask.getCursor().getSrcResource() == null)
                {
                    mUiHandler.onRenameComplete(null,null,false,null);
                }
                else
                {
                    String resourceName = backgroundTask.getCursor().getSrcResource().name;
                    boolean isFolder = backgroundTask.getCursor().getSrcResource().isFolder;
                    String itemHref = backgroundTask.getCursor().getSrcResource().href;
                    // The destination href is decoded before being turned into a file name.
                    String newResourceHref = StringUtils.decodeString(backgroundTask.getCursor().getDestResource().href);
                    String newResourceFileName = StringUtils.hrefToFileName(newResourceHref);
                    mUiHandler.onRenameComplete(itemHref, resourceName, isFolder, newResourceFileName);
                }
            }

            @Override
            public void onFailed(FileManagerBackgroundTask backgroundTask) {
                mUiHandler.hideActionProgress();
                String failedMsg = backgroundTask.getProgressMessage();
                // Only the message "conflict", in any case, reopens the dialog, using the saved
                // item's stored extension and NAME_CONFLICT; any other failure only hides
                // progress.
                if (failedMsg.toLowerCase().equals("conflict")) {
                    mUiHandler.showRenameDialog(mItemInfo.href, mItemInfo.name, mItemInfo.extension, mItemInfo.isFolder, RenameContract.ErrorType.NAME_CONFLICT);
                }
            }
        });
        // The monitor must be initialised with the task and callback before execute starts
        // polling.
        mBackgroundTaskMonitorIfc.execute();
    }
}
