package com.melterio.pluginsInterfaces;

/**
 * Uploads start by path, but cancel and retry address the upload by its integer item id.
 */
public interface BackgroundUploadHandler {
    void startUploadFile(String originalLocalPath, String remotePath);
    void cancelUpload(int itemId);
    void retryUpload(int itemId);
}
