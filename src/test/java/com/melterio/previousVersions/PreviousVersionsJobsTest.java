/*
 * Robolectric tests that drive the previous-versions screens through the app's own UI. Each test
 * signs in through the class rule, uploads several texts to one path with the app's upload request
 * so that earlier contents become versions, then opens the file browser and the versions list. The
 * tests then check the list rows, the preview intent, opening in another app, copying, restoring
 * by replacing or by keeping both, and showing a folder version read-only. Helpers share the
 * signed-in Mapper: upload writes, content reads back through the Session, and rows turns the list
 * into plain strings.
 */
package com.melterio.previousVersions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.preview.PreviewActivity;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Previous versions of a file, from the item sheet, and of a folder, from the file browser's menu.
 * The stand-in keeps a version when an upload overwrites a file of the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviousVersionsJobsTest {
    @ClassRule
    public static SignedIn app = new SignedIn();

    /**
     * Date shown in a version row: three-letter month, two-digit day, four-digit year, then
     * 12-hour time with AM or PM.
     */
    private static final String DATE = "[A-Z][a-z]{2} \\d{2} \\d{4} \\d{2}:\\d{2} [AP]M";

    /** Uploads the texts in turn to the path with the app's upload; each one keeps the one before as a version. */
    private static void upload(Mapper mapper, String path, String... texts) throws Exception {
        // Uploads run in order, so the last text ends up as the current content and the earlier
        // ones as versions.
        for (String text : texts) {
            UploadFile.Request upload = new UploadFile.Request();
            upload.dstFilePath = path;
            upload.fileName = StringUtils.hrefToFileName(path);
            // Character count equals byte count only for ASCII texts such as these; the sizes
            // checked later follow from them ("the third" is 9, "second!" 7, "first" 5).
            upload.fileSize = text.length();
            upload.fileInputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            upload.progressListener = new UploadFile.UploadProgressListener() {
                @Override
                public void onProgress(Long total, Long current) {
                }
            };
            SignedIn.run(mapper, upload);
            Thread.sleep(5);
        }
    }

    /** The content of a file on the stand-in, read through the app's session. */
    private static String content(Mapper mapper, String path) throws Exception {
        // Downloaded bytes are collected in memory and decoded as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Session) mapper.getValueForKey(Session.class)).downloadFile(path, out, null, false);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String text(InputStream in) {
        // The "\A" delimiter makes next() return the whole stream as one token; an empty stream
        // would make next() throw NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** The file's versions screen, opened from its item sheet in the folder the browser shows. */
    private static ActivityController<PreviousVersionsActivity> fileVersions(ActivityController<FileBrowserActivity> browser, String name) {
        // Opens the row's info button, then the Versions entry on the item sheet that appears.
        SignedIn.click(SignedIn.row(browser.get(), name).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(browser.get()), browser.get().getString(R.string.versions));
        return listed(SignedIn.next(browser));
    }

    private static ActivityController<PreviousVersionsActivity> listed(ActivityController<PreviousVersionsActivity> versions) {
        // The list counts as loaded once the progress bar is GONE; reading rows before then would
        // see an empty or partial list.
        SignedIn.waitFor("the versions", () -> versions.get().findViewById(R.id.previousVersionsProgressBar).getVisibility() == View.GONE);
        return versions;
    }

    /** The rows of the versions list: the name, the separators, and "date | details" for each version. */
    private static List<String> rows(Activity versions) {
        ListView list = (ListView) versions.findViewById(R.id.previousVersionsList);
        List<String> rows = new ArrayList<>();
        // Only child views currently attached to the ListView are read, which covers every row
        // only while the whole list fits on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's texts are joined with " | ", so a version row reads "date | details" and a
            // header row is its single text.
            rows.add(String.join(" | ", SignedIn.texts(list.getChildAt(i), new ArrayList<String>())));
        }
        return rows;
    }

    /**
     * The position is a child index, which matches the adapter position only while the first row
     * is at the top.
     */
    private static View row(Activity versions, int position) {
        return ((ListView) versions.findViewById(R.id.previousVersionsList)).getChildAt(position);
    }

    @Test
    public void fileVersionsListedPreviewedAndRestored() throws Exception {
        Mapper mapper = app.signIn();
        upload(mapper, "My Files/Projects/logo.png", "first", "second!", "the third");
        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(SignedIn.launch());
        SignedIn.openFolders(browser.get(), "My Files", "Projects");
        ActivityController<PreviousVersionsActivity> versions = fileVersions(browser, "logo.png");

        // Newest first, each with its date, editor and size; the current one has no actions.
        List<String> rows = rows(versions.get());
        // Six rows: the name, the current-version header and row, the previous-versions header and
        // the two older uploads.
        assertEquals(6, rows.size());
        assertEquals("logo.png", rows.get(0));
        assertEquals("Current version", rows.get(1));
        assertTrue(rows.get(2), rows.get(2).matches(DATE + " \\| Alice Adams • 9 bytes"));
        assertEquals("Previous versions", rows.get(3));
        assertTrue(rows.get(4), rows.get(4).matches(DATE + " \\| Alice Adams • 7 bytes"));
        assertTrue(rows.get(5), rows.get(5).matches(DATE + " \\| Alice Adams • 5 bytes"));
        // The current version's info button is hidden, so it offers no actions sheet.
        assertFalse(row(versions.get(), 2).findViewById(R.id.fileBrowserRowInfo).isShown());

        // The last row is the oldest version, whose content is "first".
        SignedIn.click(row(versions.get(), 5));
        Intent preview = shadowOf(versions.get()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String versionHref = preview.getStringExtra("href");
        // The href is URL-encoded and places the version under PreviousVersions/<number>/ followed
        // by the file's path below My Files; it is decoded before download.
        assertTrue(versionHref, versionHref.matches("My%20Files/PreviousVersions/\\d+/Projects/logo.png"));
        assertEquals("first", content(mapper, StringUtils.decodeString(versionHref)));

        SignedIn.click(row(versions.get(), 5).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(versions.get()), versions.get().getString(R.string.menu_restore_version));
        View conflict = SignedIn.sheet(versions.get());
        // The fifth text of the conflict sheet names the version's date.
        assertTrue(SignedIn.texts(conflict, new ArrayList<String>()).get(4).matches("Replace the current item with the version from " + DATE));
        SignedIn.click(conflict.findViewById(R.id.replaceLayout));
        // The versions screen finishes once the restore completes, so its finishing state serves
        // as the completion signal.
        SignedIn.waitFor("the restore", () -> versions.get().isFinishing());
        assertEquals("Version restored", SignedIn.toast());
        assertEquals("first", content(mapper, "My Files/Projects/logo.png"));
    }

    @Test
    public void fileVersionOpenedInAnotherAppCopiedAndRestoredBesideTheFile() throws Exception {
        Mapper mapper = app.signIn();
        upload(mapper, "My Files/Projects/chart.png", "old chart", "new chart");
        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(SignedIn.launch());
        SignedIn.openFolders(browser.get(), "My Files", "Projects");
        ActivityController<PreviousVersionsActivity> versions = fileVersions(browser, "chart.png");
        // The adapter item at position 4 is the only previous version; its full URL, with the
        // prefix stripped, is where the downloaded copy is expected later.
        String versionHref = PreviousVersionsPresenter.removePrefixFromFullUrl(
                ((VersionsListAdapter.FileVersionView) ((ListView) versions.get().findViewById(R.id.previousVersionsList)).getItemAtPosition(4)).fileVersion.fullUrl);

        // Open in: an app that views images gets the app's downloaded copy of the version.
        SignedIn.installViewer("image/png");
        SignedIn.click(row(versions.get(), 4).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(versions.get()), versions.get().getString(R.string.menu_open_in));
        // The viewer is started only after the version has been downloaded, so the test waits for
        // any started activity.
        SignedIn.waitFor("the viewer", () -> shadowOf(versions.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(versions.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        FileSystemManager files = (FileSystemManager) mapper.getValueForKey(FileSystemManager.class);
        // File system 0 holds the downloaded copy under the decoded version path;
        // try-with-resources closes the stream.
        try (InputStream in = files.getFileSystemById(0).getFileInputStream(StringUtils.decodeString(versionHref))) {
            assertEquals("old chart", text(in));
        }

        // Copy to a folder chosen in the folder browser.
        SignedIn.click(row(versions.get(), 4).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(versions.get()), versions.get().getString(R.string.copy));
        // The request is kept so the folder browser's result can be delivered back against it.
        Intent choose = shadowOf(versions.get()).peekNextStartedActivity();
        ActivityController<Activity> folders = SignedIn.next(versions);
        SignedIn.waitFor("the folders", () -> SignedIn.rows(folders.get()).contains("My Files"));
        SignedIn.click(SignedIn.row(folders.get(), "My Files"));
        SignedIn.waitFor("My Files", () -> SignedIn.rows(folders.get()).contains("Photos"));
        SignedIn.click(SignedIn.row(folders.get(), "Photos"));
        SignedIn.waitFor("Photos", () -> SignedIn.rows(folders.get()).contains("sunset.png"));
        SignedIn.click(folders.get().findViewById(R.id.folderBrowserChooseFolder));
        // Robolectric does not pass results between activities on its own, so the folder browser's
        // result code and intent are handed back here before resuming.
        shadowOf(versions.get()).receiveResult(choose, shadowOf(folders.get()).getResultCode(), shadowOf(folders.get()).getResultIntent());
        versions.resume();
        SignedIn.waitFor("the copy", () -> "\"chart.png\" was copied to Photos".equals(SignedIn.toast()));
        assertEquals("old chart", content(mapper, "My Files/Photos/chart.png"));

        // Restore, keeping both: the version comes back beside the current file.
        SignedIn.click(row(versions.get(), 4).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(versions.get()), versions.get().getString(R.string.menu_restore_version));
        // renameLayout keeps both items, so the version is restored under the numbered name "chart
        // (1).png" while the current file stays.
        SignedIn.click(SignedIn.sheet(versions.get()).findViewById(R.id.renameLayout));
        SignedIn.waitFor("the restore", () -> versions.get().isFinishing());
        assertEquals("old chart", content(mapper, "My Files/Projects/chart (1).png"));
        assertEquals("new chart", content(mapper, "My Files/Projects/chart.png"));
    }

    @Test
    public void folderVersionShownFromTheMenuAndRestored() throws Exception {
        Mapper mapper = app.signIn();
        ((Session) mapper.getValueForKey(Session.class)).createNewFolder("My Files", "Album");
        upload(mapper, "My Files/Album/cat.png", "the first cat", "the second cat");
        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(SignedIn.launch());
        SignedIn.openFolders(browser.get(), "My Files", "Album");
        Toolbar toolbar = (Toolbar) browser.get().findViewById(R.id.fileBrowserToolbar);
        // Restore is offered only while a folder version is shown.
        assertFalse(toolbar.getMenu().findItem(R.id.action_restore).isVisible());

        SignedIn.clickMenu(toolbar, R.id.action_versions);
        // The for-result request is peeked, not consumed, so it can be answered later with the
        // versions screen's result.
        Intent versionsIntent = shadowOf(browser.get()).peekNextStartedActivityForResult().intent;
        ActivityController<PreviousVersionsActivity> versions = listed(SignedIn.next(browser));
        List<String> rows = rows(versions.get());
        // Five rows: the name, two headers, the current row and one version; a folder version row
        // is only its date.
        assertEquals(5, rows.size());
        assertEquals("Album", rows.get(0));
        assertTrue(rows.get(4), rows.get(4).matches(DATE));

        // The version chosen is shown read-only in the file browser, as the folder was then.
        SignedIn.click(row(versions.get(), 4));
        // Choosing a folder version finishes the screen with a result instead of starting a
        // preview.
        assertTrue(versions.get().isFinishing());
        // The browser resumes right after the result, as on a device.
        shadowOf(browser.get()).receiveResult(versionsIntent, shadowOf(versions.get()).getResultCode(), shadowOf(versions.get()).getResultIntent());
        browser.resume();
        EspressoIdlingResource pending = (EspressoIdlingResource) mapper.getValueForKey(IdlingResourceTestsSync.class);
        // The resumed browser sends folder requests; waiting until the idling resource is idle
        // keeps later checks from reading a stale listing.
        SignedIn.waitFor("the folder requests answered", () -> pending.getIdlingResource().isIdleNow());
        ItemsBrowser items = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        SignedIn.waitFor("the version", () -> items.getHref().contains("/PreviousVersions/") && SignedIn.rows(browser.get()).contains("cat.png"));
        assertTrue(browser.get().getSupportActionBar().getSubtitle().toString().matches("Version from " + DATE));
        // 13 bytes is the length of "the first cat", the older upload, so the browser shows the
        // folder as it was then.
        assertEquals("13 bytes • Less than a minute ago", SignedIn.texts(SignedIn.row(browser.get(), "cat.png"), new ArrayList<String>()).get(1));
        // Items inside a version view carry ReadOnly permission.
        assertEquals("ReadOnly", items.getItemAtIndex(0).permission.name());

        // Restore from the menu replaces the folder; the browser leaves the version view.
        SignedIn.clickMenu(toolbar, R.id.action_restore);
        // replaceLayout overwrites the current folder with the version.
        SignedIn.click(SignedIn.sheet(browser.get()).findViewById(R.id.replaceLayout));
        SignedIn.waitFor("the restore", () -> "Version restored".equals(SignedIn.toast()));
        assertEquals("the first cat", content(mapper, "My Files/Album/cat.png"));
        // After the restore the browser returns to the folder's current, encoded href.
        SignedIn.waitFor("the current folder", () -> "My%20Files/Album".equals(items.getHref()));
        // An empty subtitle shows the version label is gone.
        assertEquals("", browser.get().getSupportActionBar().getSubtitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_restore).isVisible());
    }

    @Test
    public void deletedFileVersionsFromItsSheet() throws Exception {
        Mapper mapper = app.signIn();
        upload(mapper, "My Files/Projects/memo.txt", "memo once", "memo twice");
        ActivityController<FileBrowserActivity> browser = SignedIn.deletedShown(mapper, "My%20Files/Projects/memo.txt", "My Files", "Projects");

        // Row 4 is 9 bytes, the length of "memo once", the first upload.
        List<String> rows = rows(fileVersions(browser, "memo.txt").get());
        assertEquals("memo.txt", rows.get(0));
        assertTrue(rows.get(4), rows.get(4).matches(DATE + " \\| Alice Adams • 9 bytes"));
    }

    @Test
    public void deletedFileVersionsFromThePreviewRestoreTheFile() throws Exception {
        Mapper mapper = app.signIn();
        upload(mapper, "My Files/Projects/gone.png", "gone once", "gone twice");
        ActivityController<FileBrowserActivity> browser = SignedIn.deletedShown(mapper, "My%20Files/Projects/gone.png", "My Files", "Projects");

        SignedIn.click(SignedIn.row(browser.get(), "gone.png"));
        ActivityController<PreviewActivity> preview = SignedIn.next(browser);
        // From this preview, the previewDelete view opens the versions screen.
        SignedIn.click(preview.get().findViewById(R.id.previewDelete));
        ActivityController<PreviousVersionsActivity> versions = listed(SignedIn.next(preview));
        List<String> rows = rows(versions.get());
        // Five rows, with row 4 holding the first upload: 9 bytes is the length of "gone once".
        assertEquals(5, rows.size());
        assertTrue(rows.get(4), rows.get(4).matches(DATE + " \\| Alice Adams • 9 bytes"));

        // Restoring a version of a deleted file brings the file back with that content.
        SignedIn.click(row(versions.get(), 4).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(versions.get()), versions.get().getString(R.string.menu_restore_version));
        // No conflict sheet is chosen here; the screen finishes once the file is back.
        SignedIn.waitFor("the restore", () -> versions.get().isFinishing());
        // The file returns with the content of the version restored, the first upload.
        assertEquals("gone once", content(mapper, "My Files/Projects/gone.png"));
    }
}
