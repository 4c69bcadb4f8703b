/*
 * Adapts a MelterioActivity to CopyViewFragmentProxy by forwarding activity, string, resource,
 * fragment-manager and toast calls to it. It also owns the progress dialog. showActionProgress
 * posts the dialog's display on a main-looper handler after Constants.START_SHOW_PROGRESS_DELAY.
 * hideActionProgress dismisses a visible dialog and drops the pending post, so an operation that
 * ends within the delay never shows the dialog. Exceptions are passed to the activity on its UI
 * thread.
 */
package com.melterio.fileBrowser.copy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.core.MelterioActivity;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;

/**
 * The default copy view fragment proxy to normal activity
 */
public class DefaultCopyViewFragmentProxy implements CopyViewFragmentProxy {

    /**
     * A static request code, so every instance hands out the same value.
     */
    private static int FOLDER_BROWSER_REQUEST_CODE = 1;

    private final MelterioActivity mMelterioActivity;

    /**
     * Bound to the main looper, so the delayed show runs on the UI thread whichever thread calls
     * showActionProgress.
     */
    private final Handler mShowActionProgressBarHandler;
    /**
     * Replaced on each showActionProgress call, and only the current one can be dismissed.
     */
    private ProgressDialog mProgressDialog;
    private CopyContract.OnFolderChooseHandler mOnFolderChooseHandler;

    public DefaultCopyViewFragmentProxy(MelterioActivity activity) {
        mMelterioActivity = activity;
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler chooser) {
        mOnFolderChooseHandler = chooser;
    }

    @Override
    public FragmentActivity getActivity() {
        return mMelterioActivity;
    }

    @Override
    public void startActivityForResult(Intent intent, int folderBrowserRequestCode) {
        mMelterioActivity.startActivityForResult(intent, folderBrowserRequestCode);
    }

    @Override
    public void showActionProgress(String message) {
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", message);
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(args);

        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown with the platform getFragmentManager, not the support manager this proxy
                // returns from getSupportFragmentManager.
                mProgressDialog.show(mMelterioActivity.getFragmentManager(),
                        ProgressDialog.class.getName());
            }
        }, Constants.START_SHOW_PROGRESS_DELAY);
    }

    @Override
    public String getString(int resourceId) {
        return mMelterioActivity.getString(resourceId);
    }

    /**
     * Dismisses first, then removeCallbacksAndMessages(null) clears every pending post on this
     * handler, including a show still waiting out its delay.
     */
    @Override
    public void hideActionProgress() {
        hideProgressDialog();
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String message) {
        // Does nothing when the proxy was built with a null activity.
        if (mMelterioActivity != null) {
            // Moves handleServerException onto the UI thread, since callers may report from
            // another thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMelterioActivity.handleServerException(errorCode, message);
                }
            });
        }
    }

    @Override
    public Context getContext() {
        return mMelterioActivity;
    }

    @Override
    public void showToastMessage(CustomToast toast) {
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public Resources getResources() {
        return mMelterioActivity.getResources();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return mMelterioActivity.getSupportFragmentManager();
    }

    @Override
    public int getFolderBrowserRequestCode() {
        return FOLDER_BROWSER_REQUEST_CODE;
    }

    private void hideProgressDialog() {
        // A dialog still waiting on the delay is not visible, so it is left alone here, and the
        // callback removal in hideActionProgress is what keeps it from appearing.
        if (mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
    }
}
