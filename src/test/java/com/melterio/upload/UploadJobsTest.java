/*
 * Drives the app's upload paths end to end under Robolectric against the file server that the
 * SignedIn class rule runs: picking a document, taking a camera photo, sharing one or several
 * files into the app, watching progress and cancelling on the uploads screen, retrying refused or
 * dropped uploads, and waiting for the network. Each test acts as the user through views and menus
 * and feeds activity and permission results back by hand. It also hands the service intents the
 * app queued to one FileTransferService built here. The Documents provider serves picked and
 * shared files from a cache folder. A test passes once the server's copy matches the bytes
 * written, or once rows and notification text show the expected state.
 */
package com.melterio.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.SignedIn;
import com.melterio.upload.externalUpload.ExternalUploadActivity;
import com.melterio.upload.uploadManager.UploadsManagerActivity;
import com.melterio.views.BottomDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Uploads against the file server stand-in: from the device, from the camera, shared into the
 * app, the uploads screen, and waiting for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    /**
     * Shared by every test in the class, so the server and the signed-in account are set up once;
     * tests that change the server's link speed or quota put them back in finally blocks.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /**
     * Authority that document() builds its content URIs on, and under which Documents is
     * registered before each test.
     */
    private static final String DOCUMENTS = "com.example.documents";
    /** The id UploadNotificationManagerImpl posts its notification under. */
    private static final int NOTIFICATION = 232;

    /**
     * Built on the first intent deliverServiceIntents hands on and reused afterwards, so every
     * start command reaches a single service instance; JUnit creates a new test object per test,
     * so each test starts with none.
     */
    private ServiceController<FileTransferService> mService;
    /**
     * Start id for the next startCommand; it is pre-incremented, so the first command gets 1.
     */
    private int mStartId;

    @Before
    public void registerDocuments() {
        // Runs before each test so the provider is registered for that test's application.
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        // Also answers for the media store, so the app's media store calls reach Documents.call.
        Robolectric.setupContentProvider(Documents.class, MediaStore.AUTHORITY);
    }

    @Test
    public void uploadFromTheDevice() throws Exception {
        byte[] bytes = "A document picked on the device.\n".getBytes(StandardCharsets.UTF_8);
        ActivityController<FileBrowserActivity> browser = openMyFiles();

        // pick returns the intent the + menu's upload started, which must be the system document
        // picker's action.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(browser, document("picked.txt", bytes)).getAction());

        uploaded("My Files/picked.txt", bytes);
        // Pausing and resuming gives the browser its chance to reload the folder, and the new file
        // must then appear among its rows.
        browser.pause().resume();
        SignedIn.waitFor("the file listed", () -> SignedIn.rows(browser.get()).contains("picked.txt"));
    }

    @Test
    public void recentUploadWithColonsInItsName() throws Exception {
        byte[] bytes = "Minutes.\n".getBytes(StandardCharsets.UTF_8);
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        pick(browser, document("10:30 minutes.txt", bytes));
        uploaded("My Files/10:30 minutes.txt", bytes);
        // The recent uploads are kept in UserParamsStorage, looked up from the app's mapper.
        UserParamsStorage storage = (UserParamsStorage) SignedIn.appMapper().getValueForKey(UserParamsStorage.class);
        // The uploads screen is opened only once the record exists, so it has something to list.
        SignedIn.waitFor("the recent upload kept", () -> storage.getRecentUploads() != null && !storage.getRecentUploads().isEmpty());
        UploadsManagerActivity uploads = SignedIn.<UploadsManagerActivity>start(new Intent(browser.get(), UploadsManagerActivity.class)).get();
        // The colons must survive into the stored record and the row text unchanged.
        SignedIn.waitFor("the recent upload listed", () -> row(uploads, R.id.uploadsManagerRecentUploadsList, "10:30 minutes.txt") != null);
    }

    @Test
    public void uploadACameraPhoto() throws Exception {
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        Activity activity = browser.get();

        // Taking a photo first asks for the storage permission; the user allows it.
        SignedIn.click(activity.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(menuItem(browser.get(), R.id.createFromCamera));
        // The shadow records the request the activity made; its code and permissions are replayed
        // below.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Takes the permission dialog's activity off the queue so that the peek further down sees
        // the camera intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not answer permission requests, so the result is handed to the activity
        // directly after granting.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is handed a file URI, so its path is where the test writes the photo.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The app names photos "Photo_", eight digits, an underscore, six digits, then ".jpg".
        assertTrue(photo.getName(), photo.getName().matches("Photo_\\d{8}_\\d{6}\\.jpg"));
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        // As Android does, the result arrives while the activity is paused and is followed by a
        // resume.
        browser.pause();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        browser.resume();
        deliverServiceIntents();

        uploaded("My Files/" + photo.getName(), bytes);
        // Once uploaded, the local photo file no longer exists.
        assertFalse(photo.exists());
    }

    @Test
    public void shareIntoTheApp() throws Exception {
        app.signIn();
        byte[] bytes = "Shared from another app.\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(Environment.getExternalStorageDirectory(), "Download/shared.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        // shareTarget makes the intent explicit for the activity the manifest declares for
        // sharing.
        ActivityController<ExternalUploadActivity> share = SignedIn.start(shareTarget(send));
        ExternalUploadActivity activity = share.get();
        // The file name is taken from the shared URI's last segment and shown before the user
        // chooses a folder.
        assertEquals("shared.txt", ((TextView) activity.findViewById(R.id.extUpFileName)).getText().toString());

        // The user picks My Files/Projects in the folder browser.
        SignedIn.click(activity.findViewById(R.id.extUpSelectFolder));
        // The folder browser runs on top, so the share screen is paused while it is used and
        // resumed once its result is delivered.
        share.pause();
        chooseFolder(activity, "My Files", "Projects");
        share.resume();

        // A file of the device's storage needs the storage permission; the user allows it.
        SignedIn.click(activity.findViewById(R.id.extUpUpload));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The screen waits for the answer, which Android hands only to an open activity.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the permission is granted does the screen finish, leaving the upload to the
        // service.
        assertTrue(activity.isFinishing());
        deliverServiceIntents();

        uploaded("My Files/Projects/shared.txt", bytes);
    }

    @Test
    public void shareSeveralIntoTheApp() throws Exception {
        app.signIn();
        byte[] first = "First.\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = "Second.\n".getBytes(StandardCharsets.UTF_8);
        // Two content URIs served by Documents, which the app resolves to names and sizes through
        // query.
        ArrayList<Uri> documents = new ArrayList<>(Arrays.asList(document("first.txt", first), document("second.txt", second)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, documents);

        // The folder browser opens at once; each file goes under its own name.
        ExternalUploadActivity share = SignedIn.<ExternalUploadActivity>start(shareTarget(send)).get();
        // With several files the share screen starts the folder browser itself, so chooseFolder
        // takes that intent straight away.
        chooseFolder(share, "My Files");
        assertTrue(share.isFinishing());
        deliverServiceIntents();

        uploaded("My Files/first.txt", first);
        uploaded("My Files/second.txt", second);
    }

    @Test
    public void uploadsScreenShowsProgressAndCancels() throws Exception {
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        pick(browser, document("small.txt", "A small file.\n".getBytes(StandardCharsets.UTF_8)));
        // A small upload first, so that the uploads screen later has a recent row next to the
        // large upload.
        SignedIn.waitFor("the notification of the end", () -> "Upload complete".equals(title(notification())));
        assertEquals("1 item was added", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A large file on a slow network: the notification shows its progress and opens the
        // uploads screen, where the user cancels it.
        try {
            // 8 << 20 is 8,388,608 bytes, 32 times the link speed value slowUpload sets (256 << 10
            // = 262,144), so the transfer lasts long enough to open the screen and cancel.
            slowUpload(browser, "large.bin", 8 << 20);
            assertEquals("Uploading to My Files", title(notification()));
            // The notification's content intent is the way onto the uploads screen here, so it is
            // started as tapping it would.
            UploadsManagerActivity uploads = SignedIn.<UploadsManagerActivity>start(shadowOf(notification().contentIntent).getSavedIntent()).get();
            // The row must exist and its bar must have moved past zero, showing the screen tracks
            // the running transfer.
            SignedIn.waitFor("the upload's progress", () -> row(uploads, R.id.uploadsManagerUploadingList, "large.bin") != null
                    && ((ProgressBar) row(uploads, R.id.uploadsManagerUploadingList, "large.bin").findViewById(R.id.uploadsManagerUploadingProgress)).getProgress() > 0);
            assertNotNull(row(uploads, R.id.uploadsManagerRecentUploadsList, "small.txt"));

            SignedIn.click(row(uploads, R.id.uploadsManagerUploadingList, "large.bin").findViewById(R.id.uploadsManagerUploadingCancel));
            deliverServiceIntents();
            // The app's own toast (the service's "Upload started" is a plain one).
            SignedIn.waitFor("the cancel", () -> ShadowToast.getLatestToast().getView() != null && "Upload of large.bin canceled".equals(SignedIn.toast()));
            // The cancelled upload's row leaves the uploading list.
            assertNull(row(uploads, R.id.uploadsManagerUploadingList, "large.bin"));
        } finally {
            // 0 puts the link back to full speed even when an assertion above fails, so later
            // tests are not slowed.
            app.server().setLinkSpeed(0);
        }
        // A cancelled upload leaves no file on the server.
        assertFalse(app.server().file("alice", "files/My Files/large.bin").exists());
    }

    @Test
    public void refusedUploadIsRetriedThenCleared() throws Exception {
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        // A quota of "0" makes the server refuse the upload; the previous value is kept to restore
        // it in the finally block.
        String quota = quota("alice", "0");
        try {
            pick(browser, document("refused.txt", "No room for this.\n".getBytes(StandardCharsets.UTF_8)));
            SignedIn.waitFor("the notification of the failure", () -> "Upload failed".equals(title(notification())));
            UploadsManagerActivity uploads = openUploads(browser).get();
            SignedIn.waitFor("the failed upload", () -> row(uploads, R.id.uploadsManagerFailedUploadsList, "refused.txt") != null);
            View failed = row(uploads, R.id.uploadsManagerFailedUploadsList, "refused.txt");
            // The failed row shows the reason the server gave for refusing.
            assertEquals("Quota exceeded", ((TextView) failed.findViewById(R.id.uploadsManagerFailedUploadsFileDetails)).getText().toString());

            // Retried, it is refused again; cleared, it is gone.
            SignedIn.click(failed.findViewById(R.id.uploadsManagerFailedUploadsRetry));
            deliverServiceIntents();
            // A row object other than the one clicked proves the list was rebuilt after the retry,
            // not just still showing the first failure.
            SignedIn.waitFor("the second refusal", () -> row(uploads, R.id.uploadsManagerFailedUploadsList, "refused.txt") != null
                    && row(uploads, R.id.uploadsManagerFailedUploadsList, "refused.txt") != failed);
            SignedIn.click(uploads.findViewById(R.id.uploadsManagerFailedUploadsClearAll));
            // Clearing the only failure hides the failed section and shows the screen's empty
            // state.
            assertFalse(uploads.findViewById(R.id.uploadsManagerFailedUploads).isShown());
            assertTrue(uploads.findViewById(R.id.uploadsManagerNoUploads).isShown());
        } finally {
            quota("alice", quota);
        }
        // Neither attempt left a file on the server.
        assertFalse(app.server().file("alice", "files/My Files/refused.txt").exists());
    }

    @Test
    public void droppedUploadIsRetried() throws Exception {
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        // 2 << 20 is 2,097,152 bytes, slow enough that the connection can be cut mid-transfer.
        byte[] bytes = slowUpload(browser, "dropped.bin", 2 << 20);
        UploadsManagerActivity uploads = openUploads(browser).get();
        SignedIn.waitFor("the upload listed", () -> row(uploads, R.id.uploadsManagerUploadingList, "dropped.bin") != null);
        // The server stays stopped until the failed row appears, then is back at full speed for
        // the retry.
        dropConnection(() -> row(uploads, R.id.uploadsManagerFailedUploadsList, "dropped.bin") != null);

        SignedIn.click(row(uploads, R.id.uploadsManagerFailedUploadsList, "dropped.bin").findViewById(R.id.uploadsManagerFailedUploadsRetry));
        deliverServiceIntents();
        // After the retry the upload is listed among the recent ones and the server's copy
        // matches.
        SignedIn.waitFor("the upload", () -> row(uploads, R.id.uploadsManagerRecentUploadsList, "dropped.bin") != null);
        uploaded("My Files/dropped.bin", bytes);
    }

    @Test
    public void uploadWaitsForTheNetwork() throws Exception {
        ActivityController<FileBrowserActivity> browser = openMyFiles();
        byte[] bytes = slowUpload(browser, "offline.bin", 2 << 20);

        // The network goes: the connection drops. The server back, the upload still waits for
        // the device's network; with it, it goes on.
        network(false);
        dropConnection(() -> "Upload failed".equals(title(notification())));
        // Three seconds with the server reachable again but no network reported; the file must
        // still be missing, showing the upload waits.
        Thread.sleep(3000);
        assertFalse(app.server().file("alice", "files/My Files/offline.bin").exists());
        // Reporting the network again lets the upload go on to completion without a retry from the
        // user.
        network(true);
        uploaded("My Files/offline.bin", bytes);
    }

    // ---- the user's steps

    /** The app's activity Android offers for a share intent (the one the manifest declares for it). */
    private static Intent shareTarget(Intent share) {
        // Asks the package manager which activities handle the share, as the system share sheet
        // would.
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        // Exactly one target, so the test fails if the manifest gains or loses a share activity.
        assertEquals(1, targets.size());
        // Setting the class name makes the intent explicit, so SignedIn.start opens that activity.
        return share.setClassName(RuntimeEnvironment.getApplication(), targets.get(0).activityInfo.name);
    }

    /** In the folder browser the activity started, opens the folders of the path and chooses the last; the activity gets the result. */
    private static void chooseFolder(Activity from, String... path) {
        // Takes the folder browser's intent off the started-activity queue; the same intent is
        // used to deliver the result.
        Intent pick = shadowOf(from).getNextStartedActivity();
        ActivityController<FolderBrowserActivity> folders = SignedIn.start(pick);
        for (String folder : path) {
            SignedIn.waitFor(folder + " listed", () -> SignedIn.rows(folders.get()).contains(folder));
            SignedIn.click(SignedIn.row(folders.get(), folder));
            // A folder counts as opened once the list is non-empty and no longer shows its name,
            // which assumes it has no child of the same name.
            SignedIn.waitFor(folder + " opened", () -> !SignedIn.rows(folders.get()).isEmpty() && !SignedIn.rows(folders.get()).contains(folder));
        }
        SignedIn.click(folders.get().findViewById(R.id.folderBrowserChooseFolder));
        // Robolectric does not return results between activities, so the folder browser's result
        // code and intent are handed to the starting activity.
        shadowOf(from).receiveResult(pick, shadowOf(folders.get()).getResultCode(), shadowOf(folders.get()).getResultIntent());
    }

    private ActivityController<FileBrowserActivity> openMyFiles() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.click(SignedIn.row(browser.get(), "My Files"));
        // The listing is ready once Notes.txt, a file My Files holds on the server, appears.
        SignedIn.waitFor("My Files listed", () -> SignedIn.rows(browser.get()).contains("Notes.txt"));
        return browser;
    }

    /** Presses the + button, then the menu item; returns the intent it started for a result. */
    private static Intent plusMenu(FragmentActivity browser, int item) {
        SignedIn.click(browser.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(menuItem(browser, item));
        // The menu item starts its screen for a result; that intent is taken off the queue and
        // returned.
        return shadowOf(browser).getNextStartedActivityForResult().intent;
    }

    /** Uploads a document through the + button's upload and the picker; returns the picker's intent. */
    private Intent pick(ActivityController<FileBrowserActivity> browser, Uri document) {
        Intent picker = plusMenu(browser.get(), R.id.createUpload);
        // The picker's result is delivered between a pause and a resume, as it is on a device.
        browser.pause();
        shadowOf(browser.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        browser.resume();
        // The app queues the upload as a service start; it only runs once handed to the service.
        deliverServiceIntents();
        return picker;
    }

    /** Starts uploading a file of random bytes over a slow network; returns its bytes once the notification shows progress. */
    private byte[] slowUpload(ActivityController<FileBrowserActivity> browser, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        // Slows the server's link before the upload starts so the whole transfer runs slowly.
        app.server().setLinkSpeed(256 << 10);
        pick(browser, document(name, bytes));
        // Returns only once the notification reports progress above zero, so the transfer is known
        // to be under way.
        SignedIn.waitFor("the upload under way", () -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        return bytes;
    }

    /** The connection to the stand-in drops; once the upload has failed, the stand-in is reached again at full speed. */
    private static void dropConnection(Callable<Boolean> failed) throws Exception {
        // Stopping the server drops the open connection of the running upload.
        app.server().stop();
        try {
            SignedIn.waitFor("the upload failed", failed);
        } finally {
            // Restarted and set back to full speed even when the wait fails, so later steps and
            // tests can reach it.
            app.server().restart();
            app.server().setLinkSpeed(0);
        }
    }

    /** Opens the uploads screen from the file browser's drawer. */
    private static ActivityController<UploadsManagerActivity> openUploads(ActivityController<FileBrowserActivity> browser) {
        ((DrawerLayout) browser.get().findViewById(R.id.fileBrowserDrawerLayout)).openDrawer(GravityCompat.START, false);
        SignedIn.click(browser.get().findViewById(R.id.fileBrowserNavigationUploads));
        // Returns the controller of the activity the click started.
        return SignedIn.next(browser);
    }

    /** The row of a file in one of the uploads screen's lists, or null. */
    private static View row(Activity uploads, int list, String name) {
        // The list is walked child by child; each child is one row.
        ViewGroup rows = (ViewGroup) uploads.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // SignedIn.texts gathers the texts of the row's views into the list; a row matches
            // when one of them equals the name.
            if (SignedIn.texts(rows.getChildAt(i), new ArrayList<>()).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static Notification notification() {
        // Reads the notification posted under NOTIFICATION from the shadow manager; null while
        // none is posted.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION);
    }

    private static String title(Notification notification) {
        // Null when there is no notification, so callers can compare with equals on a string
        // literal without checking first.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Whether the device has a network, as Android tells the app: its connectivity service and broadcast. */
    private static void network(boolean connected) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // One connected Wi-Fi description, used both for the added network and as the active one.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Cleared first so that going offline leaves no network behind.
        connectivity.clearAllNetworks();
        if (connected) {
            connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        }
        // With no active network info, the app is told the device is offline.
        connectivity.setActiveNetworkInfo(connected ? wifi : null);
        // The connectivity broadcast is what tells the app's receivers the state changed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper's queued work so the receivers have handled the broadcast before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the user's quota on the stand-in; returns the one before. */
    private static String quota(String user, String bytes) throws IOException {
        // The user's profile file on the server, read and written whole as Java properties.
        File file = app.server().file(user, "user.properties");
        Properties profile = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            profile.load(in);
        }
        // setProperty returns the value it replaced, which is the quota returned to the caller.
        String before = (String) profile.setProperty("quota", bytes);
        try (OutputStream out = new FileOutputStream(file)) {
            // Written straight back so the server sees the new quota on its next request.
            profile.store(out, null);
        }
        return before;
    }

    private static View menuItem(FragmentActivity browser, int item) {
        // The + button's menu is the BottomDialog fragment, found by its class name as tag.
        BottomDialog menu = (BottomDialog) browser.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        return menu.getContentView().findViewById(item);
    }

    /** Hands the intents the app started FileTransferService with to the one running service, as Android does. */
    private void deliverServiceIntents() {
        // Waits until the app has started the service at least once, since the start may come
        // after the preceding action returns.
        SignedIn.waitFor("the upload service started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Drains every queued start, so several uploads or a cancel and a retry all reach the
        // service.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (mService == null) {
                // Created only once, so later intents reach the same running service as on a
                // device.
                mService = Robolectric.buildService(FileTransferService.class, intent).create();
            }
            // Each intent gets the next start id.
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Waits for the stand-in to hold the user's file with these bytes. */
    private static void uploaded(String path, byte[] bytes) {
        File file = app.server().file("alice", "files/" + path);
        // The length is compared first, so the file is only read once it is complete; the bytes
        // must then all match.
        SignedIn.waitFor(path + " uploaded", () -> file.length() == bytes.length && Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
    }

    private static Uri document(String name, byte[] bytes) throws IOException {
        // The file is stored under its own name in the provider's folder, where query and openFile
        // look it up by the URI's last segment.
        File file = new File(Documents.folder(), name);
        Files.write(file.toPath(), bytes);
        return new Uri.Builder().scheme("content").authority(DOCUMENTS).appendPath(name).build();
    }

    /**
     * Another app's documents, as the system picker and share sheet hand them on:
     * content://com.example.documents/NAME. Registered as the media store too: Android 11 and later
     * ask it to scan a camera's file:// output (an app targeting 23 hands one on); as Android did
     * before, the camera is then given that file.
     */
    public static class Documents extends ContentProvider {
        static File folder() {
            // Kept in the app's cache directory and created on demand, so it exists whichever
            // method runs first.
            File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "documents");
            folder.mkdirs();
            return folder;
        }

        @Override
        public boolean onCreate() {
            // Needs no setup; every answer is built from the folder at call time.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with the display name and size whatever projection is asked; a missing file
            // reports size 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The name is the URI's last segment, so "10:30 minutes.txt" is shown as it is.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), new File(folder(), uri.getLastPathSegment()).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only; a missing file makes ParcelFileDescriptor.open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method, the answer is a file URI for the path given as argument, under
            // EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public String getType(Uri uri) {
            // Every document reports the same generic binary type.
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; every insert returns null.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted; the count is always 0.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Nothing is updated; the count is always 0.
            return 0;
        }
    }
}
