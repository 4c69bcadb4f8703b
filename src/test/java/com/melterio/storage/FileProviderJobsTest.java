/*
 * Plays the part of another app against the content provider the app hands out. After resolving
 * the provider by its authority, the test signs in through the epics, opens a folder, downloads a
 * file and sends it through the open-in chooser to obtain a content URI. It then queries the URI,
 * reads the downloaded bytes, writes new bytes through a file descriptor and runs the file
 * transfer service until the server holds them. Last, a URI with an encoded path that climbs
 * upward must be refused.
 */
package com.melterio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.common.io.ByteStreams;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.host.ShadowPipeParcelFileDescriptor;
import com.melterio.openIn.OpenInFlows;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The file provider, through the calls another app makes on the content URI the app hands it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPipeParcelFileDescriptor.class)
public class FileProviderJobsTest {
    /**
     * The test signs in with signIn only, so no screen is started.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void servesTheFilesTheAppHandsOut() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The manifest must map the authority to MelterioFileProvider.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider("com.cloudboxshare.fileProvider", 0);
        assertEquals(MelterioFileProvider.class.getName(), provider.name);

        // The app downloads a file and hands it on as it does for open-in.
        app.signIn();
        Mapper mapper = SignedIn.appMapper();
        OpenFolder.Request folder = new OpenFolder.Request();
        // The folder path is percent-encoded while the download path below uses a plain space;
        // each request takes its own form.
        folder.pathToOpen = "My%20Files/Projects";
        folder.mode = OpenFolder.Mode.START;
        ((ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class)).changeFolder(SignedIn.<OpenFolder.Response>run(mapper, folder).folderInfo);
        DownloadFile.Request download = new DownloadFile.Request();
        download.remoteSrcPath = "My Files/Projects/plan.txt";
        SignedIn.run(mapper, download);
        ((OpenInFlows.ExternalAppResolver) mapper.getValueForKey(OpenInFlows.ExternalAppResolver.class)).openAppChooser(context,
                ((FileSystemManager) mapper.getValueForKey(FileSystemManager.class)).getFileSystemById(0).newFile("My Files/Projects/plan.txt"));
        // The chooser's started activity carries the content URI as its data.
        Uri uri = shadowOf(context).getNextStartedActivity().getData();
        // The path is the cloud_folders root followed by the encoded remote path.
        assertEquals("/cloud_folders/My%20Files/Projects/plan.txt", uri.getEncodedPath());

        // The other app reads the file's own bytes, and what it writes goes back to the server.
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("plan.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("The plan, first draft.\n", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
        // (Robolectric's openOutputStream writes nowhere; the descriptor is what Android's gives.)
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(uri, "w"))) {
            out.write("The plan, second draft.\n".getBytes(StandardCharsets.UTF_8));
        }
        // Closing the stream starts the upload service; the test waits for its start intent.
        SignedIn.waitFor("the upload started", () -> shadowOf(context).peekNextStartedService() != null);
        // Robolectric runs no started service by itself, so the test builds it from that intent
        // and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(FileTransferService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        SignedIn.waitFor("the upload", () -> "The plan, second draft.\n".equals(
                new String(app.server().read("alice", "My Files/Projects/plan.txt"), StandardCharsets.UTF_8)));

        // A path that climbs out of the cloud folders is refused.
        try {
            // %2F decodes to "/", so this path goes two levels above My Files.
            resolver.openInputStream(Uri.parse("content://com.cloudboxshare.fileProvider/cloud_folders/My%20Files/..%2F..%2Fsec%2Fkeys"));
            fail("served a path outside the cloud folders");
        } catch (FileNotFoundException expected) {
            // The provider must throw FileNotFoundException with a message starting "Invalid
            // path".
            assertTrue(expected.getMessage().startsWith("Invalid path"));
        }
    }

}
