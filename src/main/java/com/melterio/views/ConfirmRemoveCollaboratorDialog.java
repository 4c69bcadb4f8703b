/*
 * Dialog that confirms removing one collaborator, hosted by an activity that implements
 * CollaborationEditFragment.ActionsHandler. setParams stores the Collaborator as a Serializable
 * along with the MelterioAlertDialog keys. onCreateView reads it back, names it in the message
 * through CollaboratorPresenter.getInviteeName, and hands the same object to
 * onConfirmRemoveCollaborator when the remove button is pressed. Cancel only dismisses.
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
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.collaboration.CollaborationEditFragment;
import com.melterio.collaboration.ViewHolders.CollaboratorPresenter;

public class ConfirmRemoveCollaboratorDialog extends MelterioAlertDialog {
    public static final String COLLABORATOR_PARAM = "COLLABORATOR_PARAM";

    /**
     * The whole Collaborator object goes into the bundle under COLLABORATOR_PARAM, alongside the
     * layout, title and button keys that MelterioAlertDialog reads.
     */
    public static Bundle setParams(Context context, Collaborator collaboratorName) {
        Bundle args = new Bundle();
        args.putSerializable(COLLABORATOR_PARAM, collaboratorName);
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        args.putBoolean("cacnelOnRightButton"   , true);
        args.putString("alertTitle"             , context.getString(R.string.confirmDeleteCollaboratorHeader));
        args.putString("rightButtonText"        , context.getString(R.string.alertDialogCancel));
        args.putString("leftButtonText"         , context.getString(R.string.confirmDeleteButton));
        return args;
    }

    CollaborationEditFragment.ActionsHandler mActionsHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity itself must implement ActionsHandler; otherwise this cast throws
        // ClassCastException.
        mActionsHandler = (CollaborationEditFragment.ActionsHandler)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        String title = getArguments().getString("alertTitle");
        // The object read here is captured by the delete handler, so the listener receives this
        // same instance.
        Collaborator collaboratorName = (Collaborator) getArguments().getSerializable(COLLABORATOR_PARAM);
        String message = String.format(getString(R.string.confirmDeleteCollaboratorMsg), CollaboratorPresenter.getInviteeName(collaboratorName));

        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(message);

        Button deleteButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        // The label set here is confirmRemoveButton, which replaces the confirmDeleteButton text
        // that setParams stored.
        deleteButton.setText(getString(R.string.confirmRemoveButton));
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed before the host is asked to remove the collaborator.
                mActionsHandler.onConfirmRemoveCollaborator(collaboratorName);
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
