/*
 * Robolectric tests of the app's start through LoginActivity against the shared server. They cover
 * a first sign-in through the address, certificate, password and welcome screens, a start with a
 * sign-in already stored, and a start whose stored secret the server rejects. Each test uses
 * SignedIn's launch and wait helpers and ends on the file browser's root rows or the address
 * prompt.
 */
package com.melterio.MELTERIOMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The app started as Android starts it, from the launcher intent, signing in to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One server and app setup shared by the tests as a JUnit class rule.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /**
     * Root rows the file browser is expected to list after any successful sign-in, in display
     * order.
     */
    private static final List<String> ROOT = Arrays.asList("My Files", "Shared With Me", "Users", "Vault");

    @Test
    public void startAndSignIn() {
        // The launcher intent must name LoginActivity, the activity the other tests drive.
        assertEquals(LoginActivity.class.getName(), SignedIn.launcherIntent().getComponent().getClassName());
        ActivityController<LoginActivity> login = SignedIn.launch();
        LoginActivity activity = login.get();

        // An empty address cannot be sent; one of blanks only is refused with the app's message.
        assertFalse(activity.findViewById(R.id.loginNext).isEnabled());
        // An address of blanks passes the button's check but is refused with the internal error
        // toast, and the address field stays shown.
        SignedIn.enterServerAddress(activity, "   ");
        SignedIn.waitFor("the refusal", () -> activity.getString(R.string.internalErrorMessage).equals(SignedIn.toast()));
        assertTrue(activity.findViewById(R.id.loginServerAddress).isShown());

        SignedIn.enterServerAddress(activity, app.server().address());
        // The first connection to the server asks about its certificate with the app's certificate
        // error message.
        assertEquals(activity.getString(R.string.certificateErrorMessage),
                ((TextView) SignedIn.certificatePrompt(activity).getDialog().findViewById(R.id.alertMessage)).getText().toString());
        SignedIn.acceptCertificate(activity);

        // A wrong password gives the invalid user or password toast, and the same screen then
        // takes the right one.
        SignedIn.enterUserAndPassword(activity, app.server().userName(), "not the password");
        SignedIn.waitFor("the error", () -> activity.getString(R.string.invalidUserPasswordErrorMessage).equals(SignedIn.toast()));

        SignedIn.enterUserAndPassword(activity, app.server().userName(), app.server().password());
        SignedIn.waitFor("the welcome screen", () -> activity.findViewById(R.id.loginWelcomeName) != null);
        // The welcome screen shows the name as ALICE before the activity moves on to the file
        // browser.
        assertEquals("ALICE", ((TextView) activity.findViewById(R.id.loginWelcomeName)).getText().toString());

        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(login);
        assertEquals(ROOT, SignedIn.rows(browser.get()));
    }

    @Test
    public void signedInUserStartsAtTheFileBrowser() throws Exception {
        // With a sign-in stored, launch is expected to have started the next activity already,
        // while the login container shows only the splash fragment.
        app.signIn();
        ActivityController<LoginActivity> login = SignedIn.launch();
        assertNotNull(shadowOf(login.get()).peekNextStartedActivity());
        assertTrue(login.get().getFragmentManager().findFragmentById(R.id.loginFragment) instanceof SplashScreenFragment);
        assertEquals(ROOT, SignedIn.rows(SignedIn.toFileBrowser(login).get()));
    }

    @Test
    public void rejectedStoredCredentialsGoBackToTheAddressPrompt() throws Exception {
        // The server no longer accepts the secret the app keeps for this device.
        ((UserParamsStorage) app.signIn().getValueForKey(UserParamsStorage.class)).storeSharedSecret("revoked");
        // The refusal signs the app out, which binds its file transfer service.
        SignedIn.serveFileTransferService();
        // Launched with the rejected secret, the app shows the token-not-valid toast, and the next
        // activity it starts is a LoginActivity again.
        ActivityController<LoginActivity> login = SignedIn.launch();
        SignedIn.waitFor("the refusal", () -> login.get().getString(R.string.tokenNotValid).equals(SignedIn.toast()));
        // Signed out, the app starts again at the address prompt.
        ActivityController<LoginActivity> again = SignedIn.next(login);
        // The prompt must exist and be shown, so an address view that is present but hidden does
        // not count.
        SignedIn.waitFor("the address prompt", () -> again.get().findViewById(R.id.loginServerAddress) != null
                && again.get().findViewById(R.id.loginServerAddress).isShown());
    }
}
