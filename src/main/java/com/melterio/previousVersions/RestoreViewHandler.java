/*
 * Adapts the copy view handler to restoring a version. Conflicts open a restore-specific bottom
 * dialog, progress shows restore text, and completion shows a success toast and closes the screen.
 * init must run before any of these callbacks, because they read the name, version, screen and
 * listener it stores.
 */
package com.melterio.previousVersions;

import android.os.Bundle;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.CopyViewHandler;
import com.melterio.views.BottomDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.Dialogs.RestoreVersionDialog;

import java.util.List;

public class RestoreViewHandler extends CopyViewHandler {
    private String mItemName;
    private RestoreVersionContract.UserActionsListener mActionsListener;
    private GetPreviousVersionsList.FileVersion mVersion;
    private RestoreVersionContract.ViewHandler mViewHandler;

    public RestoreViewHandler(CopyViewFragmentProxy copyViewFragmentProxy, ItemsBrowser itemsBrowser) {
        super(copyViewFragmentProxy, itemsBrowser);
    }

    /**
     * Called by RestoreVersionFlow right after construction; the listener given here receives the
     * rename or replace choice from the conflict dialog.
     */
    public void init(String itemName, GetPreviousVersionsList.FileVersion version, RestoreVersionContract.ViewHandler viewHandler, RestoreVersionContract.UserActionsListener actionsListener) {
        mItemName = itemName;
        mVersion = version;
        mViewHandler = viewHandler;
        mActionsListener = actionsListener;
    }


    @Override
    public void showConflictDialog(CopyResource.CopyMoveType copyMoveType, CopyContract.ActionsListener actionsListener, ResourceActionCursor actionCursor, List<SourceDestinationParam> copyResourcesParam) {
        // The dialog reports its choice to the restore listener stored by init, using the cursor
        // to identify which conflicting action to resolve.
        RestoreVersionDialog restoreVersionDialog = new RestoreVersionDialog();
        restoreVersionDialog.setVersionDetails(mItemName, mVersion);
        restoreVersionDialog.setCursor(copyMoveType, actionCursor);
        restoreVersionDialog.setItemActionsListener(mActionsListener);
        Bundle dialogArguments = new Bundle();
        // The restore menu layout is handed to the dialog through its arguments under the
        // "layoutId" key.
        dialogArguments.putInt("layoutId", R.layout.restore_version_menu);
        restoreVersionDialog.setArguments(dialogArguments);
        restoreVersionDialog.show(getSupportFragmentManager(), BottomDialog.class.getName());
    }

    @Override
    public void showCopyMoveProgress(CopyResource.CopyMoveType copyMoveType) {
        mFragment.showActionProgress(mFragment.getString(R.string.restoreProgress));
    }
    @Override
    public void onCopyMoveComplete(CopyResource.CopyMoveType copyMoveType, String srcName, String dstHref) {
        String message = getString(R.string.restoreVersionSucceeded);
        CustomToast toast = new CustomToast(mFragment.getContext(), message, Toast.LENGTH_LONG, getString(R.string.undoActionButton), null, false);
        mFragment.showToastMessage(toast);
        // The screen is closed right after the toast is queued, so a successful restore leaves the
        // versions list.
        mViewHandler.exitActivity();
    }
}
