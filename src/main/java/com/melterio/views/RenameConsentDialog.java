/*
 * Asks the user to confirm a rename. If the user agrees, the resource path, old name, parent href
 * and new name from the arguments are passed to the rename listener's doRename. All four values
 * and the message are read in onCreateView and kept in fields for the rename button's click
 * handler, while cancel only dismisses. setRenameActionListener must be called before the rename
 * button is tapped.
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
import com.melterio.fileBrowser.rename.RenameContract;

public class RenameConsentDialog extends MelterioAlertDialog {

  private String mParentHref;
  private String mResourceName;
  private String mResourcePath;
  private String mNewResourceName;
  private RenameContract.RenameActionListener mRenameActionListener;
  public static final String RESOURCE_PARENT_PATH = "RESOURCE_PARENT_PATH";
  public static final String RESOURCE_NAME = "RESOURCE_NAME";
  public static final String RESOURCE_PATH = "RESOURCE_PATH";
  public static final String NEW_RESOURCE_NAME = "NEW_RESOURCE_NAME";
  public static final String RENAME_CONSENT_MESSAGE = "RENAME_CONSENT_MESSAGE";


  public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener) {
    this.mRenameActionListener = renameActionListener;
  }

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);


    mParentHref = getArguments().getString(RESOURCE_PARENT_PATH);
    mResourcePath = getArguments().getString(RESOURCE_PATH);
    mResourceName = getArguments().getString(RESOURCE_NAME);
    mNewResourceName = getArguments().getString(NEW_RESOURCE_NAME);
    // The message comes entirely from the caller; the title below is always the fixed are-you-sure
    // string.
    String message = getArguments().getString(RENAME_CONSENT_MESSAGE);
    // get message view
    TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
    TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);
    // set the original text
    tvTitle.setText(getString(R.string.areYouSure));
    tvTitle.setVisibility(View.VISIBLE);
    // The message is parsed as HTML, so tags in the RENAME_CONSENT_MESSAGE argument appear as
    // styled text rather than literal markup.
    tvMessage.setText(Html.fromHtml(message));

    // set the left button - rename
    Button renameButton = (Button) mDialogView.findViewById(R.id.alertLeftButton);
    renameButton.setText(getString(R.string.alertDialogRename));
    renameButton.setEnabled(true);
    renameButton.setVisibility(View.VISIBLE);
    // set the clickListener for the rename button
    renameButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Dismisses before calling doRename; the arguments go in the order path, name, parent, new
        // name, which differs from the order in which the fields are read.
        dismiss();
        mRenameActionListener.doRename(mResourcePath,mResourceName,mParentHref,mNewResourceName);

      }
    });

    // set the right button - cancel
    Button cancelButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
    cancelButton.setText(getString(R.string.alertDialogCancel));
    cancelButton.setVisibility(View.VISIBLE);
    // set the clickListener for the cancel button
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel closes the dialog without calling the listener.
        dismiss();
      }
    });

    return mDialogView;
  }
}
