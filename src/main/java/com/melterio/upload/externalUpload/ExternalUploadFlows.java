/*
 * Starts an upload of sourcePath to targetPath and then closes the calling screen, asking for
 * storage permission first when the handler reports it missing. In that case both steps wait
 * inside the permission callback, so nothing is uploaded or closed until the grant arrives.
 */
package com.melterio.upload.externalUpload;

import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;

/**
 * This class manage the external upload business flows
 */
public class ExternalUploadFlows {

    public void startUploadFile(final String sourcePath,
                                final String targetPath,
                                final BackgroundUploadHandler backgroundUploadHandler,
                                final StoragePermissionHandler storagePermissionHandler,
                                final UIActionsHandler uiActionsHandler) {
        if (!storagePermissionHandler.havePermission(sourcePath)) {
            storagePermissionHandler.requestPermission(sourcePath, new StoragePermissionHandler.OnPermissionsAcquireHandler() {
                @Override
                public void onPermissionsAcquired() {
                    backgroundUploadHandler.startUploadFile(sourcePath, targetPath);
                    uiActionsHandler.close();
                }
            });
        } else {
            backgroundUploadHandler.startUploadFile(sourcePath, targetPath);
            uiActionsHandler.close();
        }
    }

    /**
     * Lets the flow close the screen that started the upload.
     */
    public interface UIActionsHandler {
        void close();
    }
}
