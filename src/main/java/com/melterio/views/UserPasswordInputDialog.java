/*
 * Asks for a user's password and retries a folder fetch with it. The caller supplies the user name
 * through the USER_NAME argument. prepareForReSend must run before the button is tapped, because
 * the done handler writes the typed password into the stored OpenFolder request and hands that
 * request to fetchFolder.
 */
package com.melterio.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.fileBrowser.FileBrowserUIFlows;

public class UserPasswordInputDialog extends InputDialog {

	public static final String USER_NAME = "user_name";
	private OpenFolder.Request mOrigRequest;
	private FileBrowserUIFlows mUiFlows;
	private String mUserName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs first because the views below are looked up in mDialogView, which this class never
		// assigns itself.
		super.onCreateView(inflater, container, savedInstanceState);

		mUserName = getArguments().getString(USER_NAME, null);
		
		TextView title1 = (TextView)mDialogView.findViewById(R.id.userPasswordText1);
		TextView title2 = (TextView)mDialogView.findViewById(R.id.userPasswordText2);
		
		String pattern1 = (String)getActivity().getResources().getText(R.string.userPasswordMessage);
		String pattern2 = (String)getActivity().getResources().getText(R.string.userPasswordMessage2);

		// Both patterns are formatted with the same user name, which is null when the argument was
		// not supplied.
		title1.setText(String.format(pattern1,  mUserName));
		title2.setText(String.format(pattern2, mUserName));
		return mDialogView;
	}

	@Override
	public View.OnClickListener getButtonClickHandler() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				onDoneHandler(UserPasswordInputDialog.this);
			}
		};
	}

	private void onDoneHandler(DialogFragment dialogFragment) {
		dialogFragment.dismiss();
		String password = getInputTextView().getText().toString();
		// The request is changed in place, so any other holder of it also sees the password. It is
		// then resent with both boolean flags false.
		mOrigRequest.userPassword = password;
		mUiFlows.fetchFolder(mOrigRequest, false, false);
	}

	public void prepareForReSend(FileBrowserUIFlows uiFlows, OpenFolder.Request theRequest) {
		mUiFlows = uiFlows;
		mOrigRequest = theRequest;
	}
}
