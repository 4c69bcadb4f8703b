package com.melterio.fileBrowser.createNew;

/**
 * The contract between the view and the presenter
 */
public interface CreateNewContract {

    /**
     * The options the user choose in the add menu
     */
    public interface CreateNewActionsListener {
        /**
         * Handle the click on the create new folder button
         */
        public void createNewFolderClick();

        /**
         * Create a new folder
         * @param parentFolderPath Parent path of the new folder
         * @param folderName The folder name the user entered in the new folder name dialog
         */
        public void createNewFolderDo(String parentFolderPath, String folderName);

        /**
         * Handle the click on the upload file button
         */
        public void uploadFileClick();

        /**
         * Handle the click on the camera button
         */
        public void fromCameraClick();
    }

    /**
     * Display callbacks the create-new presenter invokes on the view.
     */
    public interface ViewHandler {
        /**
         * Show the new folder name dialog
         * @param error The error to show on the dialog, OK if there is no error.
         * @param newFolderName The name to show on the dialog text area
         */
        public void showNewFolderNameDialog(ErrorType error, String newFolderName);
        /**
         * Notify the user of a folder creation progress
         */
        public void showCreatingFolderProgress();

        /**
         * Hide the folder creation progress; called on both success and failure.
         */
        public void hideCreatingFolderProgress();

        /**
         * Show the upload file page
         */
        public void showUploadFilePage();

        /**
         * Show the view that let the user upload a photo from the camera
         */
        public void showCamera();

        /**
         * Show the newly created folder
         * @param folderName The name of the newly created folder
         */
        public void relocateToNewFolder(String folderName);
    }

    /**
     * Error state passed to the new folder name dialog; OK means no error is shown.
     */
    enum ErrorType {
        OK,
        NAME_CONFLICT
    }
}
