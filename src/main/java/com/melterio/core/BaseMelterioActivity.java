/*
 * Base activity that ties each screen to the application-wide Mapper registry, gates resumed
 * screens behind a pin check and reacts to connectivity changes. On resume an authorized activity
 * registers itself as the UILoginActionsHandler, then either launches PasscodeActivity for a
 * result or calls onAuthorized, and registers a connectivity listener that onPause removes.
 * Network code calls handleSslError and handleSslPublicKeyError from a worker thread; each posts a
 * dialog to the UI thread and blocks on a semaphore until onSslAlertDialogButtonClick records the
 * choice and releases it. handleServerException turns error codes into toasts, a storage alert or
 * a full logout back to LoginActivity.
 */
package com.melterio.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.MapperReplacer;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.security.PasscodeActivity;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomSnackBar;
import com.melterio.views.CustomToast;
import com.melterio.views.Dialogs.SSLAlertDialog;

import java.util.Locale;
import java.util.concurrent.Semaphore;

public class BaseMelterioActivity extends AppCompatActivity implements UILoginActionsHandler,
        SSLAlertDialog.SSLAlertActionsHandler {
    /**
     * getClass() gives the runtime subclass, so log lines name the concrete activity rather than
     * this base class.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Matched in onActivityResult to recognise the passcode screen's result.
     */
    protected static final int PASSCODE_REQUEST_CODE = 0;
    /**
     * Created with zero permits by each SSL handler so the waiting thread blocks until a dialog
     * click releases it; it is null whenever no SSL prompt is waiting.
     */
    private Semaphore mMutex;
    /**
     * Last SSL dialog choice, true only when the left button was clicked.
     */
    private boolean mContinueUponSslError;
    /**
     * Kept so onPause unregisters the same listener instance that onResume registered.
     */
    private Connectivity.ConnectivityListener mConnectivityListener;
    /**
     * Single toast reused by showToastMessage(String); it is recreated on every resume and is null
     * before the first one.
     */
    private CustomToast mToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isAuthorized returns true here; a subclass returning false skips all Mapper wiring, and
        // onResume repeats the same check.
        if (!isAuthorized()) {
            return;
        }

    }

    @Override
    protected void onResume() {
        // Made before super.onResume, which starts pending fragments whose errors show as toasts.
        mToast = new CustomToast(this, "", Toast.LENGTH_LONG);
        super.onResume();

        if (isAuthorized()) {
            Mapper mapper = this.getMapper();
            // Stores this activity under the UILoginActionsHandler key, so code that looks up that
            // key reaches the screen now in front.
            mapper.addValueForKey(UILoginActionsHandler.class, this);
            PinCodeUtils pinCodeUtils = (PinCodeUtils) mapper
                    .getValueForKey(PinCodeUtils.class);

            // PasscodeActivity is itself a subclass, so it skips the pin check rather than
            // launching itself again.
            if (!(this instanceof PasscodeActivity)) {
                // When a pin is due, onAuthorized is deferred until onActivityResult sees
                // RESULT_OK.
                if (pinCodeUtils.shouldValidatePinCode()) {
                    pinCodeRequired();
                } else {
                    this.onAuthorized();
                }
            }

            // Checked once on resume so a change made while paused is reported, then again on
            // every change through the listener.
            checkAndNotifyConnectivity();
            mConnectivityListener = new Connectivity.ConnectivityListener() {
                @Override
                public void onConnectivityChanged() {
                    checkAndNotifyConnectivity();
                }

            };

            // Registered here and removed in onPause, so change notifications only reach a resumed
            // activity.
            AndroidConnectivity c = (AndroidConnectivity) mapper.getValueForKey(Connectivity.class);
            c.registerConnectivityListener(mConnectivityListener);
        }
    }

    @Override
    protected void onPause() {
        AndroidConnectivity c = (AndroidConnectivity) this.getMapper().getValueForKey(Connectivity.class);
        c.unRegisterConnectivityListener(mConnectivityListener);
        super.onPause();
    }

    protected void pinCodeRequired() {
        Intent intent = PasscodeActivity
                .buildEnterPasscodeIntentForResult(this);
        // The result arrives in onActivityResult under PASSCODE_REQUEST_CODE.
        startActivityForResult(intent, PASSCODE_REQUEST_CODE);
    }

    protected void onAuthorized() {
        // Authorization state is handed to the application object, which all activities share.
        MelterioApplication melterioApplication = (MelterioApplication) this.getApplication();
        melterioApplication.onAuthorized();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PASSCODE_REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                // Pin was typed correctly
                onAuthorized();
            } else {
                // Any other result, including RESULT_CANCELED from pressing back, closes this
                // screen so it is not usable without the pin.
                this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //in this case, cancel the toast if still showing
        if (this instanceof FileBrowserActivity && mToast != null && mToast.getView().isShown()) {
            mToast.cancel();
        }
    }

    protected boolean shouldValidatePinCode() {
        Mapper mapper = this.getMapper();
        PinCodeUtils pinCodeUtils = (PinCodeUtils) mapper
                .getValueForKey(PinCodeUtils.class);
        // Same test onResume uses before launching the passcode screen.
        return !(this instanceof PasscodeActivity)
                && pinCodeUtils.shouldValidatePinCode();
    }

    protected boolean isAuthorized() {
        // By default every activity counts as authorized; subclasses override this to skip the
        // onResume wiring.
        return true;
    }

    public Mapper getMapper() {
        MelterioApplication melterioApplication = (MelterioApplication) this
                .getApplication();
        Mapper mapper = melterioApplication.getMapper();
        // When the launching intent carries a MapperReplacer class name, every call swaps in the
        // mapper that class returns; without the extra the application's mapper comes back
        // unchanged.
        String testReplacerFullClassName = this.getIntent().getStringExtra(
                "testReplacerFullClassName");
        if (testReplacerFullClassName != null)
            mapper = updateMapperForTest(mapper, testReplacerFullClassName);
        return mapper;
    }


    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Does nothing when no view has focus, since there is then no window token to hide the
            // keyboard from.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void clearFragmentBackStack() {
        FragmentManager fm = this.getFragmentManager();
        // Count is read once and popBackStack is asynchronous, so the loop queues exactly one pop
        // per entry present at the call.
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            fm.popBackStack();
        }
    }

    public static void setActionBarBackButton(AppCompatActivity activity, boolean flag) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(flag);
        // On right-to-left locales the up indicator is replaced with R.drawable.back_copy;
        // left-to-right locales keep the default.
        if (flag && isRTL()) {
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_copy);
        }
    }

    public void showToastMessage(Toast t) {
        t.show();
    }

    public void showToastMessage(String message) {
        // Reuses the one toast, so a new message replaces the text instead of stacking; onResume
        // must have run first because mToast is created there.
        mToast.setCustomToastView(this, message, false, "", null);
        mToast.show();
    }

    public void handleServerException(
            EpicException.EpicErrorCode errorCode,
            String errorData) {
        switch (errorCode) {
            case SSL_ERROR:
                showToastMessage(this.getString(R.string.sslErrorMessage));
                break;

            case NO_CONNECTIVITY:
                showToastMessage(this.getString(R.string.noConnectivityErrorMessage));
                break;

            case CONNECTION_TIMEOUT:
                showToastMessage(this.getString(R.string.connectionTimeoutErrorMessage));
                break;

            case UNKNOWN_HOST:
                showToastMessage(this
                        .getString(R.string.unknownHostErrorMessage));
                break;

            case INVALID_USER_OR_PASSWORD:
                showToastMessage(this
                        .getString(R.string.invalidUserPasswordErrorMessage));
                break;

            case TOO_MANY_TRIES:
                showToastMessage(this
                        .getString(R.string.tooManyTriesErrorMessage));
                break;

            case INTERNAL_ERROR:
                // Server-supplied text wins; null or an empty string falls back to the generic
                // internal error message.
                if (errorData != null && errorData.length() > 0)
                    showToastMessage(errorData);
                else
                    showToastMessage(this
                            .getString(R.string.internalErrorMessage));
                break;

            case NETWORK_ERROR:
                showToastMessage(this
                        .getString(R.string.networkErrorMessage));
                break;

            case MALFORMED_SERVER_RESPONSE:
                showToastMessage(this.getString(R.string.malformServerResponseErrorMessage));
                break;

            case FILE_NOT_FOUND:
                showToastMessage(this.getString(R.string.fileNotFoundErrorMessage));
                break;

            case FETCH_FOLDER_ERROR:
                // errorData must be non-null here; "DestinationNotExists" maps to the localized
                // string, any other text is shown as received.
                showToastMessage(errorData.equals("DestinationNotExists") ? this
                        .getString(R.string.destinationNotExists) : errorData);
                break;

            case INVALID_CREDENTIALS:
                showToastMessage(this.getString(R.string.tokenNotValid));
                // A null intent makes logout open a plain LoginActivity.
                this.logout(null);
                break;

            case NOT_ENOUGH_STORAGE_SPACE:
                alertNotEnoughStorage();
                break;

            case FAILED_GENERATE_ENCRYPTION_KEY:
                showToastMessage(this.getString(R.string.failedGenerateEncryptionKeyErrorMessage));
                break;

            // Codes not listed are ignored with no user feedback.
            default:
                break;
        }
    }

    @Override
    public void onSslAlertDialogButtonClick(int button) {
        //left or right button was clicked
        mContinueUponSslError = (button == R.id.alertLeftButton);
        // The click can arrive when no handler is waiting, in which case there is nothing to
        // release.
        if (mMutex != null) {
            mMutex.release();
        }
    }

    @Override
    public boolean handleSslPublicKeyError() {
        // Zero permits make acquire below block until the dialog click calls release.
        mMutex = new Semaphore(0);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SSLAlertDialog alert = new SSLAlertDialog();

                Bundle bundle = new Bundle();
                bundle.putString("alertTitle", BaseMelterioActivity.this.getString(R.string.certificateErrorTitle));
                bundle.putString("alertMessage", BaseMelterioActivity.this.getString(R.string.publicKeyErrorMessage));
                bundle.putString("rightButtonText", BaseMelterioActivity.this.getString(R.string.certificateErrorCancelText));
                // No text is given for the left (continue) button; the result is still true only
                // if alertLeftButton is clicked.
                bundle.putString("leftButtonText", null);

                alert.setArguments(bundle);
                alert.show(BaseMelterioActivity.this.getFragmentManager(), SSLAlertDialog.class.getName());
            }
        };

        // Must be called off the UI thread: there runOnUiThread would run the dialog inline and
        // acquire would then block the very thread that delivers the click.
        this.runOnUiThread(runnable);
        try {
            mMutex.acquire();
            // Cleared after waking so a later click finds no semaphore to release.
            mMutex = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag for callers and treats the interruption as a refusal.
            Thread.currentThread().interrupt();
            return false;
        }

        // Written by the click handler on the UI thread; the semaphore's release and acquire make
        // that write visible here.
        return mContinueUponSslError;
    }

    @Override
    public boolean handleSslError() {
        mMutex = new Semaphore(0);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SSLAlertDialog alert = new SSLAlertDialog();

                Bundle bundle = new Bundle();
                bundle.putString("alertTitle", BaseMelterioActivity.this.getString(R.string.certificateErrorTitle));
                bundle.putString("alertMessage", BaseMelterioActivity.this.getString(R.string.certificateErrorMessage));
                bundle.putString("rightButtonText", BaseMelterioActivity.this.getString(R.string.certificateErrorCancelText));
                // Unlike the public-key prompt, this one supplies text for the continue button.
                bundle.putString("leftButtonText", BaseMelterioActivity.this.getString(R.string.certificateErrorActionText));

                alert.setArguments(bundle);
                alert.show(BaseMelterioActivity.this.getFragmentManager(), SSLAlertDialog.class.getName());
            }
        };

        this.runOnUiThread(runnable);
        try {
            mMutex.acquire();
            mMutex = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }

        return mContinueUponSslError;
    }

    /**
     * Clears user parameters, local file systems and default shared preferences, signs out, then
     * leaves for the login screen.
     */
    protected void logout(Intent logoutExplanationIntent) {
        MelterioApplication melterioApplication = (MelterioApplication) this
                .getApplication();
        Mapper mapper = melterioApplication.getMapper();
        UserParamsStorage userParamsStorage = (UserParamsStorage) mapper
                .getValueForKey(UserParamsStorage.class);
        userParamsStorage.clearStorage();
        FileSystemManager fileSystemManager = (FileSystemManager) mapper
                .getValueForKey(FileSystemManager.class);
        fileSystemManager.clearAllFileSystems();

        PreferenceManager.getDefaultSharedPreferences(this).edit().clear()
                .commit();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        melterioApplication.signOut();

        // LoginActivity resets itself in place rather than starting another copy of itself.
        if (this instanceof LoginActivity) {
            ((LoginActivity) this).resetActivity();
        } else {
            Intent intent =
                    logoutExplanationIntent != null ? logoutExplanationIntent : new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return to
            // a signed-out screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    protected void setTextAppearance(TextView firstTextView, int style) {
        // The one-argument overload exists only from API 23 (M); older devices need the Context
        // form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            firstTextView.setTextAppearance(this, style);
        } else {
            firstTextView.setTextAppearance(style);
        }
    }

    private Mapper updateMapperForTest(Mapper mapper,
                                       String testReplacerFullClassName) {
        try {
            // Loaded by reflection, so the class must have a public no-argument constructor and
            // implement MapperReplacer.
            Class testReplacerClass = Class.forName(testReplacerFullClassName);
            MapperReplacer testReplacer =
                    (MapperReplacer) testReplacerClass.newInstance();
            mapper = testReplacer.getReplaceMapper(mapper);
        } catch (Exception e) {
            Logger.log(Logger.DEBUG, TAG,
                    "Fail initiate "+testReplacerFullClassName);

        }

        return mapper;
    }

    private void alertNotEnoughStorage() {
        MelterioAlertDialog alert = new MelterioAlertDialog();

        Bundle bundle = new Bundle();
        bundle.putString("alertTitle", getString(R.string.previewNotEnoughStorageTitle));
        bundle.putString("alertMessage", getString(R.string.previewNotEnoughStorageMessage));
        bundle.putString("rightButtonText", getString(R.string.previewNotEnoughStorageButtonText));

        alert.setArguments(bundle);
        alert.show(getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    private static boolean isRTL() {
        final Locale locale = Locale.getDefault();
        // Uses the first character of the locale's display name; for example a Hebrew locale's
        // name starts with a Hebrew letter, giving DIRECTIONALITY_RIGHT_TO_LEFT.
        byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));

        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public void checkAndNotifyConnectivity() {
        // The banner appears only on a change into the offline state, not on every check while
        // offline.
        if (shouldNotifyOffline()) {

            final CustomSnackBar customSnackBar = new CustomSnackBar(this, getString(R.string.no_internet_connection_title), Constants.SNACKBAR_DURATION);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customSnackBar.dismiss();
                }
            };

            customSnackBar.setAction(getString(R.string.close), onClickListener);

            // show the offline banner only if getting network state changed
            customSnackBar.show();
        }

        // Runs on every check so action bar items are enabled again once the network returns.
        disableActionBarItems(!isNetworkAvailable());
    }

    /**
     * Hook for subclasses; the base class leaves action bar items unchanged.
     */
    protected void disableActionBarItems(boolean disabled){}

    protected boolean shouldNotifyOffline() {
        AndroidConnectivity connectivity = (AndroidConnectivity) getMapper().getValueForKey(Connectivity.class);
        // A change with no internet gives true; a change back online or no change gives false.
        return connectivity.didConnectivityChange() && !connectivity.haveInternetConnectivity();
    }

    public boolean isNetworkAvailable() {
        AndroidConnectivity connectivity = (AndroidConnectivity) getMapper().getValueForKey(Connectivity.class);
        return connectivity.haveInternetConnectivity();
    }
}
