/*
 * Drives copy, move and restore from the user's action to completion. An item action opens the
 * folder picker with a handler; once a destination is chosen, the handler sends a CopyResource
 * request through the epic runner and then polls the returned background task. Completion reports
 * one or many items and, for a move, drops the source from offline storage. A "conflict" failure
 * opens a dialog whose rename, replace or skip answer sets a handler word on the task's cursor and
 * resends the request. Single-item flows pass a null parameter list and batches pass their list,
 * and this choice decides which retry path a conflict takes.
 */
package com.melterio.fileBrowser.copy;

import android.support.annotation.NonNull;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CopyUIFlows extends MelterioUIFlows<CopyContract.ViewHandler> implements CopyContract.ActionsListener {

    /**
     * The monitor is shared: each getTaskStatus call re-initialises it with the new task and
     * callback before executing.
     */
    private BackgroundTaskMonitorIfc mBackgroundTaskMonitorIfc;

    public CopyUIFlows(Mapper mapper, CopyContract.ViewHandler copyViewHandler, BackgroundTaskMonitor backgroundTaskMonitor) {
        super(mapper, copyViewHandler);
        mBackgroundTaskMonitorIfc = backgroundTaskMonitor;
    }

    /**
     * A single copy keeps the item's own name at the destination.
     */
    @Override
    public void itemCopyClick(ItemInfo itemInfo) {
        // Show folder dialog
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.COPY,
                getOnFolderChooseHandler(CopyResource.CopyMoveType.COPY, itemInfo.name, itemInfo.href), itemInfo);

    }

    @Override
    public void multipleItemCopy(ArrayList<ItemInfo> items) {
        // hrefs feed the request, while itemsArray only tells the folder picker which items are
        // selected; multipleItemMove below builds the same pair.
        String[] hrefs = new String[items.size()];
        ItemInfo[] itemsArray = new ItemInfo[items.size()];
        for (int i = 0; i < items.size(); i++) {
            hrefs[i] = items.get(i).href;
            itemsArray[i] = items.get(i);
        }
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.COPY, getOnFolderMultipleChooseHandler(CopyResource.CopyMoveType.COPY, hrefs), itemsArray);
    }

    @Override
    public void multipleItemMove(ArrayList<ItemInfo> items) {
        String[] hrefs = new String[items.size()];
        ItemInfo[] itemsArray = new ItemInfo[items.size()];
        for (int i = 0; i < items.size(); i++) {
            hrefs[i] = items.get(i).href;
            itemsArray[i] = items.get(i);
        }
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.MOVE, getOnFolderMultipleChooseHandler(CopyResource.CopyMoveType.MOVE, hrefs), itemsArray);

    }

    @NonNull
    public CopyContract.OnFolderChooseHandler getOnFolderChooseHandler(final CopyResource.CopyMoveType cmdType, final String itemName, final String itemHref) {
        return new CopyContract.OnFolderChooseHandler() {
            @Override
            public void onFolderChooseDone(String dstFolderHref) {
                // A null cursor marks the first attempt; only a conflict retry supplies one.
                doCopy(cmdType, null, dstFolderHref, itemName, itemHref);
            }
        };
    }

    public CopyContract.OnFolderChooseHandler getOnFolderMultipleChooseHandler(final CopyResource.CopyMoveType cmdType, final String... itemsHref) {
        return new CopyContract.OnFolderChooseHandler() {
            @Override
            public void onFolderChooseDone(String dstFolderHref) {
                doMultipleCopy(cmdType, null, dstFolderHref, itemsHref);
            }
        };
    }

    @Override
    public void itemMoveClick(ItemInfo itemInfo) {
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.MOVE, getOnFolderChooseHandler(CopyResource.CopyMoveType.MOVE, itemInfo.name, itemInfo.href), itemInfo);
    }

    /**
     * Each source is mapped to dstFolderHref + "/" + the encoded dstFileName. For example, "/docs"
     * with "report.pdf" gives "/docs/" followed by the encoded form of "report.pdf". All paths
     * would share that one name, so callers pass a single source.
     */
    private void doCopy(final CopyResource.CopyMoveType copyMoveType, ResourceActionCursor cursor, String dstFolderHref, String dstFileName, String... resourcePaths) {
        mUiHandler.showCopyMoveProgress(copyMoveType);
        List<SourceDestinationParam> copyResourcesParam = new LinkedList<>();

        for (String resourcePath : resourcePaths) {
            copyResourcesParam.add(new SourceDestinationParam(resourcePath, dstFolderHref + "/" + StringUtils.getEncodedHref(dstFileName)));
        }
        final CopyResource.Request request = new CopyResource.Request();
        request.copyResourcesParam = copyResourcesParam;
        request.cursor = cursor;
        CopyResource.CopyMoveType copyMoveTypeRequest = copyMoveType;
        // RESTORE goes out as COPY, but the original copyMoveType is still used for polling and
        // the completion message.
        if (copyMoveType == CopyResource.CopyMoveType.RESTORE)
            copyMoveTypeRequest = CopyResource.CopyMoveType.COPY;
        request.copyMoveType = copyMoveTypeRequest;
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                CopyResource.Response response = (CopyResource.Response) theResponse;
                FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                // A null list marks this as a single-item request, so conflict answers retry
                // through doCopy.
                getTaskStatus(copyMoveType, backgroundTask, null);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode epicErrorCode, String message) {
                super.handleException(epicErrorCode, message);
                // Progress is hidden before the error is reported, so the spinner does not stay up
                // behind the error.
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(epicErrorCode, message);
            }
        });
    }


    /**
     * Unlike doCopy, each destination name is the file name taken from that source's own href, so
     * the batch keeps its names.
     */
    private void doMultipleCopy(final CopyResource.CopyMoveType copyMoveType, ResourceActionCursor cursor, String dstFolderHref, String... resourcePaths) {
        mUiHandler.showCopyMoveProgress(copyMoveType);
        final List<SourceDestinationParam> copyResourcesParam = new LinkedList<>();

        for (String resourcePath : resourcePaths) {
            copyResourcesParam.add(new SourceDestinationParam(resourcePath, dstFolderHref + "/" + StringUtils.getEncodedHref(StringUtils.hrefToFileName(resourcePath))));
        }
        final CopyResource.Request request = new CopyResource.Request();
        request.copyResourcesParam = copyResourcesParam;
        request.cursor = cursor;

        // There is no RESTORE-to-COPY mapping here; the type is sent as given.
        request.copyMoveType = copyMoveType;
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                CopyResource.Response response = (CopyResource.Response) theResponse;
                FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                // Passing the list lets a conflict answer resend the whole batch.
                getTaskStatus(request.copyMoveType, backgroundTask, copyResourcesParam);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode epicErrorCode, String message) {
                super.handleException(epicErrorCode, message);
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(epicErrorCode, message);
            }
        });
    }

    @Override
    public void getTaskStatus(final CopyResource.CopyMoveType copyMoveType, final FileManagerBackgroundTask backgroundTask,
                              final List<SourceDestinationParam> copyResourcesParam) {
        // init must come before execute; the monitor checks the task every
        // BACKGROUND_TASK_POLLING_INTERVAL until it reports completed or failed.
        mBackgroundTaskMonitorIfc.init(mMapper, backgroundTask, Constants.BACKGROUND_TASK_POLLING_INTERVAL, new BackgroundTaskResultCallback() {
            @Override
            public void onRunning(FileManagerBackgroundTask backgroundTask) {

            }

            @Override
            public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                mUiHandler.hideActionProgress();
                // Without a source resource on the cursor, the progress is hidden but no
                // completion message is shown.
                if (backgroundTask.getCursor().getSrcResource() != null) {
                    String srcName = backgroundTask.getCursor().getSrcResource().name;
                    String dstHref = StringUtils.decodeString(backgroundTask.getCursor().getDestResource().href);
                    // filesCount arrives as text; Integer.parseInt throws NumberFormatException if
                    // it is not a number.
                    int numOfItems = Integer.parseInt(backgroundTask.getCursor().filesCount);
                    // Example: filesCount "3" with COPY shows the multi message with 3 items; "1",
                    // or any RESTORE, shows the single message with the source name.
                    if (numOfItems != 1 && copyMoveType != CopyResource.CopyMoveType.RESTORE) {
                        mUiHandler.onMultiCopyMoveComplete(copyMoveType, numOfItems, dstHref);
                    } else {
                        mUiHandler.onCopyMoveComplete(copyMoveType, srcName, dstHref);
                    }
                    // After a move, the source href no longer exists, so its offline copy is
                    // removed.
                    if (copyMoveType == CopyResource.CopyMoveType.MOVE) {
                        OfflineStorage offlineStorage = (OfflineStorage) mMapper.getValueForKey(OfflineStorage.class);
                        offlineStorage.removeItemInfoAndDelete(backgroundTask.getCursor().getSrcResource().href);
                    }
                }
            }

            @Override
            public void onFailed(FileManagerBackgroundTask backgroundTask) {
                mUiHandler.hideActionProgress();
                String failedMsg = backgroundTask.getProgressMessage();
                // Only a progress message equal to "conflict", in any letter case, opens the
                // dialog; any other failure just hides the progress.
                if (failedMsg.toLowerCase().equals("conflict")) {
                    // The message is stored on the cursor, which travels with the dialog and with
                    // the resent request.
                    backgroundTask.getCursor().errorType = failedMsg;
                    mUiHandler.showConflictDialog(copyMoveType, CopyUIFlows.this, backgroundTask.getCursor(), copyResourcesParam);
                }
            }
        });

        mBackgroundTaskMonitorIfc.execute();
    }

    @Override
    public void renameConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor,
                                    List<SourceDestinationParam> copyResourcesParam) {
        // The cursor carries this handler word back in the resent request.
        cursor.handler = "Rename";

        // A non-null list means a batch, so every original source is resent into the parent folder
        // of the cursor's destination href.
        if (copyResourcesParam != null) {
            String[] items = new String[copyResourcesParam.size()];
            for (int i = 0; i < copyResourcesParam.size(); i++) {
                items[i] = copyResourcesParam.get(i).getSource();
            }
            doMultipleCopy(requestType, cursor, StringUtils.getParentPath(cursor.getDestResource().href), items);
        } else {
            // The retry sends the source's own name, which doCopy appends to that parent folder.
            doCopy(requestType, cursor,
                    StringUtils.getParentPath(cursor.getDestResource().href),
                    cursor.getSrcResource().name,
                    cursor.getSrcResource().href);
        }

    }

    @Override
    public void replaceConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor,
                                     List<SourceDestinationParam> copyResourcesParam) {

        // Same retry paths as rename, but the cursor's handler word is "Override".
        cursor.handler = "Override";
        if (copyResourcesParam != null) {
            String[] items = new String[copyResourcesParam.size()];
            for (int i = 0; i < copyResourcesParam.size(); i++) {
                items[i] = copyResourcesParam.get(i).getSource();
            }
            doMultipleCopy(requestType, cursor, StringUtils.getParentPath(cursor.getDestResource().href), items);
        } else {
            doCopy(requestType, cursor,
                    StringUtils.getParentPath(cursor.getDestResource().href),
                    cursor.getSrcResource().name,
                    cursor.getSrcResource().href);
        }
    }

    @Override
    public void skipConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
        // Always retries through the single-item path, since skipConflictClick receives no
        // parameter list.
        cursor.handler = "Skip";
        doCopy(requestType, cursor,
                StringUtils.getParentPath(cursor.getDestResource().href),
                cursor.getSrcResource().name,
                cursor.getSrcResource().href);
    }
}
