/*
 * Runs delete and restore actions between the UI and the request runner. A delete click only asks
 * the view for confirmation. A confirm click shows progress, sends one DeleteResource request and,
 * on its response, queues the paths for offline cleanup and hands the returned background task to
 * the monitor. On completion the queued paths are removed from offline storage and the count
 * reaches the view; on failure the queue is dropped and progress hidden. A restore sends a
 * RestoreDeleted request and reports what was restored.
 */
package com.melterio.fileBrowser.delete;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.epics.delete.DeleteResource;
import com.melterio.epics.delete.DeleteResourceParam;
import com.melterio.epics.restoreDeleted.RestoreDeleted;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;

import java.util.LinkedList;
import java.util.List;

public class DeleteUIFlow extends MelterioUIFlows<DeleteContract.ViewHandler> implements DeleteContract.DeleteActionListener {

    /**
     * One monitor serves every status check; getDeleteStatus calls init with the new task and
     * callback and then execute, in that order.
     */
    private BackgroundTaskMonitorIfc mBackgroundTaskMonitorIfc;

    /**
     * Paths waiting for offline-cache removal, shared by every delete started on this instance.
     * They are added when a delete request succeeds and cleared when the monitored task completes
     * or fails.
     */
    private List<String> mDeletedOfflinePaths = new LinkedList<>();

    public DeleteUIFlow(Mapper mapper, DeleteContract.ViewHandler uiHandler, BackgroundTaskMonitor backgroundTaskMonitor) {
        super(mapper, uiHandler);

        mBackgroundTaskMonitorIfc = backgroundTaskMonitor;
    }

    @Override
    public void onItemDeleteClick(String resourcePath, String... resourceNames) {
        mUiHandler.showAreYouSureDialog(resourcePath, resourceNames);
    }

    @Override
    public void onConfirmDeleteClick(String resourcePath, String... resourceNames) {
        doDelete(resourcePath, resourceNames);
    }

    private void doDelete(final String resourcePath, final String... resourcesNames){
        mUiHandler.showDeleteProgress(false);
        // The first parameter is resourcePath itself, followed by one per name. Each is paired
        // with the file name hrefToFileName derives from it, and with no names the request carries
        // only resourcePath.
        List<SourceDestinationParam> deleteResourcesParam = new LinkedList<>();
        deleteResourcesParam.add(new DeleteResourceParam( resourcePath, StringUtils.hrefToFileName(resourcePath)));
        for (String resourcesName : resourcesNames)
            deleteResourcesParam.add(new DeleteResourceParam( resourcesName, StringUtils.hrefToFileName(resourcesName)));

        DeleteResource.Request request = new DeleteResource.Request();
        request.deleteResourcesParam = deleteResourcesParam;
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                DeleteResource.Response response = (DeleteResource.Response)theResponse;
                FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                // Cached offline data is removed for resourcePath and every name once the task completes.
                mDeletedOfflinePaths.add(resourcePath);
                for (String resourcesName : resourcesNames)
                    mDeletedOfflinePaths.add(resourcesName);
                // Monitoring starts only after the paths are queued, so the completion callback
                // finds them.
                getDeleteStatus(backgroundTask);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(errorCode, errorData);
            }
        });
    }

    @Override
    public void getDeleteStatus(final FileManagerBackgroundTask backgroundTask) {
        mBackgroundTaskMonitorIfc.init(mMapper, backgroundTask, 500, new BackgroundTaskResultCallback() {
            @Override
            public void onRunning(FileManagerBackgroundTask backgroundTask) {

            }

            @Override
            public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                // The processed count and the file in progress become the deleted count and the
                // last name shown to the user. A count of zero makes the view report failure.
                int numberOfFilesDeleted = backgroundTask.getFilesProcessed();
                String lastFileDeleted = backgroundTask.getFileInProgress();
                OfflineStorage offlineStorage = (OfflineStorage)mMapper.getValueForKey(OfflineStorage.class);
                for (String deletedPath : mDeletedOfflinePaths)
                    offlineStorage.removeItemInfoAndDelete(deletedPath);
                // Clearing here stops a later delete from removing these paths again.
                mDeletedOfflinePaths.clear();
                mUiHandler.onDeleteComplete(numberOfFilesDeleted, lastFileDeleted);
            }

            @Override
            public void onFailed(FileManagerBackgroundTask backgroundTask) {
                // A failed task leaves offline storage untouched: the queue is dropped and
                // progress hidden, with no error passed to the view.
                mDeletedOfflinePaths.clear();
                mUiHandler.hideActionProgress();
            }
        });
        mBackgroundTaskMonitorIfc.execute();
    }

    @Override
    public void itemUndeleteClick(final ItemInfo... items) {
        EpicRunner epicRunner = (EpicRunner)mMapper.getValueForKey(EpicRunner.class);
        RestoreDeleted.Request request = new RestoreDeleted.Request(items);

        // One item sends its own isFolder flag; any other count, zero included, marks the request
        // as multiple and leaves isFolder as the request set it.
        if(items.length == 1) {
            request.isFolder = items[0].isFolder;
        } else {
            request.isMultiple = true;
        }

        // The exception handler hides the progress on a failed restore and shows the error.
        epicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                // Progress is hidden here because the view's onUndeleteComplete does not hide it.
                mUiHandler.hideActionProgress();
                RestoreDeleted.Response response = (RestoreDeleted.Response)theResponse;
                mUiHandler.onUndeleteComplete(response.isFolder, response.numOfItems);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(errorCode, errorData);
            }
        });
        mUiHandler.showDeleteProgress(true);
    }
}
