/*
 * Bottom-sheet "add" menu with three rows: create folder, upload and camera. Each row dismisses
 * the sheet and then forwards the click to the CreateNewActionsListener. The listener must be set
 * through setCreateNewActionsListener before a row is tapped, or the click throws a
 * NullPointerException. The rows are found in BottomDialog's content view and wired before the
 * superclass builds and returns the view.
 */
package com.melterio.fileBrowser.createNew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudboxshare.R;
import com.melterio.views.BottomDialog;

/**
 * The "add..." menu in the file browser
 */
public class CreateNewDialog extends BottomDialog {
    private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the content view supplied by BottomDialog, not a view inflated here.
        View content = getContentView();

        View createFolder = content.findViewById(R.id.createFolder);
        createFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the menu is closed before the listener opens its
                // dialog or page.
                dismiss();
                mCreateNewActionsListener.createNewFolderClick();
            }
        });

        View createUpload = content.findViewById(R.id.createUpload);
        createUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCreateNewActionsListener.uploadFileClick();
            }
        });

        View createFromCamera = content.findViewById(R.id.createFromCamera);
        createFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCreateNewActionsListener.fromCameraClick();
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Set the create new folder actions listener
     * @param createNewActionsListener The actions listener
     */
    public void setCreateNewActionsListener(CreateNewContract.CreateNewActionsListener createNewActionsListener) {
        mCreateNewActionsListener = createNewActionsListener;
    }
}
