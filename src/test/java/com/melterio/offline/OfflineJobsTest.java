/*
 * Drives the signed-in app through Robolectric to exercise offline files end to end. The item
 * sheet's switch and the selection toolbar mark files offline. The offline list opens the local
 * copies while the device has no network. The update alarm, and the boot broadcast that sets it
 * again, download changed files only as battery, network and settings allow, and the settings
 * screen keeps its values and reschedules the alarm. The helpers at the end are chained:
 * browserWith puts the file on the server and opens its folder, keepOffline waits for the
 * download, changeOnServer replaces the server's copy, and readLocal or holds read the local copy
 * back.
 */
package com.melterio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.core.BaseMelterioActivity;
import com.melterio.core.application.MelterioApplication;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.preview.PreviewActivity;
import com.melterio.settings.OfflineAccessSettingsActivity;
import com.melterio.settings.SettingsActivity;
import com.melterio.sort.SortDialogFragment;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.BottomDialog;
import com.melterio.views.DeleteOfflineFilesDialog;
import com.melterio.views.RadioButtonsDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offline files: made available from the item sheet, listed and opened offline, updated in the
 * background, and their settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    /**
     * One rule instance serves every test in the class; each test still signs in first, directly
     * or through browserWith.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void itemSheetSwitchKeepsTheFileOfflineAndRemovesIt() throws Exception {
        app.signIn();
        FileBrowserActivity activity = browserIn("My Files").get();
        keepOffline(activity, "Notes.txt");
        // The check is startsWith because the file holds more lines after its first one.
        assertTrue(readLocal(activity, "My Files/Notes.txt").startsWith("Things to do:"));
        SharedPreferencesOfflineAccessStorage storage = storage(activity);
        View sheet = sheet(activity, "Notes.txt");
        // The sheet is opened afresh after keepOffline, so a checked switch shows the stored
        // offline state. Clicking it turns offline off, and storage drops the href with no wait in
        // between.
        assertTrue(((CompoundButton) sheet.findViewById(R.id.offlineSwitch)).isChecked());
        SignedIn.click(sheet.findViewById(R.id.offlineSwitch));
        assertFalse(storage.hasHref("My Files/Notes.txt"));

        // Multiple selection: a long press selects the row, the toolbar's offline action keeps it
        // offline, and the same action on an offline selection removes it.
        SignedIn.openFolders(activity, "Projects");
        // The toolbar action returns before the download ends, so the next line polls storage
        // until the item can be opened before reading the copy.
        multipleOffline(activity, "plan.txt");
        SignedIn.waitFor("the download", () -> storage.canOpenOfflineItem("My Files/Projects/plan.txt"));
        assertEquals("The plan, first draft.\n", readLocal(activity, "My Files/Projects/plan.txt"));
        // The same action on a selection that is already offline removes it. multipleOffline idles
        // the main looper, so the removal can be asserted at once.
        multipleOffline(activity, "plan.txt");
        assertFalse(storage.hasHref("My Files/Projects/plan.txt"));
    }

    @Test
    public void offlineListOpensItsFilesWithoutTheServer() throws Exception {
        app.signIn();
        ActivityController<FileBrowserActivity> browser = browserIn("My Files");
        FileBrowserActivity activity = browser.get();
        keepOffline(activity, "Notes.txt");
        SignedIn.openFolders(activity, "Photos");
        keepOffline(activity, "sunset.png");

        // With no connectivity a folder never opened is not available; its button opens the list.
        connected(false);
        SignedIn.drawer(activity, R.id.fileBrowserNavigationBackups);
        SignedIn.waitFor("the offline button", () -> activity.findViewById(R.id.open_offline_activity_button).isShown());
        SignedIn.click(activity.findViewById(R.id.open_offline_activity_button));
        ActivityController<AvailableOfflineActivity> offline = SignedIn.next(browser);
        // Only the two files kept offline are listed, and the default order puts Notes.txt first.
        assertEquals(Arrays.asList("Notes.txt", "sunset.png"), rows(offline.get()));

        // Sorted by name, descending.
        shadowOf(offline.get()).clickMenuItem(R.id.action_sort);
        View sort = SignedIn.dialog(offline.get(), SortDialogFragment.class);
        SignedIn.click(sort.findViewById(R.id.sortDescending));
        SignedIn.click(sort.findViewById(R.id.sortDoneButton));
        // After the descending choice and Done, the same two names come back reversed.
        assertEquals(Arrays.asList("sunset.png", "Notes.txt"), rows(offline.get()));

        // An image is previewed from the local copy.
        SignedIn.click(row(offline.get(), "sunset.png"));
        // The intent the list started is launched here. The preview is polled until its image view
        // has a drawable, then torn down before the next click on the list.
        ActivityController<PreviewActivity> preview = SignedIn.start(shadowOf(offline.get()).getNextStartedActivity());
        SignedIn.waitFor("the picture", () -> ((ImageView) preview.get().findViewById(R.id.previewImageView)).getDrawable() != null);
        preview.pause().stop().destroy();

        // Another file is handed to an app that views it, from the local copy.
        SignedIn.installViewer("text/plain");
        SignedIn.click(row(offline.get(), "Notes.txt"));
        Intent view = shadowOf(offline.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void offlineListSheetUpdatesAFileFromTheServerAndRemovesIt() throws Exception {
        ActivityController<FileBrowserActivity> browser = browserWith("My Files/Projects/draft.txt", "First draft.\n");
        FileBrowserActivity activity = browser.get();
        keepOffline(activity, "draft.txt");
        // The server copy changes only after the first download, so the server now holds newer
        // content than the local copy.
        changeOnServer(activity.getMapper(), "My Files/Projects/draft.txt", "Second draft.\n");

        SignedIn.drawer(activity, R.id.fileBrowserNavigationOffline);
        ActivityController<AvailableOfflineActivity> offline = SignedIn.next(browser);
        assertEquals(Arrays.asList("draft.txt"), rows(offline.get()));
        SignedIn.click(action(sheet(offline.get(), "draft.txt"), offline.get().getString(R.string.itemActionUpdateOffline)));
        // The update runs in the background, so holds is polled. holds treats an unreadable copy
        // as not yet updated.
        SignedIn.waitFor("the update", () -> holds(offline.get().getMapper(), "My Files/Projects/draft.txt", "Second draft.\n"));

        // Switching offline off in this list's sheet removes the row at once, and the empty-list
        // view appears.
        SignedIn.click(sheet(offline.get(), "draft.txt").findViewById(R.id.offlineSwitch));
        assertEquals(Arrays.asList(), rows(offline.get()));
        assertTrue(offline.get().findViewById(R.id.offline_access_no_files).isShown());
    }

    @Test
    public void alarmDownloadsAgainTheFilesChangedOnTheServer() throws Exception {
        FileBrowserActivity activity = browserWith("My Files/Projects/report.txt", "Report, week 1.\n").get();
        keepOffline(activity, "report.txt");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Keeping a file offline schedules a repeating alarm on elapsed real time. Its interval of
        // 30 * 60 * 1000 is 1,800,000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(30 * 60 * 1000L, alarm.interval);
        changeOnServer(activity.getMapper(), "My Files/Projects/report.txt", "Report, week 2.\n");
        // 80% is above the starting battery limit, so on the first firing only the network can
        // hold the update back.
        battery(80);

        // On the mobile network, which the settings do not allow at first, nothing is downloaded.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The status is still UPDATED and the old text remains, so the mobile network alone
        // triggered no download.
        assertEquals(OfflineItemInfo.Status.UPDATED, storage(activity).getOfflineItemInfoForHref("My Files/Projects/report.txt").status);
        assertEquals("Report, week 1.\n", readLocal(activity, "My Files/Projects/report.txt"));

        wifi(true);
        // The alarm repeats, so it is peeked again and fired with Wi-Fi now connected.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        SignedIn.waitFor("the update", () -> holds(activity.getMapper(), "My Files/Projects/report.txt", "Report, week 2.\n"));
    }

    @Test
    public void alarmAndBootReachAProcessStartedForThem() throws Exception {
        ActivityController<FileBrowserActivity> browser = browserWith("My Files/Projects/minutes.txt", "Minutes, draft.\n");
        keepOffline(browser.get(), "minutes.txt");
        changeOnServer(browser.get().getMapper(), "My Files/Projects/minutes.txt", "Minutes, agreed.\n");
        // The browser is destroyed first, so after the restart only the broadcasts drive the
        // update and the rescheduling.
        browser.pause().stop().destroy();
        wifi(true);
        battery(80);

        MelterioApplication application = restartProcess();
        application.sendBroadcast(new Intent("com.melterio.offline.update").setClass(application, OfflineFilesUpdater.class));
        SignedIn.waitFor("the update", () -> holds(application.getMapper(), "My Files/Projects/minutes.txt", "Minutes, agreed.\n"));

        // A restart of the device loses the alarm; the boot broadcast sets it again.
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every scheduled alarm plays the part of a device restart, which loses them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        restartProcess();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver on the main looper before the scheduled alarms are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals("com.melterio.offline.update", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void alarmUpdatesOnlyAsTheSettingsAllow() throws Exception {
        FileBrowserActivity activity = browserWith("My Files/Projects/rota.txt", "Rota, May.\n").get();
        keepOffline(activity, "rota.txt");
        changeOnServer(activity.getMapper(), "My Files/Projects/rota.txt", "Rota, June.\n");
        OfflineSettings settings = activity.getMapper().getValueForKey(OfflineSettings.class);
        wifi(true);

        // Below the battery limit (20% at first), with updates off, or with no network: no update.
        battery(10);
        fireAlarm();
        battery(80);
        settings.setIsUpdateOn(false);
        fireAlarm();
        settings.setIsUpdateOn(true);
        connected(false);
        fireAlarm();
        assertEquals("Rota, May.\n", readLocal(activity, "My Files/Projects/rota.txt"));

        // With cellular allowed the mobile network is enough.
        connected(true);
        wifi(false);
        settings.setUseCellularNetwork(true);
        fireAlarm();
        SignedIn.waitFor("the update", () -> holds(activity.getMapper(), "My Files/Projects/rota.txt", "Rota, June.\n"));
    }

    @Test
    public void offlineSettingsAreKeptAndActedOn() throws Exception {
        ActivityController<FileBrowserActivity> browser = browserWith("My Files/Projects/budget.txt", "Budget.\n");
        keepOffline(browser.get(), "budget.txt");
        SignedIn.drawer(browser.get(), R.id.fileBrowserNavigationSetting);
        ActivityController<SettingsActivity> settings = SignedIn.next(browser);
        SignedIn.click(settings.get().findViewById(R.id.settingsOfflineAccess));
        OfflineAccessSettingsActivity screen = SignedIn.<OfflineAccessSettingsActivity>next(settings).get();
        // The expected size is the 8 UTF-8 bytes of "Budget.\n".
        assertEquals("8 bytes", text(screen, R.id.offline_storage_text));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        SignedIn.click(screen.findViewById(R.id.updateIntervalLayout));
        choose(screen, "1 hour");
        assertEquals("1 hour", text(screen, R.id.fileUpdateIntervalText));
        // Choosing "1 hour" reschedules the alarm at once, with 60 * 60 * 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
        SignedIn.click(screen.findViewById(R.id.updateBatteryLayout));
        choose(screen, "50%");
        assertEquals("50%", text(screen, R.id.lowBatteryTextPercentage));
        // These three clicks turn cellular on, the battery limit off and updates off. With updates
        // off, no alarm is left scheduled.
        SignedIn.click(screen.findViewById(R.id.cellular_network_switch));
        SignedIn.click(screen.findViewById(R.id.low_battery_switch));
        SignedIn.click(screen.findViewById(R.id.update_on_switch));
        assertNull(alarms.peekNextScheduledAlarm());

        // Kept for the next start of the app.
        OfflineSettings kept = new OfflineSettingsFileSystem(screen);
        assertEquals(Arrays.asList(60L, 50L, true, false, false), Arrays.asList(kept.getUpdateInterval(),
                kept.getBatteryLimit(), kept.isUseCellularNetwork(), kept.isSetBatteryLimit(), kept.isUpdateOn()));
        // Turning updates on again reschedules the alarm with the kept one-hour interval.
        SignedIn.click(screen.findViewById(R.id.update_on_switch));
        assertEquals(60 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);

        SignedIn.click(screen.findViewById(R.id.remove_all_offline_files_button));
        // The dialog's right button confirms the removal. The size text is then polled, because
        // removal is asynchronous, until it reads "0 bytes".
        SignedIn.click(SignedIn.dialog(screen, DeleteOfflineFilesDialog.class).findViewById(R.id.alertRightButton));
        SignedIn.waitFor("the files removed", () -> "0 bytes".equals(text(screen, R.id.offline_storage_text)));
        assertTrue(storage(screen).getAllItems().isEmpty());
        // The file is gone from the cloud file system as well as from storage, and no alarm
        // remains.
        assertFalse(screen.getMapper().<FileSystemManager>getValueForKey(FileSystemManager.class)
                .getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID).exists("My Files/Projects/budget.txt"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** Picks the option of the open choice dialog and presses Done. */
    static void choose(Activity activity, String option) {
        // The option is matched by text inside the radio group, and action asserts exactly one
        // match. The Done button lies outside the group, so it is looked up from the dialog's root
        // view.
        View dialog = SignedIn.dialog(activity, RadioButtonsDialog.class).findViewById(R.id.radio_group);
        SignedIn.click(action(dialog, option));
        SignedIn.click(dialog.getRootView().findViewById(R.id.alertRightButton));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The update alarm goes off. */
    static void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file server holds the file; then the app is signed in and shows the file's folder. */
    static ActivityController<FileBrowserActivity> browserWith(String path, String content) throws Exception {
        // The content is uploaded through the app's mapper before the browser launches. Then the
        // parent folders are opened: "My Files/Projects/draft.txt" is cut to "My Files/Projects"
        // and split into "My Files" and "Projects".
        app.signIn();
        changeOnServer(SignedIn.appMapper(), path, content);
        return browserIn(path.substring(0, path.lastIndexOf('/')).split("/"));
    }

    /** The signed-in app started from its launcher, showing the folder. */
    static ActivityController<FileBrowserActivity> browserIn(String... folders) {
        // The file transfer service is served after launch and before any folder is opened, since
        // opening folders and keeping files offline go through it.
        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(SignedIn.launch());
        SignedIn.serveFileTransferService();
        SignedIn.openFolders(browser.get(), folders);
        return browser;
    }

    /**
     * Android starts a new process for a broadcast once the app's process has ended: the application
     * is created again over what the signed-in user left on disk, with none of the old process's
     * static state. The JVM here outlives that process, so its one static mapper is cleared by hand.
     */
    static MelterioApplication restartProcess() throws Exception {
        // The static field is found by its name and nulled through reflection. Then onCreate runs
        // again on the same application object, and the transfer service is served anew.
        Field mapper = OfflineFilesUpdater.class.getDeclaredField("mMapper");
        mapper.setAccessible(true);
        mapper.set(null, null);
        MelterioApplication application = (MelterioApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        SignedIn.serveFileTransferService();
        return application;
    }

    /** The battery's charge, as the system's sticky battery broadcast tells it. */
    static void battery(int percent) {
        // The broadcast is sticky, so a receiver registered later still gets the last level. The
        // level is out of a scale of 100, so for example 80 means 80%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Connects the device's Wi-Fi (Robolectric's device is on the mobile network only). */
    static void wifi(boolean connected) {
        // Only the Wi-Fi network's state changes. Unlike connected, no connectivity broadcast is
        // sent.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Another device saves new content over a file on the server. The server's dates count whole
     * seconds, so the save waits for the next second: a change within the second the app last saw
     * would carry the same date, and the app would rightly keep its copy.
     */
    static void changeOnServer(Mapper mapper, String path, String content) throws Exception {
        // Here is a worked example of the sleep. At a clock of 12,345,678 ms, 678 is past the
        // second, so the thread sleeps 342 ms and wakes at 12,346,020, which is 20 ms into the
        // next second. The longest wait, 1020 ms, happens right on a second boundary.
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        UploadFile.Request upload = new UploadFile.Request();
        upload.dstFilePath = path;
        upload.fileName = StringUtils.hrefToFileName(path);
        upload.fileSize = bytes.length;
        upload.fileInputStream = new ByteArrayInputStream(bytes);
        // The upload reports progress, but no test needs it, so the listener does nothing.
        upload.progressListener = (total, current) -> { };
        SignedIn.run(mapper, upload);
    }

    /** The row of the item sheet's actions showing the label. */
    static View action(View sheet, String label) {
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList, hence the cast. The assertion, labelled with the
        // text sought, requires exactly one matching view.
        sheet.findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    private static void multipleOffline(FileBrowserActivity activity, String name) {
        // A long press starts selection. The toolbar's offline item appears only afterwards, so it
        // is awaited before being triggered, and the looper is then idled to let the action run.
        SignedIn.row(activity, name).performLongClick();
        Menu menu = ((Toolbar) activity.findViewById(R.id.fileBrowserToolbar)).getMenu();
        SignedIn.waitFor("the selection menu", () -> menu.findItem(R.id.offlineMultiple) != null && menu.findItem(R.id.offlineMultiple).isVisible());
        menu.performIdentifierAction(R.id.offlineMultiple, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the item's offline switch on and waits for its download. */
    static void keepOffline(FileBrowserActivity browser, String name) {
        SignedIn.click(sheet(browser, name).findViewById(R.id.offlineSwitch));
        // The browser's current href is decoded before the name is joined, giving plain paths such
        // as "My Files/Notes.txt", the form storage is queried with throughout.
        String href = StringUtils.decodeString(browser.getMapper().<ItemsBrowser>getValueForKey(ItemsBrowser.class).getHref()) + "/" + name;
        SignedIn.waitFor("the download of " + href, () -> storage(browser).canOpenOfflineItem(href));
    }

    /** Every network the device has is connected or not, as a connectivity change announces it. */
    static void connected(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the manager knows gets the same state, then CONNECTIVITY_ACTION is
        // broadcast and the looper idled so receivers react before the call returns.
        for (Network network : manager.getAllNetworks()) {
            shadowOf(manager.getNetworkInfo(network)).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names the offline list shows. */
    static List<String> rows(AvailableOfflineActivity offline) {
        // Only children the RecyclerView has laid out are read, so a row scrolled off screen would
        // be missing.
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) offline.findViewById(R.id.offlineItemsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileBrowserRowName)).getText().toString());
        }
        return names;
    }

    static View row(AvailableOfflineActivity offline, String name) {
        // The index among the laid-out names equals the child index, and the assertion fails when
        // the name is absent.
        int index = rows(offline).indexOf(name);
        assertTrue(name + " listed", index >= 0);
        return ((RecyclerView) offline.findViewById(R.id.offlineItemsRecyclerView)).getChildAt(index);
    }

    /** Opens the item sheet of the row named and gives its view. */
    static View sheet(AppCompatActivity activity, String name) {
        // The row comes from the offline list or from the browser, and tapping its info button
        // opens the sheet. The sheet's view is found through its offline switch, so this only
        // works for sheets that show that switch.
        View row = activity instanceof AvailableOfflineActivity ? row((AvailableOfflineActivity) activity, name) : SignedIn.row(activity, name);
        SignedIn.click(row.findViewById(R.id.fileBrowserRowInfo));
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        return sheet.getDialog().findViewById(R.id.offlineSwitch).getRootView();
    }

    static SharedPreferencesOfflineAccessStorage storage(Activity activity) {
        // The activity must be a BaseMelterioActivity, or the cast throws.
        return ((BaseMelterioActivity) activity).getMapper().getValueForKey(SharedPreferencesOfflineAccessStorage.class);
    }

    /** The file as the app keeps it, read back through its encrypted cloud file system. */
    static String readLocal(Activity activity, String href) throws Exception {
        return readLocal(((BaseMelterioActivity) activity).getMapper(), href);
    }

    /** Whether the local copy has the content; while an update replaces it there may be none. */
    static boolean holds(Mapper mapper, String href, String content) throws Exception {
        try {
            return readLocal(mapper, href).equals(content);
        } catch (EpicException e) {
            return false;
        }
    }

    static String readLocal(Mapper mapper, String href) throws Exception {
        FileSystemManager fsm = mapper.getValueForKey(FileSystemManager.class);
        // The stream is closed by try-with-resources. The loop copies 4096-byte chunks until read
        // reports end of stream, and the bytes are decoded as UTF-8.
        try (InputStream in = fsm.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID).getFileInputStream(href)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
