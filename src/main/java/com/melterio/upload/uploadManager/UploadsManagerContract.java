/*
 * Defines both sides of the uploads manager screen. View lists what the presenter may ask the
 * screen to show, hide, add, update or remove, with rows keyed by upload id. UserActionsListener
 * lists the user actions the screen forwards to the presenter.
 */
package com.melterio.upload.uploadManager;

/**
 * Contract between {@link UploadsManagerActivity} and {@link UploadsManagerPresenter}
 */
public interface UploadsManagerContract {

    interface View {

        void showNoUploads();
        void hideNoUploads();
        void showUploading();
        void hideUploading();
        void showRecentUploads();
        void hideFailedUploads();
        void showFailedUploads();

        void cleanUploadLists();
        void showUploadingFile(UploadingViewModel uploadingViewModel);
        void removeUploadingFile(int uploadId);
        void updateUploadingFile(UploadingViewModel uploadingViewModel);
        void showRecentUploadFile(UploadViewModel uploadViewModel);

        void showFailedUploadFile(UploadViewModel uploadViewModel);
        void removeFailedUploadFile(int uploadId);

        void showUploadCanceledToast(String fileName);
    }

    interface UserActionsListener {
        void loadUploadingFiles();
        void cancelUpload(int uploadId);
        void retryFailedUpload(int uploadId);
        void clearAllFailedUploads();
    }
}
