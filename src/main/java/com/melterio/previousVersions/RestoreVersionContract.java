/*
 * Declares both sides of restoring a version: the screen that can be closed once restore is done,
 * and the actions that start a restore or resolve a name conflict by renaming or replacing.
 */
package com.melterio.previousVersions;

import com.melterio.basic.ResourceActionCursor;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;

public class RestoreVersionContract {


    public interface ViewHandler {

        void exitActivity();

    }

    public interface UserActionsListener {

        void onRestoreVersionClick(GetPreviousVersionsList.FileVersion version);

        void onRenameConflictClick(CopyResource.CopyMoveType copyMoveType, ResourceActionCursor actionCursor);

        void onReplaceConflictClick(CopyResource.CopyMoveType copyMoveType, ResourceActionCursor actionCursor);

    }

}
