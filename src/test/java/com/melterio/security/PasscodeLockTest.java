/*
 * Checks the passcode lock under Robolectric. A passcode is set through the passcode screen, the
 * app is sent to the background and polled until its PinCodeUtils asks for validation, and on
 * return the browser starts the enter-passcode screen for a result. A wrong entry lowers the
 * remaining attempts kept in UserParamsStorage, and the right one ends the screen with RESULT_OK.
 * Either confirming a forgotten passcode or a wrong entry on the last attempt signs out to
 * LoginActivity with the stored server address cleared.
 */
package com.melterio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.basic.Constants;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.settings.SettingsActivity;
import com.melterio.settings.SettingsJobsTest;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.Dialogs.ForgotPasscodeAlertDialog;
import com.melterio.views.Dialogs.SignoutAlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The passcode lock: the app coming back to the foreground after a minute in the background asks
 * for the passcode before any screen, counts wrong passcodes and signs out when asked to.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {
    /**
     * One signed-in app shared by both tests.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /** Signed out once and in again, as a user may have been, so the app runs on the mapper its sign-out built. */
    @Test
    public void appComingBackAsksForThePasscodeFirst() throws Exception {
        // Signs out through Settings and confirms, then signs in again and launches the app to the
        // browser before any passcode is set.
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.serveFileTransferService();
        ActivityController<SettingsActivity> settings = SettingsJobsTest.settings(browser);
        SignedIn.click(settings.get().findViewById(R.id.settingsAccountSignOut));
        SignedIn.click(SignedIn.dialog(settings.get(), SignoutAlertDialog.class).findViewById(R.id.alertRightButton));
        assertEquals(LoginActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        app.signIn();
        browser = SignedIn.toFileBrowser(SignedIn.launch());
        setPasscode("2580");

        // Home is pressed; a minute later the app is brought back.
        MelterioApplication application = (MelterioApplication) RuntimeEnvironment.getApplication();
        // The application gets onTrimMemory with TRIM_MEMORY_UI_HIDDEN after the browser stops, as
        // a move to the background would cause.
        browser.pause().stop();
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        PinCodeUtils pinCode = application.getMapper().getValueForKey(PinCodeUtils.class);
        // Real time must pass: polls every 200 ms for up to 75 s and fails if the lock has not
        // engaged by then.
        long deadline = System.currentTimeMillis() + 75000;
        while (!pinCode.shouldValidatePinCode()) {
            assertTrue("locked after a minute", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        browser.restart().start().resume();
        // On restart the browser starts the lock screen for a result; the intents are compared as
        // URIs because Intent has no value equality.
        Intent lock = shadowOf(browser.get()).peekNextStartedActivityForResult().intent;
        assertEquals(lockIntent().toUri(0), lock.toUri(0));
        ActivityController<PasscodeActivity> screen = SignedIn.start(lock);

        // One wrong entry keeps the screen open and leaves 9 attempts, both in the message and in
        // storage.
        enter(screen.get(), "0000");
        assertFalse(screen.get().isFinishing());
        assertEquals(screen.get().getString(R.string.passcodeWrong, 9), ((TextView) screen.get().findViewById(R.id.passcodeMessage)).getText().toString());
        assertEquals(9, application.getMapper().<UserParamsStorage>getValueForKey(UserParamsStorage.class).getRemainPasscodeAttempts());

        // The right passcode returns RESULT_OK; delivered to the browser, it keeps the browser
        // open and clears the need to validate.
        enter(screen.get(), "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        shadowOf(browser.get()).receiveResult(shadowOf(browser.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(browser.get().isFinishing());
        assertFalse(pinCode.shouldValidatePinCode());
    }

    @Test
    public void forgottenPasscodeOrTheLastWrongOneSignsOut() throws Exception {
        app.fileBrowser();
        SignedIn.serveFileTransferService();
        setPasscode("1470");
        PasscodeActivity screen = SignedIn.<PasscodeActivity>start(lockIntent()).get();
        // First case: "forgot passcode", confirmed with the dialog's left button, signs out.
        SignedIn.click(screen.findViewById(R.id.passcodeForgotButton));
        SignedIn.click(SignedIn.dialog(screen, ForgotPasscodeAlertDialog.class).findViewById(R.id.alertLeftButton));
        assertSignedOut(screen);

        // Second case: a fresh sign-in and passcode, then only one attempt left, so one wrong
        // entry is the last.
        app.fileBrowser();
        SignedIn.serveFileTransferService();
        setPasscode("1470");
        UserParamsStorage user = SignedIn.appMapper().getValueForKey(UserParamsStorage.class);
        user.storeRemainPasscodeAttempts(1);
        screen = SignedIn.<PasscodeActivity>start(lockIntent()).get();
        enter(screen, "9999");
        Intent login = assertSignedOut(screen);
        // A sign-out caused by wrong attempts passes a logoutExplanation bundle to the login
        // screen.
        assertNotNull(login.getBundleExtra("logoutExplanation"));
    }

    /**
     * The enter-passcode intent as the app builds it; it serves both to compare with what the
     * browser starts and to start the screen directly.
     */
    private static Intent lockIntent() {
        return PasscodeActivity.buildEnterPasscodeIntentForResult(RuntimeEnvironment.getApplication());
    }

    /**
     * Signed out means the screen is finishing, LoginActivity was started and no server address is
     * stored.
     */
    private static Intent assertSignedOut(Activity screen) {
        assertTrue(screen.isFinishing());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(SignedIn.appMapper().<UserParamsStorage>getValueForKey(UserParamsStorage.class).getServerAddress());
        return login;
    }

    /** Sets the passcode as the passcode settings do, through the passcode screen. */
    static void setPasscode(String passcode) {
        // The set-new screen takes the passcode twice, first entry then confirmation; afterwards
        // it finishes and the attempts are back to the full count.
        PasscodeActivity screen = SignedIn.<PasscodeActivity>start(PasscodeActivity.buildSetNewPasscodeIntent(RuntimeEnvironment.getApplication())).get();
        enter(screen, passcode);
        enter(screen, passcode);
        assertTrue(screen.isFinishing());
        assertEquals(Constants.NUMBER_OF_PASSCODE_WRONG_ATTEMPTS, SignedIn.appMapper().<UserParamsStorage>getValueForKey(UserParamsStorage.class).getRemainPasscodeAttempts());
    }

    static void enter(PasscodeActivity screen, String passcode) {
        // Types into the passcode field and presses OK; each call is one attempt.
        SignedIn.type(screen.findViewById(R.id.passcodeEdit), passcode);
        SignedIn.click(screen.findViewById(R.id.passcodeOkButton));
    }
}
