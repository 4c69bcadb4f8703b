/*
 * Drives the settings screen under Robolectric on an app that the class rule signs in to a test
 * file server, always opening it from the file browser's drawer through the settings helper. The
 * first test reads the account fields and follows the EULA, help and offline rows to what they
 * start. The second sets, changes and clears a passcode, with the passcode helper answering each
 * passcode screen and the preference helper finding list rows. The third signs out and walks the
 * login screens again. Started-activity intents are taken from Robolectric's queue in order, so
 * the order of clicks and checks matters.
 */
package com.melterio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.security.PasscodeActivity;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.Dialogs.SignoutAlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The settings screen from the drawer: the account it shows, EULA, online help, offline
 * settings, the passcode settings and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * One server serves every test of the class; each test signs in again through fileBrowser,
     * which runs the sign-in epics before launching.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void settingsShowTheAccountAndOpenEulaHelpAndOfflineSettings() throws Exception {
        SettingsActivity settings = settings(app.fileBrowser()).get();
        assertEquals("Alice Adams", text(settings, R.id.settingsAccountUserName));
        assertEquals("alice@example.com", text(settings, R.id.settingsAccountEmail));
        assertEquals("127.0.0.1", text(settings, R.id.settingsAccountServerAddress));
        // Only the total after " of " is compared, not the used amount before it; 5L << 30 is 5 ×
        // 2^30 = 5368709120 bytes.
        assertTrue(text(settings, R.id.settingsAccountStorageInfo).endsWith(" of " + FileBrowserPresenter.bytesToTextUnits(5L << 30)));
        assertEquals("5.10.40", text(settings, R.id.settingsAboutAppVersion));

        SignedIn.click(settings.findViewById(R.id.settingsEula));
        // The started EULA intent is built and set up as a real activity so its WebView has loaded
        // something to read back from its shadow.
        ActivityController<EulaActivity> eula = SignedIn.start(shadowOf(settings).getNextStartedActivity());
        assertEquals("file:///android_asset/eula.html", shadowOf((WebView) eula.get().findViewById(R.id.eulaTextDisplay)).getLastLoadedUrl());

        SignedIn.click(settings.findViewById(R.id.settingsOnlineHelp));
        // getNextStartedActivity removes the intent from the queue, so the offline check below
        // sees the next one, not this one.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The query carries the same version that the about row shows above.
        assertEquals("https://help.cloudboxshare.com/?language=en&version=5.10.40&platform=android", help.getDataString());

        SignedIn.click(settings.findViewById(R.id.settingsOfflineAccess));
        // Only the target class is compared; the offline settings activity is not started.
        assertEquals(OfflineAccessSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeIsSetChangedAndTurnedOffThroughThePasscodeScreen() throws Exception {
        // The controller is kept, not just the activity, because the test pauses and resumes this
        // screen below.
        ActivityController<SettingsActivity> settings = settings(app.fileBrowser());
        // The mode reads "off" before any passcode is set.
        assertEquals(settings.get().getString(R.string.off), text(settings.get(), R.id.settingsSecurityPasscodeMode));
        SignedIn.click(settings.get().findViewById(R.id.settingsSecurityPasscode));
        ActivityController<PasscodeSettingsActivity> passcodeSettings = SignedIn.next(settings);
        PasscodeSettingsActivity screen = passcodeSettings.get();
        // The stored passcode is read straight from the screen's mapper, so the checks below do
        // not depend on what the list shows.
        PinCodeUtils pinCode = screen.getMapper().getValueForKey(PinCodeUtils.class);

        SignedIn.click(preference(screen, R.string.pref_require_passcode_title));
        // Setting a passcode asks for it twice: once to enter it and once to confirm it.
        passcode(screen, "1357", "1357");
        assertTrue(pinCode.isExistPinCode());
        assertTrue(pinCode.validate("1357"));

        SignedIn.click(preference(screen, R.string.pref_change_passcode_title));
        // Changing asks for the old passcode, then the new one twice; afterwards only the new one
        // validates.
        passcode(screen, "1357", "2468", "2468");
        assertTrue(pinCode.validate("2468"));
        assertFalse(pinCode.validate("1357"));
        // The passcode settings screen is paused and the settings screen resumed, as after going
        // back, so the mode row is read on a resumed screen; the reverse order then puts passcode
        // settings in front for the next click.
        passcodeSettings.pause();
        settings.resume();
        assertEquals(settings.get().getString(R.string.on), text(settings.get(), R.id.settingsSecurityPasscodeMode));
        settings.pause();
        passcodeSettings.resume();

        SignedIn.click(preference(screen, R.string.pref_require_passcode_title));
        // Turning the passcode off asks for the current one only once.
        passcode(screen, "2468");
        assertFalse(pinCode.isExistPinCode());
        // With no passcode set, the change row is no longer in the list and preference returns
        // null.
        assertNull(preference(screen, R.string.pref_change_passcode_title));
    }

    @Test
    public void signOutClearsTheUserAndTheAppStartsAgainAtTheServerAddress() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        // The binder is registered before sign-out so the app's bind reaches a service; getService
        // creates that service now, and the test keeps it to inspect later.
        FileTransferService service = SignedIn.serveFileTransferService().getService();
        MelterioApplication application = (MelterioApplication) RuntimeEnvironment.getApplication();
        // The signed-in mapper is kept so it can be compared with the one the application holds
        // after sign-out.
        Mapper signedIn = application.getMapper();
        UserParamsStorage user = signedIn.getValueForKey(UserParamsStorage.class);
        ActivityController<SettingsActivity> settings = settings(browser);

        SignedIn.click(settings.get().findViewById(R.id.settingsAccountSignOut));
        // The sign-out prompt's right button confirms.
        SignedIn.click(SignedIn.dialog(settings.get(), SignoutAlertDialog.class).findViewById(R.id.alertRightButton));
        assertTrue(settings.get().isFinishing());
        assertNull(user.getServerAddress());
        Mapper signedOut = application.getMapper();
        // Sign-out replaces the application's mapper, and the service must be handed the new one;
        // reading the private mMapper field ties this test to that field's name.
        assertNotSame(signedIn, signedOut);
        Field serviceMapper = FileTransferService.class.getDeclaredField("mMapper");
        serviceMapper.setAccessible(true);
        assertSame(signedOut, serviceMapper.get(service));

        Intent login = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the login intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        ActivityController<LoginActivity> started = SignedIn.launch();
        // A fresh launch after sign-out must stay on login rather than starting the file browser.
        assertNull(shadowOf(started.get()).peekNextStartedActivity());
        assertTrue(started.get().findViewById(R.id.loginServerAddress).isShown());
        SignedIn.enterServerAddress(started.get(), app.server().address());
        SignedIn.acceptCertificate(started.get());
        SignedIn.enterUserAndPassword(started.get(), app.server().userName(), app.server().password());
        // Signing in again lists the user's four root folders.
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), SignedIn.rows(SignedIn.toFileBrowser(started).get()));
    }

    /** The settings screen opened from the file browser's drawer. */
    public static ActivityController<SettingsActivity> settings(ActivityController<FileBrowserActivity> browser) {
        // drawer opens the drawer and clicks the settings row; next starts what it started and
        // stops the browser.
        SignedIn.drawer(browser.get(), R.id.fileBrowserNavigationSetting);
        return SignedIn.next(browser);
    }

    /** Goes through the passcode screen the activity started, typing each passcode and pressing OK, and hands its result back. */
    static void passcode(Activity from, String... passcodes) {
        // The intent is only peeked here; getNextStartedActivityForResult below takes it from the
        // queue, and receiveResult needs that intent to match the pending request.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        ActivityController<PasscodeActivity> screen = SignedIn.start(intent);
        // The number of passcodes depends on the flow: two to set, three to change, one to turn
        // off.
        for (String passcode : passcodes) {
            SignedIn.type(screen.get().findViewById(R.id.passcodeEdit), passcode);
            SignedIn.click(screen.get().findViewById(R.id.passcodeOkButton));
        }
        // The screen finishes only once it has every passcode it asked for, so a wrong count fails
        // here.
        assertTrue(screen.get().isFinishing());
        // Robolectric does not return results by itself; this delivers the screen's result code,
        // with no data, to the starting activity's onActivityResult.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(screen.get()).getResultCode(), null);
        screen.pause().stop().destroy();
        // Idling runs the work the result posted, so the list reflects the new passcode state
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the passcode settings list with the title, or null when the list shows none. */
    static View preference(PasscodeSettingsActivity screen, int title) {
        RecyclerView list = ((SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settingsFragment)).getListView();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the title, ignoring case, and
        // only rows the RecyclerView has laid out can be found.
        list.findViewsWithText(found, screen.getString(title), View.FIND_VIEWS_WITH_TEXT);
        // findContainingItemView climbs from the title view to the list's row, which is the view
        // that takes the click.
        return found.isEmpty() ? null : list.findContainingItemView(found.get(0));
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
