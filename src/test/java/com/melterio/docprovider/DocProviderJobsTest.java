/*
 * Drives the app's documents provider through a ContentResolver with the roots, document,
 * child-document, open-file and create-document URIs a system picker would use, and checks the
 * results against the server the SignedIn class rule provides. Every test but noUserNoRoots calls
 * signIn first; noUserNoRoots expects an empty roots cursor. The helpers children and names turn
 * child cursors into rows and names, and text turns server bytes into a string. deliverUpload runs
 * the transfer service by hand, so that content written through a descriptor reaches the server.
 */
package com.melterio.docprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.cloudboxshare.R;
import com.google.common.io.ByteStreams;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.host.ShadowPipeParcelFileDescriptor;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.security.PasscodeActivity;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The documents provider (the system file picker's way in), through the calls the system makes to
 * its authority, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPipeParcelFileDescriptor.class)
public class DocProviderJobsTest {
    /**
     * Every URI in this class is built on this authority, so the resolver routes each query, open
     * and create to the app's documents provider.
     */
    private static final String AUTHORITY = "com.cloudboxshare.docprovider";
    /**
     * Child document ids extend their parent's id with "/" and the child's name, as the ids
     * asserted below show: DRIVE + "/My Files/Notes.txt" is Notes.txt inside My Files.
     */
    private static final String DRIVE = "root/*docroot*/Cloud Drive";

    /**
     * As a class rule it gives one app and server to every test here; each test that needs a user
     * calls signIn itself.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void rootsAndBrowsing() throws Exception {
        app.signIn();
        Application context = RuntimeEnvironment.getApplication();
        // A null projection asks the provider for its default columns, which getColumnIndex then
        // finds by name; exactly one root is expected for the signed-in user.
        try (Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            assertEquals(1, roots.getCount());
            roots.moveToFirst();
            assertEquals(context.getString(R.string.app_name), roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
            // The root's summary carries the server's address.
            assertEquals(app.server().address(), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
            // The root document lists the cloud drive, the offline files and what is shared with the user.
            String root = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
            assertEquals(Arrays.asList("Cloud Drive", "Available offline", "Shared With Me"), names(children(root)));
            assertEquals(Document.MIME_TYPE_DIR, mimeType(root));
        }
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), names(children(DRIVE)));
        List<String[]> myFiles = children(DRIVE + "/My Files");
        assertEquals(Arrays.asList("Photos", "Projects", "Notes.txt"), names(myFiles));
        // A full child row as children builds it: id, display name, MIME type, and the size column
        // read back as text, so a 50-byte file gives "50".
        assertArrayEquals(new String[]{DRIVE + "/My Files/Notes.txt", "Notes.txt", "text/plain", "50"}, myFiles.get(2));
        assertEquals(Document.MIME_TYPE_DIR, myFiles.get(0)[2]);
        // Asked for by id, a folder is a folder, also after its own listing.
        assertEquals(Document.MIME_TYPE_DIR, mimeType(DRIVE + "/My Files"));
        assertEquals(Arrays.asList("Team"), names(children("root/*docroot*/Shared With Me")));

        // A file two levels below a listed folder is queried directly by its id, and its name and
        // MIME type come back.
        try (Cursor document = resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, DRIVE + "/My Files/Photos/sunset.png"), null, (Bundle) null, null)) {
            document.moveToFirst();
            assertEquals("sunset.png", document.getString(document.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
            assertEquals("image/png", document.getString(document.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        }
    }

    /**
     * Queries one document and returns its MIME type, Document.MIME_TYPE_DIR for a folder; callers
     * pass only ids the provider is expected to know, since an empty cursor would leave nothing to
     * read.
     */
    private static String mimeType(String documentId) {
        try (Cursor document = resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, documentId), null, (Bundle) null, null)) {
            document.moveToFirst();
            return document.getString(document.getColumnIndex(Document.COLUMN_MIME_TYPE));
        }
    }

    @Test
    public void noUserNoRoots() {
        // No signIn here: with no user the roots query comes back with zero rows.
        try (Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            assertEquals(0, roots.getCount());
        }
    }

    @Test
    public void lockedUntilThePasscodeIsEntered() throws Exception {
        app.signIn();
        // A passcode is set, and the app locked itself as it does after a minute in the background.
        PinCodeUtils pinCode = (PinCodeUtils) ((MelterioApplication) RuntimeEnvironment.getApplication()).getMapper().getValueForKey(PinCodeUtils.class);
        // The passcode set here is the one typed on the passcode screen further down.
        pinCode.setPinCode("2468");
        // Clearing the private validated flag by reflection puts the app in the locked state at
        // once, without waiting out time in the background.
        ReflectionHelpers.setField(pinCode, "mIsPinCodeValidated", false);
        Application context = RuntimeEnvironment.getApplication();

        // The root shows without the server; its listing is empty, loading, with the reason, and the passcode screen opens.
        String root;
        try (Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            roots.moveToFirst();
            root = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
            // The root id equals the app's root folder name resource, which the provider can give
            // without reaching the server.
            assertEquals(context.getString(R.string.root_folder_name), root);
        }
        // The child query returns at once with no rows; EXTRA_LOADING marks the listing as still
        // loading, and EXTRA_ERROR carries the passcode message.
        try (Cursor locked = resolver().query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, root), null, (Bundle) null, null)) {
            assertEquals(0, locked.getCount());
            assertTrue(locked.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
            assertEquals(context.getString(R.string.documentProviderPinCodeError), locked.getExtras().getString(DocumentsContract.EXTRA_ERROR));
        }
        Intent passcode = shadowOf(context).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), passcode.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the provider starts the activity from outside
        // any activity.
        assertTrue((passcode.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        try {
            // Opening a file while locked fails with FileNotFoundException, the checked exception
            // openFileDescriptor declares, carrying the same passcode message.
            resolver().openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, DRIVE + "/My Files/Notes.txt"), "r");
            fail("opened while locked");
        } catch (FileNotFoundException expected) {
            assertEquals(context.getString(R.string.documentProviderPinCodeError), expected.getMessage());
        }

        // Entering the passcode tells the picker to load again, and the files are there.
        boolean[] changed = new boolean[1];
        // Registered on the bare authority with descendants set to true, so a change notified for
        // any document URI under it sets the flag; onChange runs through a main-looper handler.
        resolver().registerContentObserver(Uri.parse("content://" + AUTHORITY), true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // The next started activity is the one the locked query fired; SignedIn.start builds and
        // runs it from that intent.
        PasscodeActivity screen = SignedIn.<PasscodeActivity>start(shadowOf(context).getNextStartedActivity()).get();
        SignedIn.type(screen.findViewById(R.id.passcodeEdit), "2468");
        SignedIn.click(screen.findViewById(R.id.passcodeOkButton));
        assertTrue(screen.isFinishing());
        // A wait rather than an assertion, because the change reaches the observer through the
        // main looper handler.
        SignedIn.waitFor("the picker told", () -> changed[0]);
        // Once unlocked, the drive lists the same four folders rootsAndBrowsing sees.
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), names(children(DRIVE)));
    }

    @Test
    public void openForReadingAndWriting() throws Exception {
        // The file is put on the server before sign-in, in a folder no other test here lists.
        app.server().put("alice", "My Files/Open/draft.txt", "first draft".getBytes(StandardCharsets.UTF_8));
        app.signIn();
        // A kept document is opened by its id with nothing listed through the provider before it.
        Uri draft = DocumentsContract.buildDocumentUri(AUTHORITY, DRIVE + "/My Files/Open/draft.txt");
        // The auto-close stream closes the descriptor with itself; the bytes read are the content
        // put above.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resolver().openFileDescriptor(draft, "r"))) {
            assertEquals("first draft", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
        // Writing through a "w" descriptor does not reach the server by itself; the app starts an
        // upload service, and deliverUpload has to run it.
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver().openFileDescriptor(draft, "w"))) {
            out.write("second draft".getBytes(StandardCharsets.UTF_8));
        }
        deliverUpload();
        // read can still give the old content or null before the upload lands; text passes null
        // through, so the check just stays false until then.
        SignedIn.waitFor("the upload", () -> "second draft".equals(text(app.server().read("alice", "My Files/Open/draft.txt"))));
    }

    @Test
    public void createDocument() throws Exception {
        // The empty keep.txt makes the Made folder exist and later gives the duplicate-name check
        // a name to hit.
        app.server().put("alice", "My Files/Made/keep.txt", new byte[0]);
        app.signIn();
        assertEquals(Arrays.asList("keep.txt"), names(children(DRIVE + "/My Files/Made")));
        Uri folder = DocumentsContract.buildDocumentUri(AUTHORITY, DRIVE + "/My Files/Made");
        // The new file exists on the server, empty, right after createDocument returns its URI.
        Uri made = DocumentsContract.createDocument(resolver(), folder, "text/plain", "new.txt");
        assertEquals(0, app.server().read("alice", "My Files/Made/new.txt").length);
        // The saving app writes its content through the returned document.
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver().openFileDescriptor(made, "w"))) {
            out.write("seeds".getBytes(StandardCharsets.UTF_8));
        }
        deliverUpload();
        SignedIn.waitFor("the content", () -> "seeds".equals(text(app.server().read("alice", "My Files/Made/new.txt"))));
        // The listing comes from the app's folder cache first, which refreshes itself.
        SignedIn.waitFor("new.txt listed", () -> names(children(DRIVE + "/My Files/Made")).equals(Arrays.asList("keep.txt", "new.txt")));
        // A name the folder already has is refused.
        try {
            // The provider's refusal reaches the caller here as FileNotFoundException.
            DocumentsContract.createDocument(resolver(), folder, "text/plain", "keep.txt");
            fail("created twice");
        } catch (FileNotFoundException expected) {
        }
        // A folder is asked for by the folder MIME type.
        DocumentsContract.createDocument(resolver(), folder, Document.MIME_TYPE_DIR, "Sub Folder");
        // The server's file method takes a path under files/, while put and read take drive paths,
        // so My Files/Made/Sub Folder sits at files/My Files/Made/Sub Folder on disk.
        assertTrue(app.server().file("alice", "files/My Files/Made/Sub Folder").isDirectory());
    }

    /**
     * Queries on this resolver reach the provider registered for AUTHORITY in the Robolectric
     * application.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Android runs the service an upload intent starts; Robolectric only records the intent. */
    static void deliverUpload() {
        // The app may ask for the service after the write returns, so the test waits until a
        // started-service intent is recorded before taking it off the queue.
        SignedIn.waitFor("the upload started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the upload service from the recorded intent and calls onStartCommand with flags 0
        // and start id 1, which runs the upload in the test.
        Robolectric.buildService(FileTransferService.class, upload).create().startCommand(0, 1);
    }

    /** Each child as {id, name, mime type, size}. */
    static List<String[]> children(String documentId) {
        List<String[]> rows = new ArrayList<>();
        // Rows keep the provider's order, which the tests assert on, such as Photos and Projects
        // before Notes.txt.
        try (Cursor cursor = resolver().query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, documentId), null, (Bundle) null, null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
                        cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
                        cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE)),
                        cursor.getString(cursor.getColumnIndex(Document.COLUMN_SIZE))});
            }
        }
        return rows;
    }

    /**
     * Keeps only the display name, index 1 of each row children builds.
     */
    static List<String> names(List<String[]> rows) {
        List<String> names = new ArrayList<>();
        for (String[] row : rows) {
            names.add(row[1]);
        }
        return names;
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

}
