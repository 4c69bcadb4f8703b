/*
 * Defines the three roles of the copy and move flow: ViewHandler is what the screen must show,
 * ActionsListener is what the user's choices trigger, and OnFolderChooseHandler brings the chosen
 * destination folder back. The conflict dialog gets the ActionsListener together with the task
 * cursor and the parameter list, so a rename, replace or skip answer can resend the same request.
 */
package com.melterio.fileBrowser.copy;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.copy.CopyResource;

import java.util.ArrayList;
import java.util.List;

public interface CopyContract {

    interface ViewHandler {
        void handleException(EpicException.EpicErrorCode epicErrorCode, String message);

        void showCopyMoveProgress(CopyResource.CopyMoveType requestType);

        /**
         * In CopyUIFlows, copyResourcesParam is null for a single-item request and holds the full
         * batch for a multi-item request.
         */
        void showConflictDialog(CopyResource.CopyMoveType requestType, ActionsListener actionsListener, ResourceActionCursor cursor,
                                List<SourceDestinationParam> copyResourcesParam);

        void hideActionProgress();

        void onCopyMoveComplete(CopyResource.CopyMoveType copyMoveType, String itemName, String dstFolderHref);

        void onMultiCopyMoveComplete(CopyResource.CopyMoveType copyMoveType, int itemsCount, String dstFolderHref);

        /**
         * selectedItems holds one item for the single-item actions and every checked item for the
         * multiple actions.
         */
        void showChooseFolderActivity(CopyResource.CopyMoveType requestType, OnFolderChooseHandler onFolderChooseHandler, ItemInfo... selectedItems);
    }

    interface ActionsListener {
        void itemCopyClick(ItemInfo itemInfo);

        void itemMoveClick(ItemInfo itemInfo);

        void multipleItemMove(ArrayList<ItemInfo> checkedItems);

        void multipleItemCopy(ArrayList<ItemInfo> checkedItems);

        void renameConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor,
                                 List<SourceDestinationParam> copyResourcesParam);

        void replaceConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor,
                                  List<SourceDestinationParam> copyResourcesParam);

        /**
         * Takes no parameter list, so a skip is always retried through the single-item path.
         */
        void skipConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor);

        /**
         * Polls backgroundTask until it completes or fails; a null copyResourcesParam marks a
         * single-item request.
         */
        void getTaskStatus(CopyResource.CopyMoveType copyMoveType, FileManagerBackgroundTask backgroundTask,
                           List<SourceDestinationParam> copyResourcesParam);
    }

    interface OnFolderChooseHandler {
        void onFolderChooseDone(String href);
    }
}
