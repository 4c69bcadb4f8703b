/*
 * Yes/cancel dialog, hosted by CollaborationActivity, that asks whether to leave without saving.
 * setParams builds the argument bundle, and onAttach takes the activity's collaboration listener.
 * onCreateView fills the MelterioAlertDialog view with the title from those arguments, a fixed
 * message and relabeled buttons. Yes dismisses the dialog and then reports onExitConfirmed, and
 * cancel only dismisses.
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

public class ConfirmExitWithoutSaveDialog extends MelterioAlertDialog {
    /**
     * These bundle keys are read by MelterioAlertDialog; the title is the only value read back here,
     * since the buttons are relabeled in onCreateView.
     */
    public static Bundle setParams(Context context) {
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        args.putBoolean("cacnelOnRightButton"   , true);
        args.putString("alertTitle"             , context.getString(R.string.areYouSure));
        args.putString("rightButtonText"        , context.getString(R.string.alertDialogCancel));
        args.putString("leftButtonText"         , context.getString(R.string.yes));
        return args;
    }

    /**
     * Set in onAttach, which runs before onCreateView, so the yes handler can rely on it.
     */
    CollaborationContract.UserActionListener mActionsHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a CollaborationActivity; any other host throws
        // ClassCastException.
        mActionsHandler = (((CollaborationActivity) activity)).getCollaborationUserActionListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The title is read back from the bundle setParams built, so its text is fixed when the
        // arguments are created.
        String title = getArguments().getString("alertTitle");
        String message = String.format(getString(R.string.confirmExitWithoutSaveMsg));

        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(message);

        Button okButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        okButton.setText(getString(R.string.yes));
        okButton.setEnabled(true);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and only then is the listener told about the
                // exit.
                dismiss();
                mActionsHandler.onExitConfirmed();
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
