/*
 * Presenter for the add menu. Three clicks map straight to view calls, and folder creation sends a
 * CreateNewFolder request through the EpicRunner that the base class took from the Mapper.
 * Progress is shown before the request and hidden in both the success and the failure callback.
 * Success moves the view to the new folder, and failure reopens the name dialog with the typed
 * name filled in.
 */
package com.melterio.fileBrowser.createNew;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.createNewFolder.CreateNewFolder;
import com.melterio.pluginsInterfaces.EpicRunner;

/**
 * The ui view presenter for create new
 */
public class CreateNewUIFlows extends MelterioUIFlows<CreateNewContract.ViewHandler>
        implements CreateNewContract.CreateNewActionsListener {

    public CreateNewUIFlows(Mapper mapper, CreateNewContract.ViewHandler uiHandler) {
        super(mapper, uiHandler);
    }

    @Override
    public void createNewFolderClick() {
        // OK with a null name asks for a blank dialog that shows no error.
        mUiHandler.showNewFolderNameDialog(CreateNewContract.ErrorType.OK, null);
    }

    @Override
    public void createNewFolderDo(String parentFolderPath, final String folderName) {
        mUiHandler.showCreatingFolderProgress();

        CreateNewFolder.Request request = new CreateNewFolder.Request();
        request.folderName = folderName;
        request.dstPath = parentFolderPath;

        // Both callbacks hide the progress first. Neither one uses the response object or the
        // error code and message.
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                mUiHandler.hideCreatingFolderProgress();
                mUiHandler.relocateToNewFolder(folderName);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode code, String message) {
                mUiHandler.hideCreatingFolderProgress();
                // Any failure is reported as a name conflict
                mUiHandler.showNewFolderNameDialog(CreateNewContract.ErrorType.NAME_CONFLICT, folderName);
            }
        });
    }

    @Override
    public void uploadFileClick() {
        mUiHandler.showUploadFilePage();
    }

    @Override
    public void fromCameraClick() {
        mUiHandler.showCamera();
    }
}
