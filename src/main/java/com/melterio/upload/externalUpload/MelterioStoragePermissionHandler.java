/*
 * Decides whether a shared content path can be read without asking and, if not, requests
 * READ_EXTERNAL_STORAGE at runtime for the activity. requestPermission stores the callback. The
 * activity must route the result for STORAGE_PERMISSION_REQUEST_CODE to onPermissionAcquired,
 * which runs that callback, so onPermissionAcquired needs requestPermission to have been called
 * first.
 */
package com.melterio.upload.externalUpload;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cloudboxshare.R;
import com.melterio.core.MelterioActivity;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;

/**
 * Implementation of {@link StoragePermissionHandler} interface.
 */
public class MelterioStoragePermissionHandler implements StoragePermissionHandler {
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
    private final MelterioActivity mMelterioActivity;
    private OnPermissionsAcquireHandler mOnPermissionsAcquireHandler;

    public MelterioStoragePermissionHandler(MelterioActivity melterioActivity) {
        mMelterioActivity = melterioActivity;
    }

    @Override
    public boolean havePermission(String contentPath) {
        return isNotFileContent(contentPath) ||
                isAcquiredPermissionDuringInstallTime() ||
                isHaveRunTimePermission();
    }

    @Override
    public void requestPermission(String contentPath, OnPermissionsAcquireHandler onPermissionsAcquireHandler) {
        // The rationale toast appears only when the system reports that the user declined the
        // permission before.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mMelterioActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            String rationale = mMelterioActivity.getString(R.string.storagePermissionRationale);
            mMelterioActivity.showToastMessage(rationale);
        }
        mOnPermissionsAcquireHandler = onPermissionsAcquireHandler;
        ActivityCompat.requestPermissions(mMelterioActivity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                STORAGE_PERMISSION_REQUEST_CODE);
    }

    public void onPermissionAcquired() {
        mOnPermissionsAcquireHandler.onPermissionsAcquired();
    }

    private boolean isHaveRunTimePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(mMelterioActivity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAcquiredPermissionDuringInstallTime() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private boolean isNotFileContent(String contentPath) {
        return contentPath.startsWith("content://");
    }
}
