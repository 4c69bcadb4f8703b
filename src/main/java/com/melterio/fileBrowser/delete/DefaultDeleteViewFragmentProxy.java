/*
 * Implements the delete view proxy on top of a MelterioActivity. It builds and shows the
 * confirm-delete dialog, shows a progress dialog after a delay and hides it, passes strings,
 * toasts and errors to the activity, and relays success to one optional listener. The action
 * listener stored by setActionListener goes into each confirm dialog built afterwards. The
 * main-looper handler holds the pending progress show, so hideActionProgress can cancel it.
 */
package com.melterio.fileBrowser.delete;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;

public class DefaultDeleteViewFragmentProxy implements DeleteViewFragmentProxy {

    private final MelterioActivity mMelterioActivity;
    /**
     * Read only when a confirm dialog is built, so it must be set before showAreYouSureDialog for
     * the dialog to carry it; a later change does not reach dialogs already built.
     */
    private DeleteContract.DeleteActionListener mDeleteActionListener;
    private ProgressDialog mProgressDialog;
    private DeleteViewFragmentProxy.OnSuccessListener mOnSuccessListener;
    /**
     * Holds only the delayed progress-dialog show, which is why hideActionProgress can clear all
     * of its callbacks at once.
     */
    private final Handler mShowActionProgressBarHandler;

    public DefaultDeleteViewFragmentProxy(MelterioActivity melterioActivity){
        mMelterioActivity = melterioActivity;
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public FragmentActivity getActivity() {
        return mMelterioActivity;
    }

    @Override
    public void showAreYouSureDialog(String resourcePath, String... resourceNames){

        ConfirmDeleteDialog confirmDeleteDialog;
        // The single-item dialog is chosen only when exactly one name is given and it equals the
        // file name that hrefToFileName derives from resourcePath. Zero names, several names or a
        // differing name use the multiple-item dialog. With exactly one name, that name must not
        // be null, or equals throws.
        if(resourceNames.length == 1 && resourceNames[0].equals(StringUtils.hrefToFileName(resourcePath))){
            confirmDeleteDialog = initConfirmDeleteDialog(resourcePath, resourceNames[0]);
        } else{
            confirmDeleteDialog = initConfirmMultipleDeleteDialog(resourcePath, resourceNames);
        }

        confirmDeleteDialog.show(mMelterioActivity.getFragmentManager(), ConfirmDeleteDialog.class.getName());
    }
    @Override
    public void showActionProgress(String progressTitle) {
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", progressTitle);

        // Each call replaces the field, and the posted runnable reads the field when it runs, so a
        // show still pending from an earlier call displays the newest dialog.
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(args);

        // the dialog is shown only after 500 milliseconds, so fast actions show no "loading" at all
        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
            }
        }, Constants.START_SHOW_PROGRESS_DELAY);
    }

    @Override
    public String getString(int resId) {
        return mMelterioActivity.getString(resId);
    }

    @Override
    public void hideActionProgress() {
        // Dismiss acts only on a dialog that is already visible; while the delay is still running,
        // the cancellation below is what stops the dialog from appearing.
        hideProgressDialog();

        // make sure that the progress bar won't be shown
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        // Handling is posted with runOnUiThread, so callers on any thread may report errors here.
        if (mMelterioActivity != null) {
            mMelterioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMelterioActivity.handleServerException(errorCode, errorData);
                }
            });
        }
    }

    @Override
    public void showToastMessage(CustomToast toast) {
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void onDeleteSucceed() {
        // Does nothing when no listener was set; only the most recently set listener is called.
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess();
        }
    }

    @Override
    public void setOnSuccessListener(DeleteViewFragmentProxy.OnSuccessListener onSuccessListener) {
        this.mOnSuccessListener = onSuccessListener;
    }

    @Override
    public void setActionListener(DeleteContract.DeleteActionListener deleteActionListener) {
        mDeleteActionListener = deleteActionListener;
    }

    private void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds a one-item dialog: path and name go in as strings, with the shared layout and title,
     * cancel text on the right button and delete text on the left.
     */
    private ConfirmDeleteDialog initConfirmDeleteDialog(String resourcePath, String resourceName){
        ConfirmDeleteDialog confirmDeleteDialog = new ConfirmDeleteDialog();

        confirmDeleteDialog.setDeleteActionListener(mDeleteActionListener);

        Bundle dialogArguments = new Bundle();
        dialogArguments.putString("RESOURCE_PATH", resourcePath);
        dialogArguments.putString("RESOURCE_NAME", resourceName);
        dialogArguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        dialogArguments.putBoolean("cacnelOnRightButton", true);
        dialogArguments.putString("alertTitle", getString(R.string.confirmDeleteHeader));
        dialogArguments.putString("rightButtonText", getString(R.string.alertDialogCancel));
        dialogArguments.putString("leftButtonText", getString(R.string.confirmDeleteButton));


        confirmDeleteDialog.setArguments(dialogArguments);
        return confirmDeleteDialog;
    }

    /**
     * Same arguments as the one-item builder, except that all names go in as one string array
     * under RESOURCE_MULTIPLE instead of a RESOURCE_NAME string.
     */
    private ConfirmDeleteDialog initConfirmMultipleDeleteDialog(String resourcePath, String[] resources){
        ConfirmDeleteDialog confirmDeleteDialog = new ConfirmDeleteDialog();

        confirmDeleteDialog.setDeleteActionListener(mDeleteActionListener);

        Bundle dialogArguments = new Bundle();
        dialogArguments.putString("RESOURCE_PATH", resourcePath);
        dialogArguments.putStringArray("RESOURCE_MULTIPLE", resources);
        dialogArguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        dialogArguments.putBoolean("cacnelOnRightButton", true);
        dialogArguments.putString("alertTitle", getString(R.string.confirmDeleteHeader));
        dialogArguments.putString("rightButtonText", getString(R.string.alertDialogCancel));
        dialogArguments.putString("leftButtonText", getString(R.string.confirmDeleteButton));


        confirmDeleteDialog.setArguments(dialogArguments);
        return confirmDeleteDialog;
    }

}
