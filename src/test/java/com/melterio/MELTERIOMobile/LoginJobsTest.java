/*
 * Robolectric tests of LoginActivity's sign-in paths against the HTTPS server held by the SignedIn
 * class rule. They cover a web sign-in whose form the test posts itself, the forgot-password page,
 * a server address delivered by a device-management agent, links opened from other apps, and the
 * logout explanation dialog. Each test drives the activity through SignedIn's helpers and checks
 * the resulting fragment, toast, started intent or file browser rows. The private helpers find the
 * fragment in the login container, make public links through the app's own request type, build the
 * VIEW intent the manifest resolves, and open connections that trust only the server's
 * certificate. The two tests that change shared state, the server's web sign-in flag and a system
 * property, undo it in a finally block.
 */
package com.melterio.MELTERIOMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.epics.link.PublicLink;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewActivity;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The sign-in variants of LoginActivity, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * One server and app setup, shared by every test in the class as a JUnit class rule, so a
     * setting a test changes on it must be set back.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /**
     * Robolectric's WebView runs no pages, so the test does what the stand-in's sign-in page does
     * in a browser: it fills in the page's form and hands the address the page redirects to to
     * the fragment's WebViewClient.
     */
    @Test
    public void webSignIn() throws Exception {
        // Turns on web sign-in for this test only; the finally block turns it off so the other
        // tests sharing the server see it off.
        app.server().setWebSignIn(true);
        try {
            ActivityController<LoginActivity> login = SignedIn.launch();
            SignedIn.enterServerAddress(login.get(), app.server().address());
            // The prompt's left button accepts the certificate, after which the login container is
            // expected to show WebLoginFragment rather than a user name field.
            SignedIn.click(SignedIn.certificatePrompt(login.get()).getDialog().findViewById(R.id.alertLeftButton));
            // shown waits until the login container holds a WebLoginFragment; its WebView records
            // the last address the fragment loaded.
            WebView page = (WebView) shown(login.get(), WebLoginFragment.class).getView().findViewById(R.id.webview);
            String address = shadowOf(page).getLastLoadedUrl();
            // The page must be the server's activate address over HTTPS with a scheme parameter;
            // on failure the assertion message is the address itself.
            assertTrue(address, address.startsWith("https://" + app.server().address() + "/ServicesPortal/activate?scheme="));

            // The page is fetched outside the WebView, read requires a 200, and the form's action
            // path and hidden scheme value are taken from the HTML with regular expressions; both
            // must match or the assertion prints the whole form.
            String form = read(connect(address));
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
            Matcher scheme = Pattern.compile("name=\"scheme\" value=\"([^\"]+)\"").matcher(form);
            assertTrue(form, action.find() && scheme.find());
            // The action is a path only, so it is appended to the server's https origin.
            HttpsURLConnection post = connect("https://" + app.server().address() + action.group(1));
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                // The body is sent as a browser sends a form; only the password is URL-encoded,
                // the scheme and user name go as they are.
                out.write(("scheme=" + scheme.group(1) + "&username=" + app.server().userName() + "&password="
                        + URLEncoder.encode(app.server().password(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            // A good post answers 302, and connect turns off redirect following so the Location
            // header stays readable; the fragment's WebViewClient must claim that address by
            // returning true, which completes the sign-in.
            assertEquals(302, post.getResponseCode());
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, post.getHeaderField("Location")));

            // After the sign-in the file browser lists the server's four root entries in this
            // order.
            assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), SignedIn.rows(SignedIn.toFileBrowser(login).get()));
        } finally {
            app.server().setWebSignIn(false);
        }
    }

    @Test
    public void forgotPassword() throws Exception {
        // A plain password sign-in up to the user name screen, whose help link swaps in
        // LoginForgotPasswordView.
        ActivityController<LoginActivity> login = SignedIn.launch();
        SignedIn.enterServerAddress(login.get(), app.server().address());
        SignedIn.acceptCertificate(login.get());
        SignedIn.click(login.get().findViewById(R.id.loginUserPasswordHelp));
        // The view's WebView is expected to load the portal's login page with mobileApp=true and
        // the forgot-password route after the #.
        WebView page = (WebView) shown(login.get(), LoginForgotPasswordView.class).getView().findViewById(R.id.loginForgotPasswordView);
        String address = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://" + app.server().address() + "/ServicesPortal/login.html?mobileApp=true#/forgot-password", address);
        // The part after # is not sent in an HTTP request, so this checks that the served page
        // contains the element for that route, not that the server routes to it.
        assertTrue(read(connect(address)).contains("id=\"/forgot-password\""));
    }

    /**
     * The app as a device-management wrapper runs it (the wrapper's com.mobileiron.wrapped
     * marker) with the shipped appConfig.json as a managed build ships it, has-remote-config true.
     * The test plays the management agent (a service taking com.mobileiron.REQUEST_CONFIG): it
     * answers the app's config request by delivering the configuration to the app's
     * MobileIronConfigReceiver, and the login then uses its server.
     */
    @Test
    @Config(shadows = ManagedBuildConfig.class, instrumentedPackages = "com.melterio.config")
    public void remoteConfiguration() throws Exception {
        // Marks the app as running inside a device-management wrapper through a system property;
        // such properties last for the whole JVM, so the finally block clears it.
        System.setProperty("com.mobileiron.wrapped", "true");
        try {
            Application application = RuntimeEnvironment.getApplication();
            // An agent package that does not exist in the app: registering it as a service with an
            // intent filter for the config-request action lets the app's request resolve to it
            // under Robolectric.
            ComponentName agent = new ComponentName("com.example.devicemanagement", "com.example.devicemanagement.ConfigService");
            shadowOf(application.getPackageManager()).addServiceIfNotPresent(agent);
            shadowOf(application.getPackageManager()).addIntentFilterForService(agent, new IntentFilter(MobileIronConfigReceiver.ACTION_MOBILEIRON_REQUEST_CONFIG));
            // Started from the launcher intent, then the test waits until the app has started a
            // service, which must be its config request.
            ActivityController<LoginActivity> login = SignedIn.start(SignedIn.launcherIntent());
            SignedIn.waitFor("the config request", () -> shadowOf(application).peekNextStartedService() != null);
            Intent request = shadowOf(application).getNextStartedService();
            // The request must carry the request action, be addressed to the registered agent, and
            // name this app's package as the one asking.
            assertEquals(MobileIronConfigReceiver.ACTION_MOBILEIRON_REQUEST_CONFIG, request.getAction());
            assertEquals(agent, request.getComponent());
            assertEquals(application.getPackageName(), request.getStringExtra(MobileIronConfigReceiver.MOBILEIRON_REQUEST_CONFIG_PACKAGENAME));

            // The agent's answer: a Bundle with the server address under config, and a
            // configAppliedIntent addressed back to the agent.
            Bundle config = new Bundle();
            config.putString("server", app.server().address());
            Intent handle = new Intent("com.mobileiron.HANDLE_CONFIG").setPackage(application.getPackageName())
                    .putExtra("config", config).putExtra("configAppliedIntent", new Intent().setComponent(agent));
            // First checks that the manifest resolves the handle-config action to the app's
            // receiver service, then builds that service and runs the intent through it directly.
            List<ResolveInfo> services = application.getPackageManager().queryIntentServices(handle, 0);
            assertEquals(MobileIronConfigReceiver.class.getName(), services.get(0).serviceInfo.name);
            Robolectric.buildIntentService(MobileIronConfigReceiver.class, handle).create().handleIntent();

            // Straight to the user name screen of the configured server, which cannot be changed there.
            SignedIn.waitFor("the user name screen", () -> login.get().findViewById(R.id.loginUserName) != null);
            assertEquals("https://" + app.server().address(), ((UserParamsStorage) SignedIn.appMapper().getValueForKey(UserParamsStorage.class)).getServerAddress());
            assertFalse(login.get().findViewById(R.id.loginPrev).isShown());
            // The rest is an ordinary password sign-in ending at the same four root entries.
            SignedIn.enterUserAndPassword(login.get(), app.server().userName(), app.server().password());
            SignedIn.acceptCertificate(login.get());
            assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), SignedIn.rows(SignedIn.toFileBrowser(login).get()));
        } finally {
            System.clearProperty("com.mobileiron.wrapped");
        }
    }

    /** The app's config asset as a managed build ships it: the shipped file with has-remote-config true. */
    @Implements(com.melterio.config.Config.class)
    public static class ManagedBuildConfig {
        /**
         * Replaces the config class's readAssetsFile: the real asset is read through
         * Shadow.directlyOn and returned as it is, except for appConfig.json.
         */
        @Implementation
        protected static String readAssetsFile(Context context, String name) throws IOException {
            String shipped = Shadow.directlyOn(com.melterio.config.Config.class, "readAssetsFile",
                    ReflectionHelpers.ClassParameter.from(Context.class, context), ReflectionHelpers.ClassParameter.from(String.class, name));
            // Only the first exact "has-remote-config": "false" text, with one space after the
            // colon, is turned to true; any other spacing leaves the asset unchanged.
            return name.equals("appConfig.json") ? shipped.replaceFirst("\"has-remote-config\": \"false\"", "\"has-remote-config\": \"true\"") : shipped;
        }
    }

    /** A link to the server opened from outside lands on LoginActivity, which hands it to the file browser. */
    @Test
    public void linksFromOutsideOpenTheirFolderOrFile() throws Exception {
        // The sign-in comes first because link makes the public links through the app's session;
        // only the file link is expected to end in ?dl=1.
        app.signIn();
        String folder = link("My%20Files/Projects");
        String file = link("My%20Files/Photos/sunset.png");
        assertTrue(file.endsWith("?dl=1"));

        // A folder link, opened through the activity that takes the VIEW intent, ends in the file
        // browser listing that folder, here its one file plan.txt.
        FileBrowserActivity browser = SignedIn.toFileBrowser(SignedIn.start(view(folder))).get();
        SignedIn.waitFor("the folder", () -> SignedIn.rows(browser).equals(Arrays.asList("plan.txt")));

        // A file link instead opens the browser on the file's folder and starts PreviewActivity
        // with the file's href, still percent-encoded.
        FileBrowserActivity parent = SignedIn.toFileBrowser(SignedIn.start(view(file))).get();
        SignedIn.waitFor("the file opened", () -> shadowOf(parent).peekNextStartedActivity() != null);
        Intent preview = shadowOf(parent).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("My%20Files/Photos/sunset.png", preview.getStringExtra("href"));
        assertEquals(Arrays.asList("sunset.png"), SignedIn.rows(parent));
    }

    /** A link the server no longer has, or one to another server, ends in the app's not-found message. */
    @Test
    public void linksThatAreGoneOrElsewhere() throws Exception {
        app.signIn();
        // Two addresses: a path on the server with no such public link, and a host that is not the
        // server; each is expected to start the file browser, which shows the not-found toast.
        for (String address : new String[]{"https://" + app.server().address() + "/ServicesPortal/public/nosuchlink", "https://elsewhere.example/ServicesPortal/public/x"}) {
            ActivityController<LoginActivity> login = SignedIn.start(view(address));
            SignedIn.waitFor("the file browser", () -> shadowOf(login.get()).peekNextStartedActivity() != null);
            FileBrowserActivity browser = SignedIn.<FileBrowserActivity>next(login).get();
            SignedIn.waitFor("the message for " + address, () -> browser.getString(R.string.fileNotFoundErrorMessage).equals(SignedIn.toast()));
            // Clearing the toasts after each address keeps the next wait from matching the message
            // already shown for the previous one.
            ShadowToast.reset();
        }
    }

    @Test
    public void logoutExplanation() {
        // The intent carries the dialog's title, message and button text; the flags start the
        // activity in a new task that clears any existing one.
        Intent intent = LoginActivity.getLogoutExplanationIntent(RuntimeEnvironment.getApplication(), "Signed out", "Too many wrong passcodes.", "OK");
        ActivityController<LoginActivity> login = SignedIn.start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Idling the main looper lets the activity show the dialog, found by its
        // MelterioAlertDialog tag, whose texts appear in this order.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) login.get().getFragmentManager().findFragmentByTag("MelterioAlertDialog");
        assertEquals(Arrays.asList("Signed out", "Too many wrong passcodes.", "OK"), SignedIn.texts(dialog.getDialog().getWindow().getDecorView(), new ArrayList<String>()));
        // The right button dismisses the dialog.
        SignedIn.click(dialog.getDialog().findViewById(R.id.alertRightButton));
        assertFalse(dialog.isAdded());
        // Leaving the app and coming back does not show it again.
        login.pause().stop().restart().resume();
        // After a pause, stop, restart and resume the dialog is not added again and the activity
        // goes on to the server address screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.get().getFragmentManager().findFragmentByTag("MelterioAlertDialog"));
        SignedIn.waitFor("the server address screen", () -> login.get().findViewById(R.id.loginServerAddress) != null);
    }

    /**
     * Waits until the fragment in the login container is an instance of type, then returns that
     * fragment; the wait is described by the class's simple name.
     */
    private static Fragment shown(LoginActivity login, Class<? extends Fragment> type) {
        SignedIn.waitFor(type.getSimpleName(), () -> login.getFragmentManager().findFragmentById(R.id.loginFragment) != null
                && type.isInstance(login.getFragmentManager().findFragmentById(R.id.loginFragment)));
        return login.getFragmentManager().findFragmentById(R.id.loginFragment);
    }

    /** A public link made through the app's epic. */
    private static String link(String href) throws Exception {
        // A read-only public link for the href, made by running the app's PublicLink request
        // through its mapper; the response's link text is returned.
        PublicLink.Request request = new PublicLink.Request();
        request.href = href;
        request.accessMode = FileAccessMode.READONLY;
        return SignedIn.<PublicLink.Response>run(SignedIn.appMapper(), request).publicLink;
    }

    /** The VIEW intent another app sends for the address, to the activity that takes it. */
    private static Intent view(String address) {
        // BROWSABLE is added as a link from a browser carries it; exactly one activity must
        // resolve the intent, which is then made explicit to that activity so Robolectric can
        // start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> activities = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, activities.size());
        return intent.setClassName(RuntimeEnvironment.getApplication(), activities.get(0).activityInfo.name);
    }

    /** A connection to the stand-in, as a browser that trusts its certificate makes it. */
    private static HttpsURLConnection connect(String address) throws Exception {
        // An empty PKCS12 store holding only the server's certificate is the trust source of a TLS
        // context set on this connection alone, leaving the JVM's default trust unchanged.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", app.server().certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Redirects are not followed, so a 302 reaches the test with its Location header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpsURLConnection connection) throws Exception {
        // Requires a 200, then reads the whole body: the \A delimiter matches only at the start of
        // input, so next returns everything, and an empty body makes next throw.
        assertEquals(200, connection.getResponseCode());
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
