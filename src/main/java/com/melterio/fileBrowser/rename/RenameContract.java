/*
 * Declares the rename exchange between the UI flow and the view. The action listener drives
 * opening the dialog, extension-checked and direct renames, and task polling, while the view
 * handler shows dialogs, progress, completion and errors. ErrorType selects whether the rename
 * dialog carries a conflict message.
 */
package com.melterio.fileBrowser.rename;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;

/**
 * Contract for rename item
 */
public interface RenameContract {
    public enum ErrorType {
        OK,
        NAME_CONFLICT
    }
    interface RenameActionListener {
        void itemRenameClick(ItemInfo selectedInfo);
        /**
         * Arguments are, in order: the item path, its current name, the parent path and the target
         * name; undo swaps the two names.
         */
        void doRename(String resourcePath, String resourceName, String parentPath, String newResourceName);
        /**
         * Checks the extension first and may show a consent dialog instead of renaming.
         */
        void doSoftRename(String resourcePath, String resourceName, String resourceExtension, boolean isFolder, String parentPath, String newResourceName);
        void getTaskStatus(FileManagerBackgroundTask taskToMonitor);
    }

    interface ViewHandler {
        void showRenameDialog(String href, String resourceName, String resourceExtension, boolean isFolder, ErrorType errorType);
        void showRenameProgress();
        void showChangedExtensionDialog(String resourcePath, String resourceName, String newResourceName, String newResourceExtension);
        void showRemovedExtensionDialog(String resourcePath, String resourceName, String newResourceName);
        void showRenameErrorMessage(ErrorType errorType);
        void onRenameComplete(String itemHref, String resourceName, boolean isFolder, String newResourceName);
        void hideActionProgress();
        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
    }
}
