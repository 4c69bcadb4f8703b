/*
 * Runs the user-name and password step of sign-in and reports its results back to the login flow.
 * onCreate registers the fragment with the activity's LoginFlow, so the flow later calls
 * onServerTypeResolved, signInResponseHandler or exceptionHandler with the outcome of the request
 * that the Next button starts. A mask and progress bar cover the form from that click until one of
 * those callbacks hides them or the welcome screen opens. The server address is re-read from
 * UserParamsStorage on each resume. The Next and help buttons use that address.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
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
import android.widget.TextView;

import com.melterio.basic.EpicException;
import com.melterio.docprovider.MelterioDocProvider;
import com.melterio.epics.signIn.SignIn;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Login Fragment that handle the User & Password UI
 */
public class LoginUserPasswordFragment extends Fragment
        implements LoginFlow.UserPasswordUIActions {

    /**
     * Argument key for a boolean. When it is true, Next resolves the server type first; otherwise
     * the credentials go straight to the activity.
     */
    public static final String IS_FIRST_STEP = "showPrev";

    /**
     * Set once in onCreate from the arguments. It defaults to false when the key is absent.
     */
    private boolean mIsFirstStep;
    private LoginActivity mLoginActivity;
    private LoginFlow mUIFlows;
    private View mLoginMask;
    private ProgressBar mLoginProgressBar;
    /**
     * Filled in onResume, which runs after onCreateView, so it is set before any button can be
     * clicked.
     */
    private String mServerAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments Bundle; getArguments() returning null
        // would fail here.
        mIsFirstStep = getArguments().getBoolean(IS_FIRST_STEP, false);
        mLoginActivity = (LoginActivity)getActivity();
        mUIFlows =  mLoginActivity.getLoginUIFlows();
        // Registers this fragment as the flow's target for the three UI callbacks below. Without
        // it, the mask shown by Next would never be hidden on failure.
        mUIFlows.setUserPasswordUIActions(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserParamsStorage userParamsStorage =
                (UserParamsStorage)mLoginActivity.getMapper().getValueForKey(UserParamsStorage.class);
        // Re-read on every resume, so a server address stored while the fragment was paused is
        // picked up before the next click.
        mServerAddress = userParamsStorage.getServerAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment layout
        View fragmentView = inflater.inflate(R.layout.login_page, container, false);

        // Inflate the user/password view over the placeholder in the fragment layout
        ViewStub viewPlaceholder = (ViewStub)fragmentView.findViewById(R.id.loginPlaceholder);
        viewPlaceholder.setLayoutResource(R.layout.login_user_password);
        viewPlaceholder.inflate();

        mLoginMask = fragmentView.findViewById(R.id.loginMask);
        // The mask and progress bar start hidden and are shown only while a request is in
        // progress.
        mLoginMask.setVisibility(View.GONE);
        mLoginProgressBar = (ProgressBar) fragmentView.findViewById(R.id.loginProgressBar);
        mLoginProgressBar.setVisibility(View.GONE);

        // Configure the header
        TextView headerTitle = (TextView) fragmentView.findViewById(R.id.loginHeaderTitle);
        headerTitle.setText(R.string.loginHeaderTitleSignIn);
        TextView headerStep = (TextView) fragmentView.findViewById(R.id.loginHeaderStep);

        // The step header and the Prev button are shown only when no remote configuration fixes
        // the server, because only then can the user go back and change it.
        if (!shouldEnableServerChange()) {
            headerStep.setVisibility(View.GONE);
        } else {
            headerStep.setText(R.string.loginHeaderStepTwo);
        }

        // Get the input controls from the fragment layout
        EditText userName = (EditText) fragmentView.findViewById(R.id.loginUserName);
        EditText password = (EditText) fragmentView.findViewById(R.id.loginPassword);

        // Extract the user name from the storage key/value mapper
        UserParamsStorage userParamsStorage =
                (UserParamsStorage)mLoginActivity.getMapper().getValueForKey(UserParamsStorage.class);
        String preDefinedUsername = userParamsStorage.getUsername();
        if (preDefinedUsername != null && !preDefinedUsername.isEmpty()) {
        }

        // When the user press forgot password
        Button userPasswordHelpButton = (Button) fragmentView.findViewById(R.id.loginUserPasswordHelp);
        userPasswordHelpButton.setOnClickListener(getHelpButtonOnClickListner());

        // Enable the 'Next' button only when users enters at least one character for each field
        Button nextButton  = (Button) fragmentView.findViewById(R.id.loginNext);

        // Next starts disabled and faded to 0.2 to match the watcher's empty state. The watcher
        // raises it to 1.0 once both fields have text.
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.2F);
        nextButton.setOnClickListener(getNextButtonOnClickListener(userName, password));

        Button prevButton = (Button) fragmentView.findViewById(R.id.loginPrev);
        if (!shouldEnableServerChange()) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setOnClickListener(getPrevButtonOnClickListener());
        }
        // The same check is attached to both fields, because typing in either one can change
        // whether both are filled.
        userName.addTextChangedListener(getUserAndPasswordTextWatcher(userName, password, nextButton));
        password.addTextChangedListener(getUserAndPasswordTextWatcher(userName, password, nextButton));

        return fragmentView;
    }

    @NonNull
    public TextWatcher getUserAndPasswordTextWatcher(final EditText userName, final EditText password,
                                                     final Button nextButton) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the lengths are tested. For example, user "a" with an empty password leaves
                // Next disabled, and typing one password character enables it. The fade-out runs
                // only when the button is currently enabled, so clearing an already empty field
                // does not restart the animation.
                if(userName.getText().length() > 0 && password.getText().length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.animate().alpha(1.0F).start();
                } else {
                    if (nextButton.isEnabled()) {
                        nextButton.setEnabled(false);
                        nextButton.animate().alpha(0.2F).start();
                    }
                }
            }
        };
    }

    @NonNull
    private View.OnClickListener getNextButtonOnClickListener(final EditText userName, final EditText password) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask is made visible and given focus so the form cannot be edited while the
                // request runs. The user name is trimmed and the password is passed as typed. The
                // third argument, which WebLoginFragment fills with an activation code, is null
                // here.
                mLoginActivity.hideSoftKeyboard();
                mLoginMask.setVisibility(View.VISIBLE);
                mLoginProgressBar.setVisibility(View.VISIBLE);
                mLoginMask.requestFocus();
                if (mIsFirstStep) {
                    mUIFlows.resolveServerType(mServerAddress,
                            userName.getText().toString().trim(),
                            password.getText().toString(),
                            null);
                } else {
                    mLoginActivity.onGotAttachCredentialsHandler(userName.getText().toString().trim(),
                            password.getText().toString(),
                            null);
                }
            }
        };
    }

    @NonNull
    public View.OnClickListener getPrevButtonOnClickListener() {
        // The activity's intent is captured when the listener is built, so a restart reuses the
        // intent the login screen was opened with.
        final Intent origIntent = getActivity().getIntent();
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int stackSize = getFragmentManager().getBackStackEntryCount();
                // With an empty back stack there is no earlier step to return to. The stored
                // server address is cleared to an empty string, and the activity is finished and
                // started again with its original intent. Otherwise the previous step is popped.
                if (stackSize == 0) {
                    UserParamsStorage userParamsStorage =
                            (UserParamsStorage)mLoginActivity.getMapper().getValueForKey(UserParamsStorage.class);
                    userParamsStorage.storeServerAddress("");
                    mLoginActivity.finish();
                    startActivity(origIntent);
                } else {
                    mLoginActivity.hideSoftKeyboard();
                    getFragmentManager().popBackStack();
                }
            }
        };
    }

    @NonNull
    public View.OnClickListener getHelpButtonOnClickListner() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLoginActivity.hideSoftKeyboard();
                // The forgot-password screen receives the current server address and replaces this
                // fragment in the login container. It is added to the back stack under its class
                // name, so Back, or Prev there, returns to this form.
                Bundle args = new Bundle();
                args.putString("serverAddress", mServerAddress);
                LoginForgotPasswordView loginForgotPasswordView = new LoginForgotPasswordView();
                loginForgotPasswordView.setArguments(args);
                FragmentManager fragmentManager = getFragmentManager();
                final String tag = loginForgotPasswordView.getClass().getName();
                FragmentTransaction fragTransaction  = fragmentManager.beginTransaction().addToBackStack(tag);
                // Replace whatever is in the login fragment container with this fragment, and add the transaction to the back stack
                fragTransaction.replace(R.id.loginFragment, loginForgotPasswordView, tag);
                fragTransaction.commit();
            }
        };
    }

    //UI callbacks
    @Override
    public void onServerTypeResolved(boolean isServerResolved) {
        // A resolved server leaves the mask up, because the flow continues. Only a failure returns
        // control to the form.
        if (!isServerResolved) {
            mLoginActivity.hideSoftKeyboard();
            mLoginMask.setVisibility(View.GONE);
            mLoginProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void signInResponseHandler(SignIn.Response theResponse) {
        mLoginActivity.hideSoftKeyboard();
        // A response missing either the first or the last name does not lead to the welcome
        // screen. The mask is dropped and the form stays usable.
        if ((theResponse.userFirstName == null) || (theResponse.userLastName == null)) {
            mLoginMask.setVisibility(View.GONE);
            mLoginProgressBar.setVisibility(View.GONE);
        } else {
            // The document provider is notified only on Android 4.4 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MelterioDocProvider.notifyRefreshDocumentProvider(getActivity());
            }
            mLoginActivity.openWelcomeFragmentUI(theResponse);
        }
    }

    @Override
    public void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData) {
        // The mask is hidden before the activity handles the error, so the form is usable again
        // once the error is handled.
        mLoginMask.setVisibility(View.GONE);
        mLoginProgressBar.setVisibility(View.GONE);
        mLoginActivity.handleServerException(errorCode, errorData);
    }

    /**
     * Returns true when the activity has no remote configuration, meaning the user chose the
     * server and may change it.
     */
    private boolean shouldEnableServerChange() {
        boolean hasPredefinedServer = mLoginActivity.hasRemoteConfiguration();
        return !hasPredefinedServer;
    }
}
