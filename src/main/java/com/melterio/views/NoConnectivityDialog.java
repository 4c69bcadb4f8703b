/*
 * Tells the user that there is no internet connection and offers two ways out. The left button
 * dismisses the dialog and opens AvailableOfflineActivity from the hosting activity; the right
 * button only dismisses. The title, the message and the button labels come from string resources,
 * and both buttons are made visible here on top of the layout built by the superclass.
 */
package com.melterio.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.offline.AvailableOfflineActivity;

public class NoConnectivityDialog extends MelterioAlertDialog {

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    String message = getString(R.string.no_internet_connection_message);
    String title = getString(R.string.no_internet_connection_title);


    // get message view
    TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
    TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);
    // set the original text
    tvTitle.setText(title);
    // Visibility is set only on the title here; the message keeps whatever visibility the
    // superclass layout gives it.
    tvTitle.setVisibility(View.VISIBLE);
    tvMessage.setText(message);

    // set the left button - offline files
    Button offlineFilesButton = (Button) mDialogView.findViewById(R.id.alertLeftButton);
    offlineFilesButton.setText(getString(R.string.offline_files));
    offlineFilesButton.setEnabled(true);
    offlineFilesButton.setVisibility(View.VISIBLE);
    // set the clickListener for the offline files button
    offlineFilesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses first, then starts the offline-files screen using the activity returned by
        // getActivity().
        dismiss();
        Intent offlineAccessIntent = new Intent(getActivity(), AvailableOfflineActivity.class);
        getActivity().startActivity(offlineAccessIntent);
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
        // Cancel only closes the dialog and calls nothing else.
        dismiss();
      }
    });

    return mDialogView;
  }

}
