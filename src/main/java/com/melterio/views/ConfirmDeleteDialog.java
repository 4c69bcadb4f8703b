/*
 * Confirmation dialog for deleting either one resource or several, built on MelterioAlertDialog's
 * view. The arguments pick the case: without RESOURCE_MULTIPLE it names the single resource from
 * RESOURCE_NAME, and with it it shows a count taken from that array. Pressing delete dismisses the
 * dialog and hands RESOURCE_PATH, plus the array in the multiple case, to the listener that
 * setDeleteActionListener must have supplied. Cancel only dismisses.
 */
package com.melterio.views;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.delete.DeleteContract;

public class ConfirmDeleteDialog extends MelterioAlertDialog {
    public static final String RESOURCE_PATH = "RESOURCE_PATH";
    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    public static final String RESOURCE_MULTIPLE = "RESOURCE_MULTIPLE";

    private String mResourceName;
    private String mResourcePath;
    private String[] mMultipleResources;
    private DeleteContract.DeleteActionListener mDeleteActionListener;

    public void setDeleteActionListener(DeleteContract.DeleteActionListener theActionListener) {
        mDeleteActionListener = theActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first because the lookups below read mDialogView, which is held by the superclass.
        super.onCreateView(inflater, container, savedInstanceState);

        mResourcePath = getArguments().getString(RESOURCE_PATH);

        String msgToShow;

        // The key's presence, not its value, selects the multiple-resource case.
        if (getArguments().containsKey(RESOURCE_MULTIPLE) == false) {
            mResourceName = getArguments().getString(RESOURCE_NAME);

            msgToShow = String.format(getString(R.string.confirmDeleteMsg), mResourceName);
        }
        else {
            mMultipleResources = getArguments().getStringArray(RESOURCE_MULTIPLE);

            // The count shown is one more than the array length, so three entries display 4.
            msgToShow = String.format(getString(R.string.confirmMultiDeleteMsg), mMultipleResources.length + 1);
        }


        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        tvTitle.setText(getString(R.string.confirmDeleteHeader));
        tvTitle.setVisibility(View.VISIBLE);
        // Html.fromHtml lets the format strings carry markup around the inserted name or count.
        tvMessage.setText(Html.fromHtml(msgToShow));

        Button deleteButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        deleteButton.setText(getString(R.string.confirmDeleteButton));
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // mMultipleResources is set only in the multiple branch, so null here selects the
                // single-resource overload.
                if(mMultipleResources == null) {
                    mDeleteActionListener.onConfirmDeleteClick(mResourcePath);
                }
                else {
                    mDeleteActionListener.onConfirmDeleteClick(mResourcePath, mMultipleResources);
                }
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
