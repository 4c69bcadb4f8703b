/*
 * Hides the screen that hosts the copy flow, so the view handler can reach the fragment manager,
 * strings, resources, progress display, toasts and the folder-picker activity without a concrete
 * fragment or activity. startActivityForResult opens the picker with getFolderBrowserRequestCode,
 * and setOnFolderChooseHandler stores the handler for the chosen folder.
 */
package com.melterio.fileBrowser.copy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.melterio.basic.EpicException;
import com.melterio.views.CustomToast;

public interface CopyViewFragmentProxy {
    FragmentManager getSupportFragmentManager();

    Context getContext();

    String getString(int res_id);

    void showActionProgress(String message);

    void showToastMessage(CustomToast customToast);

    void hideActionProgress();

    Resources getResources();

    FragmentActivity getActivity();

    void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler onFolderChooseHandler);

    void startActivityForResult(Intent intentForChooseFolderActivity, int folderBrowserRequestCode);

    int getFolderBrowserRequestCode();

    void handleException(EpicException.EpicErrorCode epicErrorCode, String message);
}
