/*
 * Confirmation dialog for deleting a public link, built on MelterioAlertDialog's view. The
 * PublicLinkData arrives serialized in the arguments under LINK_DATA. Pressing delete dismisses
 * the dialog and passes that object to the listener given through setDeleteActionListener, and
 * cancel only dismisses.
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
import com.melterio.epics.link.PublicLinkData;
import com.melterio.publicLink.PublicLinkContract;

public class ConfirmDeleteLinkDialog extends MelterioAlertDialog {
    public static final String LINK_DATA = "link_data";

    private PublicLinkData mLinkData;
    private PublicLinkContract.PublicLinkActionListener mDeleteActionListener;

    public void setDeleteActionListener(PublicLinkContract.PublicLinkActionListener theActionListener) {
        mDeleteActionListener = theActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first because the view lookups below read mDialogView, which is held by the
        // superclass.
        super.onCreateView(inflater, container, savedInstanceState);

        // Read each time the view is created and kept in a field for the delete click.
        mLinkData = (PublicLinkData) getArguments().getSerializable(LINK_DATA);

        String msgToShow;

        // The message takes no arguments. It still goes through Html.fromHtml below, so any markup
        // in the string resource is rendered.
        msgToShow = String.format(getString(R.string.confirmDeleteLinkMsg));


        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        tvTitle.setText(getString(R.string.confirmDeleteLinkTitle));
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(Html.fromHtml(msgToShow));

        Button deleteButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        deleteButton.setText(getString(R.string.confirmDeleteButton));
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener must be set before this click, since it is called with no null
                // check.
                mDeleteActionListener.deletePublicLink(mLinkData);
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
