/*
 * Lets the user enter a server address, either free-form or, when a postfix array is passed in the
 * arguments, as a domain plus a postfix picked from a spinner. It registers itself with the
 * activity's LoginFlow as the server-resolver UI, pre-fills the address read from server.address,
 * and on Next passes the built https address to the activity's mServerAddressResolvedHandler.
 * LoginFlow then calls back here to hide the progress mask, report a resolve error, or switch to
 * the user/password fragment.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.melterio.basic.EpicException;
import com.melterio.views.MelterioAlertDialog;

public class LoginServerAddressFragment extends Fragment
		implements LoginFlow.ServerResolverUIActions {

    public static final String SERVER_ADDRESS_POSTFIX_ARRAY = "mServerAddressPostfixArray";
    private View mFragmentView;
	private LoginActivity mLoginActivity;
	private View mLoginMask;
	private ProgressBar mLoginProgressBar;
	private Fragment mUserPasswordFragment;
	private LoginFlow mUIFlows;
	private EditText serverAddress;
	private String[] mServerAddressPostfixArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginActivity = (LoginActivity) getActivity();
		// Created once per fragment instance and reused each time the user/password screen is
		// shown.
		mUserPasswordFragment = new LoginUserPasswordFragment();
        // A null array, as when the key is absent, selects the free-form layout both in
        // onCreateView and in getServerAddress.
        mServerAddressPostfixArray = getArguments().getStringArray(SERVER_ADDRESS_POSTFIX_ARRAY);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mUIFlows = mLoginActivity.getLoginUIFlows();
		mUIFlows.setServerResolverUIActions(this);
		// serverAddress is assigned in onCreateView, which the fragment lifecycle runs before
		// this; in the predefined layout the saved text lands in the domain field.
		serverAddress.setText(mUIFlows.loadServerAddress(mLoginActivity));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		int contentId;
		if (mServerAddressPostfixArray != null) {
			contentId = R.layout.login_predefined_server_address;
		} else {
			contentId = R.layout.login_server_address;
		}
		
		int addressId;
		if (mServerAddressPostfixArray != null) {
            addressId = R.id.loginServerDomain;
		} else {
			addressId = R.id.loginServerAddress;	
		}
		
		// The shared page layout holds a ViewStub replaced by the chosen content layout, so the
		// address field can be found only after inflate().
		mFragmentView = inflater.inflate(R.layout.login_page, container, false);
		// add content
		ViewStub viewPlaceholder = (ViewStub) mFragmentView.findViewById(R.id.loginPlaceholder);
		viewPlaceholder.setLayoutResource(contentId);
		viewPlaceholder.inflate();
		
		// add progress bar
		mLoginMask = mFragmentView.findViewById(R.id.loginMask);
		mLoginMask.setVisibility(View.GONE);
		mLoginProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.loginProgressBar);
		mLoginProgressBar.setVisibility(View.GONE);
		
		// add controls
		Button helpButton = (Button) mFragmentView.findViewById(R.id.loginAddressHelp);
		helpButton.setOnClickListener(getHelpButtonOnClickListener());
		
		Button prevButton = (Button)mFragmentView.findViewById(R.id.loginPrev);
		prevButton.setVisibility(View.GONE);
		
		Button nextButton = (Button)mFragmentView.findViewById(R.id.loginNext);
		// Next starts disabled and dimmed until the text watcher sees text in the address field.
		nextButton.setEnabled(false);
		nextButton.setAlpha(0.2f);
		nextButton.setOnClickListener(getNextButtonOnClickListener());
        // add text change monitor
        serverAddress = ((EditText)mFragmentView.findViewById(addressId));
		serverAddress.addTextChangedListener(getServerAddressWatcher(serverAddress, nextButton));

		return mFragmentView;
	}

	@NonNull
	public View.OnClickListener getHelpButtonOnClickListener() {
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				MelterioAlertDialog loginHelpDialog = new MelterioAlertDialog();
				
				Bundle dialogArguments = new Bundle();
				String alertMessage = getActivity().getResources().getString(R.string.loginAdressHelpMessage);
				String alertCancelButtonText = getActivity().getResources().getString(R.string.loginCloseHelpDialog);
				dialogArguments.putString("alertMessage", alertMessage);
				dialogArguments.putString("rightButtonText", alertCancelButtonText);
				
				loginHelpDialog.setArguments(dialogArguments);
				loginHelpDialog.show(fragmentManager, MelterioAlertDialog.class.getName());
			}
		};
	}

	@NonNull
	public TextWatcher getServerAddressWatcher(final EditText serverAddress, final Button nextButton) {
		return new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the address or domain field is watched, so the spinner choice alone never
				// enables Next; disabling happens only when Next is enabled, so the fade is not
				// restarted on each edit.
				if(serverAddress.getText().length() > 0) {
					nextButton.setEnabled(true);
					nextButton.animate().alpha(1.0f).start();
				} else if(nextButton.isEnabled()) {
					nextButton.setEnabled(false);
					nextButton.animate().alpha(0.2f).start();
				}
			}
		};
	}

	@NonNull
	public View.OnClickListener getNextButtonOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				mLoginActivity.hideSoftKeyboard();
				// The mask and spinner block input while the server is resolved; LoginFlow hides
				// them again through onServerTypeResolved or handleResolveServerException.
				mLoginMask.setVisibility(View.VISIBLE);
				mLoginProgressBar.setVisibility(View.VISIBLE);
				mLoginMask.requestFocus();
				String serverAddr = getServerAddress();
				if (mLoginActivity.mServerAddressResolvedHandler != null) {
					mLoginActivity.mServerAddressResolvedHandler.serverAddressResolved(serverAddr);
				}
			}
		};
	}

	public void handleResolveServerException(EpicException.EpicErrorCode errorCode, String errorData) {
		mLoginActivity.hideSoftKeyboard();
		mLoginMask.setVisibility(View.GONE);
		mLoginProgressBar.setVisibility(View.GONE);
		mLoginActivity.handleServerException(errorCode, errorData);
	}

	public void startUserAndPasswordUI() {
		changeToUserPasswordFragment();
	}
	
	public void onServerTypeResolved() {
		mLoginActivity.hideSoftKeyboard();
		mLoginMask.setVisibility(View.GONE);
		mLoginProgressBar.setVisibility(View.GONE);
	}
	
	private void changeToUserPasswordFragment() {
		// Reuses the fragment's existing argument bundle, creating one only the first time.
		Bundle userPasswordFragmentBundle = mUserPasswordFragment.getArguments();
		if (null == userPasswordFragmentBundle) {
			userPasswordFragmentBundle = new Bundle();
			mUserPasswordFragment.setArguments(userPasswordFragmentBundle);
		}

		FragmentManager fragmentManager = getFragmentManager();
		String tag = mUserPasswordFragment.getClass().getName();
		// Added to the back stack under the class name so Back returns to the address screen.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().addToBackStack(tag);
		fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
		fragmentTransaction.replace(R.id.loginFragment, mUserPasswordFragment, tag);
		fragmentTransaction.commit();
	}

	private String stripUsername(String serverAddress) {
		// Keeps the text between the first and second "@": "user@host" gives "host", "a@b@c" gives
		// "b", while "user@" splits into one part because the trailing empty string is dropped, so
		// it comes back unchanged.
		String parts[] = serverAddress.split("@");
		return (parts.length > 1) ? parts[1] : serverAddress;
	}

    private String getServerAddress() {
        String serverAddress;
        if (mServerAddressPostfixArray != null) {
            EditText serverAddressDomain =  (EditText)mFragmentView.findViewById(R.id.loginServerDomain);
            Spinner serverAddressPostfix = (Spinner)mFragmentView.findViewById(R.id.loginServePostfix);
            serverAddress = serverAddressDomain.getText().toString() + serverAddressPostfix.getSelectedItem().toString();
        } else {
            EditText serverAddressEditText =  (EditText)mFragmentView.findViewById(R.id.loginServerAddress);
            serverAddress = serverAddressEditText.getText().toString();
        }
        if (serverAddress.contains("@")) {
            serverAddress = stripUsername(serverAddress);
        }
        return ("https://" + serverAddress.trim());
    }
}
