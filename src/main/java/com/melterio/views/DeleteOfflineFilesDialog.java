/*
 * Confirmation dialog built on MelterioAlertDialog's inflated view. After the base class inflates
 * and wires the alert layout, this class overwrites the title, message and both buttons with fixed
 * strings. Remove dismisses the dialog and notifies the delete listener, while Cancel only
 * dismisses it.
 */
package com.melterio.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.delete.DeleteContract;

public class DeleteOfflineFilesDialog extends MelterioAlertDialog {

    private DeleteContract.DeleteActionListener mDeleteActionListener;

    public DeleteOfflineFilesDialog(){}

    /**
     * Set this before the user can press Remove, because the click handler calls the listener
     * without a null check.
     */
    public void setDeleteActionListener (final DeleteContract.DeleteActionListener deleteAllActionListener){
        mDeleteActionListener = deleteAllActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base call inflates mDialogView and sets its own click handlers. The listeners set
        // below replace those handlers on both buttons.
        super.onCreateView(inflater, container, savedInstanceState);

        TextView tvTitle = (TextView)mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView)mDialogView.findViewById(R.id.alertMessage);
        tvTitle.setText(getString(R.string.areYouSure));
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(getString(R.string.deleteAllFilesMessage));

        Button remove = (Button)mDialogView.findViewById(R.id.alertRightButton);
        remove.setText(getString(R.string.remove));
        remove.setEnabled(true);
        remove.setVisibility(View.VISIBLE);
        remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                dismiss();
                // The listener is called after dismiss, with empty strings for both arguments.
                mDeleteActionListener.onItemDeleteClick("", "");
            }
        });

        Button cancelButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        cancelButton.setText(getString(R.string.alertDialogCancel));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                dismiss();
            }
        });

        return mDialogView;
    }

}
