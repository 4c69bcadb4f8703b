/*
 * Checks whether there is storage permission for a content path and requests it, calling the
 * handler once the permission is acquired.
 */
package com.melterio.pluginsInterfaces;

public interface StoragePermissionHandler {

    interface OnPermissionsAcquireHandler {
        void onPermissionsAcquired();
    }

    boolean havePermission(String contentPath);
    void requestPermission(String contentPath, OnPermissionsAcquireHandler permissionHandler);
}
