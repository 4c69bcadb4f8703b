/*
 * Runs one passcode flow per launch. A static builder puts a Mode name into the intent, onCreate
 * reads it back and picks the first Step, and each OK press sends the typed text to onOkClick,
 * which moves from step to step. Checks of the current passcode go through PinCodeUtils and keep a
 * remaining-attempts counter in UserParamsStorage. A finished flow saves its change in
 * completeFlow and closes the screen. mMode is fixed for the activity's life, while mStep and
 * mNewPasscode change with each press.
 */
package com.melterio.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.docprovider.MelterioDocProvider;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.Dialogs.ForgotPasscodeAlertDialog;

/**
 * The passcode screen: unlocks the app, or sets, changes or disables the passcode. It returns
 * RESULT_OK when its flow completes; back returns RESULT_CANCELED, on which a locked caller
 * finishes. BaseMelterioActivity never locks this screen itself.
 */
public class PasscodeActivity extends MelterioActivity
        implements ForgotPasscodeAlertDialog.ForgotPasscodeAlertActionsHandler {

    /**
     * Key of the intent extra that holds Mode.name(); an intent without it makes Mode.valueOf
     * throw in onCreate, so launches must go through the builders below.
     */
    private static final String MODE = "passcodeMode";

    /**
     * ENTER only unlocks; the other three modes differ in which steps onOkClick runs and which
     * PinCodeUtils call completeFlow makes.
     */
    private enum Mode {
        ENTER,
        SET_NEW,
        CHANGE,
        DISABLE
    }

    /**
     * Enter and disable ask for the current passcode only, set asks for a new one twice, and
     * change asks for both.
     */
    private enum Step {
        CURRENT,
        NEW,
        CONFIRM
    }

    private Mode mMode;
    private Step mStep;
    /**
     * Keeps the entry from the NEW step until the CONFIRM step compares against it.
     */
    private String mNewPasscode;
    private PinCodeUtils mPinCodeUtils;
    private UserParamsStorage mUserParamsStorage;
    private TextView mTitle;
    private EditText mPasscodeEdit;
    private TextView mMessage;

    public static Intent buildEnterPasscodeIntentForResult(Context context) {
        return buildIntent(context, Mode.ENTER);
    }

    public static Intent buildSetNewPasscodeIntent(Context context) {
        return buildIntent(context, Mode.SET_NEW);
    }

    public static Intent buildDisablePasscodeIntent(Context context) {
        return buildIntent(context, Mode.DISABLE);
    }

    public static Intent buildChangePasscodeIntent(Context context) {
        return buildIntent(context, Mode.CHANGE);
    }

    private static Intent buildIntent(Context context, Mode mode) {
        Intent intent = new Intent(context, PasscodeActivity.class);
        intent.putExtra(MODE, mode.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_activity);

        // The mode is read once here and never changes; only mStep moves after this.
        mMode = Mode.valueOf(getIntent().getStringExtra(MODE));
        Mapper mapper = getMapper();
        // Both helpers are looked up in the activity's Mapper by interface class, and the casts
        // assume it holds matching implementations.
        mPinCodeUtils = (PinCodeUtils) mapper.getValueForKey(PinCodeUtils.class);
        mUserParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);

        mTitle = (TextView) findViewById(R.id.passcodeTitle);
        mPasscodeEdit = (EditText) findViewById(R.id.passcodeEdit);
        mMessage = (TextView) findViewById(R.id.passcodeMessage);

        findViewById(R.id.passcodeOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });

        // Only the unlock screen offers a way out for a forgotten passcode.
        View forgotButton = findViewById(R.id.passcodeForgotButton);
        if (mMode == Mode.ENTER) {
            // The button is made visible only in this branch, so in the other modes it keeps the
            // visibility the layout gives it.
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotPasscodeDialog();
                }
            });
        }

        // SET_NEW has no current passcode to check, so it starts at NEW. The other modes verify
        // first; for example, CHANGE runs CURRENT, then NEW, then CONFIRM.
        showStep(mMode == Mode.SET_NEW ? Step.NEW : Step.CURRENT);
    }

    /**
     * Forgetting the passcode leaves signing out as the only way back in.
     */
    @Override
    public void onLogoutHandler(Intent resultData) {
        logout(resultData);
    }

    private void showStep(Step step) {
        mStep = step;
        // Each step starts with an empty field, so a rejected entry is never left in place to be
        // submitted again.
        mPasscodeEdit.setText("");
        switch (step) {
            case CURRENT:
                // CURRENT gets one title when unlocking and another when it guards a change or a
                // disable.
                mTitle.setText(mMode == Mode.ENTER ? R.string.passcodeEnterTitle : R.string.passcodeEnterCurrentTitle);
                break;
            case NEW:
                mTitle.setText(R.string.passcodeNewTitle);
                break;
            default:
                mTitle.setText(R.string.passcodeConfirmTitle);
                break;
        }
    }

    private void onOkClick() {
        String passcode = mPasscodeEdit.getText().toString();
        // An empty entry is ignored, leaving both the message and the step untouched.
        if (passcode.length() == 0) {
            return;
        }
        // Clears the last error before this entry is judged; the branches below may set a new one.
        mMessage.setText("");

        switch (mStep) {
            case CURRENT:
                // On failure, checkCurrentPasscode has already shown the error or signed the user
                // out, so nothing else is done here.
                if (checkCurrentPasscode(passcode)) {
                    if (mMode == Mode.CHANGE) {
                        showStep(Step.NEW);
                    } else {
                        completeFlow(passcode);
                    }
                }
                break;
            case NEW:
                // The new passcode is not checked for anything beyond being non-empty.
                mNewPasscode = passcode;
                showStep(Step.CONFIRM);
                break;
            default:
                // A mismatch goes back to NEW rather than CONFIRM, so both entries must be typed
                // again. For example, 1234 then 1243 restarts at NEW with the mismatch message.
                if (passcode.equals(mNewPasscode)) {
                    completeFlow(passcode);
                } else {
                    showStep(Step.NEW);
                    mMessage.setText(R.string.passcodeMismatch);
                }
                break;
        }
    }

    /**
     * A right passcode restores the full count of attempts; a wrong one uses one up, and the last
     * one signs the user out.
     */
    private boolean checkCurrentPasscode(String passcode) {
        if (mPinCodeUtils.validate(passcode)) {
            mUserParamsStorage.storeRemainPasscodeAttempts(Constants.NUMBER_OF_PASSCODE_WRONG_ATTEMPTS);
            return true;
        }

        // Uses up one stored attempt. With 2 left, a wrong entry stores 1 and shows it; with 1
        // left, the result is 0, and the user is signed out instead of the count being stored.
        int remainAttempts = mUserParamsStorage.getRemainPasscodeAttempts() - 1;
        if (remainAttempts <= 0) {
            logout(LoginActivity.getLogoutExplanationIntent(this, getString(R.string.passcodeTooManyTitle),
                    getString(R.string.passcodeTooManyMessage), getString(R.string.alertDialogOK)));
        } else {
            mUserParamsStorage.storeRemainPasscodeAttempts(remainAttempts);
            showStep(Step.CURRENT);
            mMessage.setText(getString(R.string.passcodeWrong, remainAttempts));
        }
        return false;
    }

    /**
     * Runs once the flow's last step passes. passcode is the current one for ENTER and DISABLE,
     * and the confirmed new one for SET_NEW and CHANGE.
     */
    private void completeFlow(String passcode) {
        try {
            switch (mMode) {
                case SET_NEW:
                    mPinCodeUtils.setPinCode(passcode);
                    // A newly set passcode starts with the full count of attempts.
                    mUserParamsStorage.storeRemainPasscodeAttempts(Constants.NUMBER_OF_PASSCODE_WRONG_ATTEMPTS);
                    break;
                case CHANGE:
                    // The count is not reset here, because the CURRENT step of this flow has
                    // already restored it.
                    mPinCodeUtils.updatePinCode(passcode);
                    break;
                case DISABLE:
                    mPinCodeUtils.removePinCode();
                    break;
                default:
                    // The document picker shows an empty listing until it is told the app is
                    // unlocked.
                    MelterioDocProvider.notifyRefreshDocumentProvider(this);
                    break;
            }
        } catch (EpicException e) {
            // After a failed save, DISABLE goes back to CURRENT and every other mode to NEW, so
            // the user retypes the passcode the failed call was given.
            showStep(mMode == Mode.DISABLE ? Step.CURRENT : Step.NEW);
            mMessage.setText(R.string.passcodeSaveFailed);
            return;
        }

        // Reached only after the switch ends without an exception, so RESULT_OK means the unlock
        // or the change went through.
        setResult(RESULT_OK);
        finish();
    }

    private void showForgotPasscodeDialog() {
        ForgotPasscodeAlertDialog dialog = new ForgotPasscodeAlertDialog();
        // Fills the dialog's title, message and cancel and sign-out labels before it is shown.
        MelterioAlertDialog.setupDialog(getString(R.string.passcodeForgot), getString(R.string.passcodeForgotMessage),
                getString(R.string.alertDialogCancel), getString(R.string.settingsSignout), dialog);
        dialog.show(getFragmentManager(), ForgotPasscodeAlertDialog.class.getName());
    }
}
