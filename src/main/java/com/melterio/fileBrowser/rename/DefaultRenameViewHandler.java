/*
 * Implements the rename view on an Android activity. It builds argument Bundles for the rename and
 * consent dialogs, shows a progress dialog after a delay, reports completion as a toast with an
 * undo button, and forwards server errors to the activity on the UI thread.
 * setRenameActionListener must be called before any dialog is shown or undo is tapped, because
 * both hand that listener on. hideActionProgress cancels a pending progress display and notifies
 * the optional end handler.
 */
package com.melterio.fileBrowser.rename;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;
import com.melterio.views.RenameConsentDialog;
import com.melterio.views.RenameDialog;

public class DefaultRenameViewHandler implements RenameContract.ViewHandler {
    private final MelterioActivity mMelterioActivity;
    private final ItemsBrowser mItemsBrowser;
    /**
     * A main-looper Handler, so the delayed progress display can be cancelled in
     * hideActionProgress before it runs.
     */
    private final Handler mShowActionProgressBarHandler;
    private final RenameEndHandler mRenameEndHandler;

    private RenameContract.RenameActionListener mRenameActionListener;
    private ProgressDialog mProgressDialog;

    public DefaultRenameViewHandler(MelterioActivity melterioActivity, Mapper mapper, RenameEndHandler renameEndHandler) {
        mMelterioActivity = melterioActivity;
        mRenameEndHandler = renameEndHandler;
        // The browser supplies the current folder href, which serves as the parent path for the
        // consent dialog and for undo.
        mItemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener) {
        mRenameActionListener = renameActionListener;
    }

    @Override
    public void showRenameDialog(String href, String resourceName, String resourceExtension, boolean isFolder, RenameContract.ErrorType errorType) {
        final RenameDialog rename = new RenameDialog();
        rename.setRenameActionListener(mRenameActionListener);

        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.alert_input_dialog);
        args.putBoolean("cacnelOnRightButton", false);
        final String title;
        if (isFolder)
            title = mMelterioActivity.getString(R.string.renameFolder);
        else
            title = mMelterioActivity.getString(R.string.renameFile);

        String resourcePath = href;
        args.putString("alertTitle", title);
        // Here the parent path is taken from the item href, whereas showRenameConsent uses the
        // browser's current href instead.
        args.putString("RESOURCE_PARENT_PATH", StringUtils.getParentPath(href));
        args.putString("RESOURCE_PATH", resourcePath);
        args.putString("RESOURCE_NAME", resourceName);
        args.putString("RESOURCE_EXTENSION", resourceExtension);
        args.putBoolean("RESOURCE_IS_FOLDER", isFolder);

        // Only NAME_CONFLICT adds an error text; with OK the dialog opens without one.
        if (errorType == RenameContract.ErrorType.NAME_CONFLICT) {
            String message = mMelterioActivity.getResources().getText(R.string.renameConflictMessage).toString();
            args.putString("errorMsg", message);
        }

        args.putString("rightButtonText", mMelterioActivity.getString(R.string.alertDialogOK));
        args.putString("leftButtonText", mMelterioActivity.getString(R.string.alertDialogCancel));

        rename.setArguments(args);

        // The dialog is shown under the MelterioAlertDialog class name as its fragment tag, the
        // same tag the consent dialog uses.
        rename.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void showRenameProgress() {
        final String progressTitle = mMelterioActivity.getString(R.string.renameProgress);
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", progressTitle);

        // Each call makes a new dialog and replaces the field, so hideProgressDialog can only
        // dismiss the most recent one.
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(args);

        // The display is delayed by START_SHOW_PROGRESS_DELAY. If hideActionProgress runs first,
        // it removes this pending runnable, so a rename that finishes quickly never shows the
        // dialog.
        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            public void run() {
                mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
            }
        }, Constants.START_SHOW_PROGRESS_DELAY);
    }

    @Override
    public void showChangedExtensionDialog(String resourcePath, String resourceName, String newResourceName, String newResourceExtension) {
        final String messageFormat = mMelterioActivity.getString(R.string.changedFileExtension);
        // The new extension is filled into the format placeholder of the string resource.
        final String message = String.format(messageFormat, newResourceExtension);

        showRenameConsent(resourcePath, resourceName, newResourceName, message);
    }


    @Override
    public void showRemovedExtensionDialog(String resourcePath, String resourceName, String newResourceName) {
        final String message = mMelterioActivity.getString(R.string.removedFileExtension);

        showRenameConsent(resourcePath, resourceName, newResourceName, message);
    }


    /**
     * Left empty, so error types reported here produce no visible effect.
     */
    @Override
    public void showRenameErrorMessage(RenameContract.ErrorType errorType) {
    }

    @Override
    public void onRenameComplete(final String itemHref, final String resourceName, boolean isFolder, final String newResourceName) {
        String messageStr;
        // RenameUIFlow passes a null new name when the finished task has no source resource; the
        // toast then shows the failure title but still offers undo.
        if (newResourceName == null)
        {
            messageStr = mMelterioActivity.getString(R.string.renameFailedTitle);
        }
        else {
            String fileTypeString;
            String messageStringFormat = mMelterioActivity.getString(R.string.renameComplete);
            if (isFolder)
                fileTypeString = mMelterioActivity.getString(R.string.folder);
            else
                fileTypeString = mMelterioActivity.getString(R.string.file);

            // naiveEllipsize with 30 and 10 shortens long names before they go into the toast
            // text.
            String shortFileName = StringUtils.naiveEllipsize(newResourceName, 30, 10);

            messageStr = String.format(messageStringFormat, fileTypeString, shortFileName);
        }
        String undoButtonText = mMelterioActivity.getString(R.string.undoActionButton);
        View.OnClickListener undoOnclikListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undo runs a rename in reverse: the new name becomes the current name and the old
                // name becomes the target, with the browser's current href as parent. It calls
                // doRename directly, so the extension checks are skipped.
                mRenameActionListener.doRename(itemHref, newResourceName, mItemsBrowser.getHref(), resourceName);
            }
        };
        CustomToast toast = new CustomToast(mMelterioActivity, messageStr, Toast.LENGTH_LONG, undoButtonText, undoOnclikListener,false);
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void hideActionProgress() {

        hideProgressDialog();
        // Passing null removes every pending post on this handler, including a progress display
        // not yet shown.
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
        if (mRenameEndHandler != null) {
            mRenameEndHandler.onRenameEnd();
        }
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        if(mMelterioActivity != null)
        {
            // Error display is posted to the UI thread, since this may be called from a callback
            // on another thread.
            mMelterioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMelterioActivity.handleServerException(errorCode, errorData);
                }
            });
        }
    }


    private void showRenameConsent(String resourcePath, String resourceName, String newResourceName, String message) {
        final RenameConsentDialog renameConsentDialog = new RenameConsentDialog();
        renameConsentDialog.setRenameActionListener(mRenameActionListener);
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        // The parent path is the folder the browser is showing, not a path derived from
        // resourcePath.
        args.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
        args.putString("RESOURCE_PATH", resourcePath);
        args.putString("RESOURCE_NAME", resourceName);
        args.putString("NEW_RESOURCE_NAME", newResourceName);
        args.putString("RENAME_CONSENT_MESSAGE", message);

        renameConsentDialog.setArguments(args);

        renameConsentDialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    private void hideProgressDialog() {
        // Only a dialog already visible is dismissed; one still waiting on the delay is cancelled
        // by the callback removal in hideActionProgress.
        if (mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called after progress is hidden, whether the rename ended, failed or was skipped.
     */
    public interface RenameEndHandler {
        void onRenameEnd();
    }
}
