package com.melterio.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.MELTERIOMobile.WelcomeScreenFragment;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Mapper;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.basic.TaskRunningStatus;
import com.melterio.core.application.MelterioApplication;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.startApp.StartApp;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.offline.OfflineFilesUpdater;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.standin.FileServer;
import com.melterio.views.BottomDialog;
import com.melterio.views.Dialogs.SSLAlertDialog;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app signed in to a file server stand-in, for screen tests. A class rule starts a fresh
 * stand-in (port 0, temporary data folder) for the test class:
 * <pre>
 * &#64;ClassRule public static SignedIn app = new SignedIn();
 *
 * ActivityController&lt;FileBrowserActivity&gt; browser = app.fileBrowser(); // root folder listed
 * SignedIn.click(SignedIn.row(browser.get(), "My Files"));
 * SignedIn.waitFor("My Files listed", () -&gt; SignedIn.rows(browser.get()).contains("Notes.txt"));
 * app.server() // the stand-in, for seeding and checks
 * </pre>
 * {@link #fileBrowser()} signs in through the app's epics as the login screens do, then starts the
 * app from its launcher intent, which goes straight to the file browser. The login screens
 * themselves are walked by {@link #launch()}, {@link #enterServerAddress}, {@link #acceptCertificate},
 * {@link #enterUserAndPassword} and {@link #toFileBrowser}. Epics run on the app's threads and
 * answer on the main looper: wait with {@link #waitFor}, which idles it.
 */
public class SignedIn extends ExternalResource {
    /**
     * The server's data folder is removed after the class.
     */
    private final TemporaryFolder mFolder = new TemporaryFolder();
    private FileServer mServer;

    @Override
    protected void before() throws Throwable {
        mFolder.create();
        // Port 0 lets the system pick a free port.
        mServer = FileServer.start(0, mFolder.newFolder("server"));
    }

    @Override
    protected void after() {
        try {
            // A failed stop fails the class, but the folder is deleted either way.
            mServer.stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            mFolder.delete();
        }
    }

    public FileServer server() {
        return mServer;
    }

    /**
     * Signs in as the login screens do: the app starts, the address resolves, the user accepts the
     * certificate, then user and password. Returns the app's mapper, for set-up through the app's
     * session before the file browser starts (it caches the folders it lists).
     */
    public Mapper signIn() throws Exception {
        Mapper mapper = appMapper();
        // Returning true lets sign-in past the certificate error, as pressing Connect does; a
        // public key error is refused.
        mapper.addValueForKey(UILoginActionsHandler.class, new UILoginActionsHandler() {
            @Override
            public boolean handleSslError() {
                return true;
            }

            @Override
            public boolean handleSslPublicKeyError() {
                return false;
            }
        });
        // Same order as the login screens; each step waits for its answer before the next.
        run(mapper, new StartApp.Request());
        ResolveServer.Request resolve = new ResolveServer.Request();
        // The app needs the scheme in the address.
        resolve.serverAddress = "https://" + mServer.address();
        run(mapper, resolve);
        SignIn.Request signIn = new SignIn.Request();
        signIn.userName = mServer.userName();
        signIn.password = mServer.password();
        run(mapper, signIn);
        return mapper;
    }

    /** Signed in, the app started from its launcher: the file browser listing the user's root folder. */
    public ActivityController<FileBrowserActivity> fileBrowser() throws Exception {
        signIn();
        return toFileBrowser(launch());
    }

    /** The intent Android starts the app with: MAIN/LAUNCHER of the app's package, as the manifest declares it. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare exactly one launcher activity; its class is set explicitly so
        // start() can build it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, launchers.size());
        return intent.setClassName(context, launchers.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the launcher intent's activity and waits for its first screen after the splash. */
    public static ActivityController<LoginActivity> launch() {
        final ActivityController<LoginActivity> login = start(launcherIntent());
        // The first screen either starts another activity (already signed in) or shows the server
        // address step.
        waitFor("the first screen", () -> shadowOf(login.get()).peekNextStartedActivity() != null
                || login.get().findViewById(R.id.loginNext) != null);
        return login;
    }

    public static void enterServerAddress(Activity login, String address) {
        type(login.findViewById(R.id.loginServerAddress), address);
        click(login.findViewById(R.id.loginNext));
    }

    /** Waits for the app's certificate prompt and presses its Connect button. */
    public static void acceptCertificate(Activity login) {
        // The left button is Connect.
        click(certificatePrompt(login).getDialog().findViewById(R.id.alertLeftButton));
        waitFor("the user name screen", () -> login.findViewById(R.id.loginUserName) != null);
    }

    public static DialogFragment certificatePrompt(Activity login) {
        // The certificate prompt is a platform dialog fragment tagged with its class name.
        waitFor("the certificate prompt", () -> login.getFragmentManager().findFragmentByTag(SSLAlertDialog.class.getName()) != null);
        return (DialogFragment) login.getFragmentManager().findFragmentByTag(SSLAlertDialog.class.getName());
    }

    public static void enterUserAndPassword(Activity login, String userName, String password) {
        type(login.findViewById(R.id.loginUserName), userName);
        type(login.findViewById(R.id.loginPassword), password);
        click(login.findViewById(R.id.loginNext));
    }

    /** Deletes the file on the server through the app's session, then opens the folders in a new file browser and shows deleted items. */
    public static ActivityController<FileBrowserActivity> deletedShown(Mapper mapper, String href, String... folders) throws Exception {
        Session session = (Session) mapper.getValueForKey(Session.class);
        // A delete takes an empty destination.
        FileManagerBackgroundTask delete = session.deleteResources(Collections.singletonList(new SourceDestinationParam(href, "")));
        // The delete runs as a server task, polled until completed.
        waitFor("the delete", () -> session.getBackgroundTask(delete.getServer(), delete.getId()).getStatus() == TaskRunningStatus.COMPLETED);
        ActivityController<FileBrowserActivity> browser = toFileBrowser(launch());
        openFolders(browser.get(), folders);
        clickMenu((Toolbar) browser.get().findViewById(R.id.fileBrowserToolbar), R.id.action_show_deleted);
        waitFor("the deleted file", () -> rows(browser.get()).contains(StringUtils.hrefToFileName(href)));
        return browser;
    }

    /** Waits for the login screen to open the file browser (past the welcome screen's time), starts it and waits for its listing. */
    public static ActivityController<FileBrowserActivity> toFileBrowser(ActivityController<LoginActivity> login) {
        waitFor("the file browser to be opened", () -> {
            if (login.get().findViewById(R.id.loginWelcomeName) != null) {
                // Moves the looper's clock on so the welcome screen's timer fires.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeScreenFragment.SECONDS_TO_DISPLAY_WELLCOME_SCREEN));
            }
            return shadowOf(login.get()).peekNextStartedActivity() != null;
        });
        ActivityController<FileBrowserActivity> browser = next(login);
        // The folder must list at least one item, or this times out.
        waitFor("the listing", () -> !rows(browser.get()).isEmpty());
        return browser;
    }

    /** Starts the activity an intent names and brings it to the screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        // Every start clears the static state left by the previous test first.
        hostDevice();
        try {
            // The intent must name its component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the given one started, then stops the given one (and destroys it if it finished). */
    public static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from) {
        // Takes the intent, so a later next() sees only newer ones.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull("no activity started by " + from.get(), intent);
        // Pause, start the next, then stop: Android's lifecycle order when one activity opens
        // another.
        from.pause();
        ActivityController<T> next = start(intent);
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
        }
        return next;
    }

    /** Idles the main looper, its clock moving with real time, until the condition holds (30 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // 30 s of real time at most.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
                // Sleeps in real time for the app's threads, then moves the looper's clock 10 ms
                // so delayed main-thread work runs.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } catch (Exception e) {
            // A timeout is an AssertionError and passes through unchanged; only exceptions from
            // the condition are wrapped.
            throw new AssertionError(e);
        }
    }

    public static void type(View editText, String text) {
        // Types only into a shown field, focusing it first as a tap would.
        assertTrue(editText.isShown());
        editText.requestFocus();
        ((EditText) editText).setText(text);
    }

    /** Clicks a view as a user can: only when it is shown and enabled. */
    public static void click(View view) {
        assertTrue(view + " shown and enabled", view.isShown() && view.isEnabled());
        view.performClick();
        // Runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a toolbar's menu as a user can: only when it is shown and enabled. */
    public static void clickMenu(Toolbar toolbar, int itemId) {
        // Idles first so the menu reflects the screen's latest state.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = toolbar.getMenu().findItem(itemId);
        assertTrue(item + " shown and enabled", item != null && item.isVisible() && item.isEnabled());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the bottom sheet the activity shows (the app's sheets share one tag). */
    public static View sheet(AppCompatActivity activity) {
        waitFor("the sheet", () -> activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName()) != null);
        return ((BottomDialog) activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName())).getContentView();
    }

    /** Clicks the shown view with the text, or the row that holds it and takes the click. */
    public static void clickText(View root, String text) {
        View view = Menus.withText(root, text);
        assertNotNull(text + " shown", view);
        // Walks up to the nearest ancestor that takes clicks.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /**
     * For open in: installs an app that views the mime type, and binds the app's file transfer
     * service where the app binds it (Robolectric binds no service by itself).
     */
    public static FileTransferService.LocalBinder installViewer(String mimeType) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The app hands files out as content URIs, so the viewer matches that scheme along with
        // the mime type.
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataType(mimeType);
        viewer.addDataScheme("content");
        ComponentName viewerApp = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(viewerApp);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(viewerApp, viewer);
        return serveFileTransferService();
    }

    /** The text of the app's latest toast, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts use a custom view; its message view holds the text.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.fileBrowserToastMessage)).getText().toString();
    }

    /** The names the file browser's list shows. */
    public static List<String> rows(Activity fileBrowser) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) fileBrowser.findViewById(R.id.fileBrowserTableRecyclerView);
        // A missing list gives no names; only rows laid out are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.fileBrowserRowName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The file browser's row showing the name. */
    public static View row(Activity fileBrowser, String name) {
        RecyclerView list = (RecyclerView) fileBrowser.findViewById(R.id.fileBrowserTableRecyclerView);
        // The name's index is used as the child index, which holds while every laid-out row has a
        // name view.
        int index = rows(fileBrowser).indexOf(name);
        assertTrue(name + " listed", index >= 0);
        return list.getChildAt(index);
    }

    /** Opens the file browser's drawer and clicks its row. */
    public static void drawer(Activity fileBrowser, int row) {
        ((DrawerLayout) fileBrowser.findViewById(R.id.fileBrowserDrawerLayout)).openDrawer(GravityCompat.START, false);
        waitFor("the drawer", () -> fileBrowser.findViewById(row).isShown());
        click(fileBrowser.findViewById(row));
    }

    /** The view of the dialog the activity shows with a dialog fragment of the type. */
    public static View dialog(Activity activity, Class<? extends DialogFragment> type) {
        // Idles first so a dialog fragment just committed is found.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            // A fragment with a dialog is showing one.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Opens the folders by name, one in the other, from the folder the file browser shows. */
    public static void openFolders(AppCompatActivity fileBrowser, String... names) {
        for (final String name : names) {
            click(row(fileBrowser, name));
            // Opened means titled with the name and listing something; an empty folder times out.
            waitFor(name + " opened", () -> name.contentEquals(fileBrowser.getSupportActionBar().getTitle()) && rows(fileBrowser).size() > 0);
        }
    }

    /** The texts shown in a view tree. */
    public static <T extends List<String>> T texts(View view, T texts) {
        // Invisible and gone subtrees are skipped, as are empty texts; fills and returns the list
        // passed in.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** The application's mapper after the authorized set-up that a resumed activity starts. */
    /**
     * The device as a test finds it: with free space (Robolectric's StatFs reports none until
     * told), and without static state an earlier test's app left in the JVM, which on a device dies
     * with its process: the file provider's cache of roots (Robolectric gives each test its own files
     * folder) and the offline updater's mapper (it falls back to the application's).
     */
    private static void hostDevice() {
        // 1 << 20 blocks in all, 1 << 19 (524288) of them free and available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        try {
            // FileProvider keeps its roots in a static map keyed on files folders earlier tests
            // used.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field updaterMapper = OfflineFilesUpdater.class.getDeclaredField("mMapper");
            updaterMapper.setAccessible(true);
            // Cleared so the updater falls back to the current application's mapper.
            updaterMapper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clears the static state first, so the mapper it returns belongs to this test.
     */
    public static Mapper appMapper() {
        hostDevice();
        MelterioApplication application = (MelterioApplication) RuntimeEnvironment.getApplication();
        application.onAuthorized();
        return application.getMapper();
    }

    /** Runs a request through the app's epic runner and waits for its answer; an error is thrown as the EpicException. */
    @SuppressWarnings("unchecked")
    public static <T> T run(Mapper mapper, Object request) throws EpicException {
        // Arrays let the callback write; the flag marks an answer separately, so a null response
        // still counts.
        final Object[] outcome = new Object[1];
        final boolean[] answered = new boolean[1];
        ((EpicRunner) mapper.getValueForKey(EpicRunner.class)).handleRequest(request, mapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                outcome[0] = response;
                answered[0] = true;
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                // The error is kept and thrown on the test thread after the wait.
                outcome[0] = new EpicException(errorCode, errorData);
                answered[0] = true;
            }
        });
        // Answers arrive on the main looper, which waitFor idles.
        waitFor("an answer to " + request.getClass().getName(), () -> answered[0]);
        if (outcome[0] instanceof EpicException) {
            throw (EpicException) outcome[0];
        }
        return (T) outcome[0];
    }

    /**
     * Lets the app bind its FileTransferService (downloads, sign-out): Robolectric delivers a binding
     * only to a service registered with it. As on Android, the service is created when the first
     * binding reaches it; the binding given gives that service.
     */
    public static FileTransferService.LocalBinder serveFileTransferService() {
        Context context = RuntimeEnvironment.getApplication();
        // The service built here is never created; it only encloses the binder.
        FileTransferService.LocalBinder binder = new CreatedOnBind(Robolectric.buildService(FileTransferService.class).get());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, FileTransferService.class), binder);
        return binder;
    }

    private static final class CreatedOnBind extends FileTransferService.LocalBinder {
        private FileTransferService mService;

        CreatedOnBind(FileTransferService notCreated) {
            // LocalBinder is an inner class of FileTransferService and needs an enclosing
            // instance.
            notCreated.super();
        }

        @Override
        public FileTransferService getService() {
            // Created on the first call, as Android creates a service when the first binding
            // reaches it; later calls return the same one.
            if (mService == null) {
                mService = Robolectric.setupService(FileTransferService.class);
            }
            return mService;
        }
    }
}
