/*
 * Abstracts the Android host that DeleteViewHandler relies on for the activity, dialogs, progress,
 * strings, toasts and errors. OnSuccessListener is a one-method callback the host fires from
 * onDeleteSucceed. DefaultDeleteViewFragmentProxy implements it over a MelterioActivity.
 */
package com.melterio.fileBrowser.delete;

import android.support.v4.app.FragmentActivity;

import com.melterio.basic.EpicException;
import com.melterio.views.CustomToast;

public interface DeleteViewFragmentProxy {
    FragmentActivity getActivity();
    void showAreYouSureDialog(String resourcePath, String... resourceNames);
    void showActionProgress(String progressTitle);
    void setActionListener(DeleteContract.DeleteActionListener deleteActionListener);
    String getString(int id);
    void hideActionProgress();
    void handleException(EpicException.EpicErrorCode errorCode, String errorData);
    void showToastMessage(CustomToast toast);
    void onDeleteSucceed();
    void setOnSuccessListener(OnSuccessListener onSuccessListener);

    interface OnSuccessListener {
        void onSuccess();
    }
}
