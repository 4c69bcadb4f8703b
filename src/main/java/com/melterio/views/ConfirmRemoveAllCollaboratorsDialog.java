/*
 * Dialog, hosted by CollaborationActivity, that confirms removing every collaborator. setParams
 * stores the item name along with the MelterioAlertDialog keys, and onAttach takes the activity's
 * collaboration listener. onCreateView shows the title from the arguments and a fixed message, and
 * relabels the left button. The remove button dismisses the dialog and then calls
 * onRemoveAllConfirmed, which takes no arguments. Cancel only dismisses.
 */
package com.melterio.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.collaboration.CollaborationActivity;
import com.melterio.collaboration.CollaborationContract;

public class ConfirmRemoveAllCollaboratorsDialog extends MelterioAlertDialog {
    public static final String ITEM_NAME_PARAM = "ITEM_NAME_PARAM";

    /**
     * Builds the arguments for this dialog; the title, button text and layout are read by
     * MelterioAlertDialog through these keys.
     */
    public static Bundle setParams(Context context, String resourceName) {
        Bundle args = new Bundle();
        args.putString(ITEM_NAME_PARAM, resourceName);
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        args.putBoolean("cacnelOnRightButton"   , true);
        args.putString("alertTitle"             , context.getString(R.string.confirmDeleteAllCollaboratorHeader));
        args.putString("rightButtonText"        , context.getString(R.string.alertDialogCancel));
        args.putString("leftButtonText"         , context.getString(R.string.confirmDeleteButton));
        return args;
    }

    /**
     * Assigned in onAttach, before onCreateView sets up the button that calls it.
     */
    CollaborationContract.UserActionListener mActionsHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than CollaborationActivity fails this cast with ClassCastException.
        mActionsHandler = (((CollaborationActivity)activity).getCollaborationUserActionListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        String title = getArguments().getString("alertTitle");
        String resourceName = getArguments().getString(ITEM_NAME_PARAM);
        // The message has no inserted values; it is the fixed text of the string resource.
        String message = String.format(getString(R.string.confirmDeleteAllCollaboratorMsg));

        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(message);

        Button deleteButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        // The label set here is confirmRemoveButton, not the confirmDeleteButton text that
        // setParams stored under leftButtonText.
        deleteButton.setText(getString(R.string.confirmRemoveButton));
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed first, and only then is the listener told to remove
                // everyone.
                mActionsHandler.onRemoveAllConfirmed();
            }
        });

        Button cancelButton = (Button)mDialogView.findViewById(R.id.alertRightButton);
        cancelButton.setText(getString(R.string.alertDialogCancel));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {dismiss();}
        });

        return  mDialogView;
    }
}
