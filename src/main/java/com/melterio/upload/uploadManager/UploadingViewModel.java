package com.melterio.upload.uploadManager;

/**
 * Uploading Upload View Model
 */
public class UploadingViewModel extends UploadViewModel {

    /**
     * Passed straight to ProgressBar.setProgress.
     */
    public int progress;
}
