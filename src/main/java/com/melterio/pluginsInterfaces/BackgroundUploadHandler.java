package com.melterio.pluginsInterfaces;

/**
 * Uploads start by href, but cancel and retry address the upload by its integer item id.
 */
public interface BackgroundUploadHandler {
    void startUploadFile(String href, String ifMatch);
    void cancelUpload(int itemId);
    void retryUpload(int itemId);
}
