/*
 * Runs the app's server epics end to end through SignedIn.run: ResolveServer, then SignIn, then
 * OpenFolder, UploadFile and DownloadFile. They run in that order because later epics depend on
 * what earlier ones leave in the mapper's Session and UserParamsStorage. The server behind the
 * class rule supplies the address, user name, password and certificate that the requests are built
 * from. Results are checked both in the epic responses and in the objects the mapper holds
 * afterwards.
 */
package com.melterio.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;


import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.startApp.StartApp;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.SignedIn;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The server jobs of the app, run by its epic runner against the file server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * This is a class rule, so one server and its set-up serve every test in the class, while the
     * mapper is fetched again before each test.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    private Mapper mMapper;
    /**
     * Counts how often the login screen is asked about a certificate error; a single accepted
     * resolve is expected to ask exactly once.
     */
    private int mCertificatePrompts;
    /**
     * The answer the certificate prompt gives; a test sets it false to refuse the certificate,
     * then back to true before resolving again.
     */
    private boolean mAcceptCertificate = true;

    /** The app as it starts: its mapper, the certificate prompt of its login screen, StartApp. */
    @Before
    public void startApp() throws Exception {
        mMapper = SignedIn.appMapper();
        // Added before StartApp runs, so epics that look up UILoginActionsHandler.class can reach
        // this handler.
        mMapper.addValueForKey(UILoginActionsHandler.class, new UILoginActionsHandler() {
            @Override
            public boolean handleSslError() {
                mCertificatePrompts++;
                return mAcceptCertificate;
            }

            @Override
            public boolean handleSslPublicKeyError() {
                // A public key error is refused outright; no test here accepts one.
                return false;
            }
        });
        SignedIn.run(mMapper, new StartApp.Request());
    }

    private ResolveServer.Response resolveServer() throws Exception {
        ResolveServer.Request request = new ResolveServer.Request();
        // The server's address is given with https prefixed, so resolving meets the server's
        // certificate and reaches the handler above.
        request.serverAddress = "https://" + app.server().address();
        return SignedIn.run(mMapper, request);
    }

    private SignIn.Response signIn(String password) throws Exception {
        SignIn.Request request = new SignIn.Request();
        // The user name is always the server's own; only the password varies, which is how the
        // wrong-password case is made.
        request.userName = app.server().userName();
        request.password = password;
        return SignedIn.run(mMapper, request);
    }

    private FolderInfo openFolder(String href) throws Exception {
        OpenFolder.Request request = new OpenFolder.Request();
        request.pathToOpen = href;
        // The href is percent-encoded: the root is "" and "My Files" is passed as "My%20Files",
        // while upload and download paths use the plain name.
        request.mode = OpenFolder.Mode.START;
        return SignedIn.<OpenFolder.Response>run(mMapper, request).folderInfo;
    }

    /**
     * Names are kept in listing order, so the equality checks also pin the order the server
     * returns.
     */
    private static List<String> names(FolderInfo folderInfo) {
        List<String> names = new ArrayList<>();
        for (ItemInfo item : folderInfo.items) {
            names.add(item.name);
        }
        return names;
    }

    private UserParamsStorage storage() {
        return (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
    }

    @Test
    public void resolveServerAndSignInReachASession() throws Exception {
        // With the prompt accepting, the certificate is shown once, and its thumbprint, as
        // computed by the app's own verifier, is stored as the allowed one.
        assertEquals("Stand-in file server", resolveServer().serverName);
        ServerCertificateAndHostVerifier verifier = (ServerCertificateAndHostVerifier) mMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
        assertEquals(1, mCertificatePrompts);
        assertEquals(verifier.getCertificateThumbprint(app.server().certificate()), storage().getAllowedThumbprint());

        // Sign-in returns the first name, leaves a non-empty auth token in the Session and saves
        // the user name in storage.
        assertEquals("Alice", signIn(app.server().password()).userFirstName);
        assertNotEquals("", ((Session) mMapper.getValueForKey(Session.class)).getAuthToken());
        assertEquals("alice", storage().getUsername());
    }

    @Test
    public void refusedCertificateWrongPasswordAndExpiredSession() throws Exception {
        // With the prompt refusing, ResolveServer gives a null response and no thumbprint is
        // stored.
        mAcceptCertificate = false;
        assertNull(resolveServer());
        assertNull(storage().getAllowedThumbprint());

        mAcceptCertificate = true;
        resolveServer();
        try {
            // A wrong password must surface as an EpicException with INVALID_USER_OR_PASSWORD, not
            // as a response.
            signIn("not the password");
            fail("signed in with a wrong password");
        } catch (EpicException e) {
            assertEquals(EpicException.EpicErrorCode.INVALID_USER_OR_PASSWORD, e.getErrorCode());
        }

        signIn(app.server().password());
        SessionCommands session = (SessionCommands) mMapper.getValueForKey(Session.class);
        // Overwrites the real token; the listing must still succeed and the token must change, so
        // OpenFolder is expected to renew an expired session.
        session.setAuthToken("expired");
        assertEquals(Arrays.asList("Photos", "Projects", "Notes.txt"), names(openFolder("My%20Files")));
        assertNotEquals("expired", session.getAuthToken());
    }

    @Test
    public void openFolderListsTheRootAndASubFolder() throws Exception {
        resolveServer();
        signIn(app.server().password());
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), names(openFolder("")));
        assertEquals(Arrays.asList("Photos", "Projects", "Notes.txt"), names(openFolder("My%20Files")));
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        resolveServer();
        signIn(app.server().password());
        // 100000 bytes from a seeded Random(7) are the same on every run and span about 12.2 of
        // the 8192-byte read buffers below.
        byte[] content = new byte[100000];
        new Random(7).nextBytes(content);
        // A one-element array lets the anonymous listener record the last progress value; after
        // the upload it must equal 100000.
        final long[] uploaded = new long[1];
        UploadFile.Request upload = new UploadFile.Request();
        upload.dstFilePath = "My Files/Projects/numbers.bin";
        upload.fileName = "numbers.bin";
        upload.fileSize = content.length;
        upload.fileInputStream = new ByteArrayInputStream(content);
        upload.progressListener = new UploadFile.UploadProgressListener() {
            @Override
            public void onProgress(Long total, Long current) {
                uploaded[0] = current;
            }
        };
        SignedIn.run(mMapper, upload);
        assertEquals(content.length, uploaded[0]);

        // The file browser shows the folder before one of its files is opened.
        ((ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class)).changeFolder(openFolder("My%20Files/Projects"));
        final long[] downloaded = new long[1];
        DownloadFile.Request download = new DownloadFile.Request();
        download.remoteSrcPath = "My Files/Projects/numbers.bin";
        download.downloadReport = new ProgressReporter() {
            @Override
            public void onProgress(Long total, Long read) {
                downloaded[0] = read;
            }
        };
        DownloadFile.Response response = SignedIn.run(mMapper, download);
        assertEquals(content.length, downloaded[0]);

        FileSystemManager fileSystemManager = (FileSystemManager) mMapper.getValueForKey(FileSystemManager.class);
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        // The downloaded copy sits at response.localFilePath on file system 0 and is read back
        // through CloudFileSystem for a byte-for-byte comparison.
        try (InputStream in = ((CloudFileSystem) fileSystemManager.getFileSystemById(0)).getFileInputStream(response.localFilePath)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of stream; a read into a non-empty buffer
            // never returns 0.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                local.write(buffer, 0, count);
            }
        }
        assertArrayEquals(content, local.toByteArray());
    }
}
