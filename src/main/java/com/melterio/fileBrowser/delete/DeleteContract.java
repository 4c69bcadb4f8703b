/*
 * Pairs the two sides of the delete feature. DeleteActionListener receives user actions (delete,
 * confirm, restore, status check) and is implemented by DeleteUIFlow. ViewHandler is how that flow
 * drives the screen and is implemented by DeleteViewHandler.
 */
package com.melterio.fileBrowser.delete;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;

public interface DeleteContract {

    interface DeleteActionListener {
        void onItemDeleteClick(String resourcePath, String... resourceNames);

        void onConfirmDeleteClick(String resourcePath, String... resourceNames);

        void itemUndeleteClick(ItemInfo... items);

        void getDeleteStatus(FileManagerBackgroundTask backgroundTask);
    }

    interface ViewHandler {

        void showAreYouSureDialog(String resourcePath, String[] resourceNames);

        void showDeleteProgress(boolean unDelete);

        void onDeleteComplete(int numberOfFilesDeleted, String lastFileDeleted);

        void onUndeleteComplete(boolean isFolder, int numOfItems);

        void hideActionProgress();

        void handleException(EpicException.EpicErrorCode errorCode, String message);
    }

}
