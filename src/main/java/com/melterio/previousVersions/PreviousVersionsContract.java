package com.melterio.previousVersions;

import android.content.Intent;

import com.melterio.epics.previousVersions.GetPreviousVersionsList.FileVersion;

import java.util.ArrayList;

/**
 * Contract between the previous versions screen and its presenter.
 */
public class PreviousVersionsContract {

    public interface View {

        void hideProgressBar();

        void showVersionsList(ArrayList<FileVersion> versions, boolean isFolder);

        /**
         * Closes the screen with RESULT_OK and the given intent, e.g. a folder version to browse.
         */
        void leaveWithResult(Intent returnIntent, UserActions userActions);

        void previewVersion(String versionHref);

        void openInVersion(FileVersion version);

        void openActionsMenu(FileVersion version, String fileName);

    }

    public interface UserActions {

        void onActivityStarted();

        /**
         * The timestamp is the formatted date the user saw on the row.
         */
        void onItemClick(FileVersion version, String timestamp);

        void onItemActionsClick(FileVersion version, String fileName);

        void onOpenInClick(FileVersion version);

        void onRestoreClick(FileVersion version);

        void onCopyClick(FileVersion version, String fileName);

        /**
         * Receives the result of the folder chooser opened by the copy action.
         */
        void onSelectedDestFolder(int requestCode, int resultCode, Intent data);

    }

}
