/*
 * Exposes the app's remote folders to the system document picker as a DocumentsProvider. Set-up is
 * lazy: init builds a core Mapper, hands it to AndroidMapperReplacer together with the
 * application's mapper, and runs the second stage only if no passcode needs checking; later
 * queries run that stage once the passcode has been resolved. Listings turn ids of the form
 * "root/<path>" into server paths, fetch folders through DocBackend, and remember each ItemInfo in
 * mItemsCache under the id they returned. queryDocument reads that cache for mime type and flags.
 * openDocument and createDocument first insist that the passcode is resolved, then download
 * through the epics or create through DocBackend.
 */
package com.melterio.docprovider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.AndroidMapperReplacer;
import com.melterio.core.application.MelterioApplication;
import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.epics.downloadFile.DownloadFileEpic;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;
import com.melterio.initializer.MainAppInitializer;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.security.PasscodeActivity;
import com.melterio.storage.ParcelFileUtilsIfc;
import com.melterio.storage.ParcelFileUtilsStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MelterioDocProvider extends DocumentsProvider {

    /**
     * Used only as the prefix of the id returned by createDocument.
     */
    private static final String DUMMY_ROOT = "root";
    /**
     * Used when the caller passes a null projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
            Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_ICON};

    private static final String TAG = MelterioDocProvider.class.getSimpleName();
    private Mapper mMapper = null;
    private MainAppInitializer mAppInitializer;
    private DocBackend mDocBackend;
    /**
     * Set by init. This flag and mIsPinCodeResolved are both reset to false in onCreate.
     */
    private boolean mIsFullyInitialized;
    /**
     * Becomes true once afterpinCodeResolvedInit has run the second initialization stage on
     * mMapper.
     */
    private boolean mIsPinCodeResolved;
    /**
     * Created on the first successful listing and filled by every later listing, keyed by the
     * returned document id; the shown code never removes an entry.
     */
    private Map<String, ItemInfo> mItemsCache;

    public void showToastMessage(String msg, Context context) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        Log.w(TAG, "queryRoots: we tried to load root");
        Context context = getContext();
        // The first query in the process triggers the whole set-up.
        if (!mIsFullyInitialized)
            init();
        PinCodeUtils pinCodeUtils = (PinCodeUtils) mMapper.getValueForKey(PinCodeUtils.class);
        // When init ran while the passcode still needed checking, the second stage was skipped
        // there; this runs it once a passcode exists and no longer needs validating.
        if (pinCodeUtils.isExistPinCode() && !pinCodeUtils.shouldValidatePinCode()) {         //We don't need pin code
            if (!mIsPinCodeResolved)
                afterpinCodeResolvedInit(getContext());
        }
        final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        // Returning a cursor with no rows makes the provider offer no root while the user is
        // signed out.
        if (!mDocBackend.isSignedIn()) {
            Log.w(TAG, "queryRoots: not sign in return empty result");
            return result;
        }
        // A null name from the backend falls back to the localized root folder name.
        String rootName = mDocBackend.getRootsInfo();
        if (null == rootName) {
            rootName = context.getResources().getString(R.string.root_folder_name);
        }
        MatrixCursor.RowBuilder row = result.newRow();
        // The root id always comes from the resource string, while the document id is rootName,
        // which may be the backend's name instead.
        row.add(Root.COLUMN_ROOT_ID, context.getResources().getString(R.string.root_folder_name));
        row.add(Root.COLUMN_SUMMARY, rootName);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_RECENTS);
        row.add(Root.COLUMN_TITLE, context.getResources().getString(R.string.app_name));
        row.add(Root.COLUMN_DOCUMENT_ID, rootName);
        row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
        Log.w(TAG, "queryRoots: return one root");
        return result;
    }


    /**
     * Drops everything up to and including the first slash: "root/Docs/a.txt" gives "Docs/a.txt",
     * and "root/" gives the empty path. An id with no slash maps to the placeholder "*docroot*".
     */
    private String docIdToPath(String docId) {
        int desiredFromIndex = 0;
        final String DOC_ROOT = "*docroot*";
        String rootPath = DOC_ROOT;
        int displayNameIndex = docId.indexOf("/");
        if (-1 != displayNameIndex) {
            String displayName = docId.substring(desiredFromIndex, displayNameIndex);

            if (docId.length() >= displayName.length()) {
                rootPath = docId.substring(displayName.length() + 1);
            }
        }
        return rootPath;
    }

    /**
     * Keeps the piece after the last "root/": "root/Docs/a.txt" splits into "" and "Docs/a.txt",
     * giving "Docs/a.txt". "root/" splits into an empty array, because trailing empty strings are
     * dropped, so the id is returned unchanged; an id without "root/" also comes back whole.
     */
    private String docIdToRemoteSrcPath(String docId) {
        int numOfSubStringsToReturn = 0;
        String str[] = docId.split("root/");
        return (str.length == numOfSubStringsToReturn) ? docId : str[str.length - 1];
    }

    @Override
    public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        // The backend is created here without running init, so this query works before any other.
        if (mDocBackend == null) {
            mDocBackend = new DocBackend();
        }
        // The cache is keyed by the ids that the listings gave out, so it is read before the id is
        // mapped.
        ItemInfo cachedItem = (mItemsCache != null) ? mItemsCache.get(docId) : null;
        docId = mDocBackend.fixDocPath(docId);
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        result.getColumnNames();
        MatrixCursor.RowBuilder row = result.newRow();
        // The id is first mapped by fixDocPath and then decoded; the row reports this converted
        // id, not the one the caller passed.
        docId = StringUtils.decodeString(docId);
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, docIdToDisplayName(docId));
        // A cached item decides the type. Otherwise an id without a slash, such as a root id,
        // counts as a folder, and anything else is typed by its last extension, e.g.
        // "root/Docs/a.pdf" by "pdf".
        row.add(Document.COLUMN_MIME_TYPE, (cachedItem != null) ? getMimeType(cachedItem)
                : (docId.indexOf('/') == -1) ? Document.MIME_TYPE_DIR : docIdMimeType(docId));
        // Flags come from the child listings. An id missing from them gets no flags column value at
        // all.
        if (mItemsCache != null) {
            // This lookup uses the converted id, while the mime-type lookup above used the id as
            // received.
            ItemInfo itemInfo = mItemsCache.get(docId);
            if (itemInfo != null) {
                row.add(Document.COLUMN_FLAGS, getItemFlag(itemInfo));
            }
        } else {
            // Used when no listing has run yet in this process: every write, delete, create and
            // rename capability is offered.
            int defaultFlag = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_RENAME;
            row.add(Document.COLUMN_FLAGS, defaultFlag);
            Log.e("MELTERIO", "mItemsCache is null docId:" + docId);
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                      String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection)) {
            @Override
            public void setExtras(Bundle extras) {
                super.setExtras(extras);
            }
        };
        if (!mIsFullyInitialized)
            init();
        PinCodeUtils pinCodeUtils = (PinCodeUtils) mMapper.getValueForKey(PinCodeUtils.class);
        // A pending passcode opens PasscodeActivity in a new task, since the provider's context is
        // not an activity. It then returns an empty cursor whose extras carry the localized error
        // and a loading flag, watched on this folder's children URI.
        if (pinCodeUtils.shouldValidatePinCode()) {
            String authority = "com.cloudboxshare.docprovider";
            Context context = getContext();
            Intent it = PasscodeActivity.buildEnterPasscodeIntentForResult(context);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);

            final Bundle extras = new Bundle();
            String error = context.getString(R.string.documentProviderPinCodeError);
            extras.putString(DocumentsContract.EXTRA_ERROR, error);
            extras.putBoolean(DocumentsContract.EXTRA_LOADING, true);
            result.setExtras(extras);
            final Uri uri = DocumentsContract.buildChildDocumentsUri(authority, parentDocumentId);
            result.setNotificationUri(getContext().getContentResolver(), uri);
        } else { //No need for pin code ,get the real data
            // Reached once the passcode is resolved or absent; the second stage runs only the
            // first time.
            if (!mIsPinCodeResolved)
                afterpinCodeResolvedInit(getContext());
            // E.g. "root/Docs" gives "Docs", and the root listing "root/" gives "".
            String serverPath = docIdToPath(parentDocumentId);

            FolderInfo folderInfo = mDocBackend.getFolderInfo(getContext(), serverPath);
            // A missing listing yields an empty cursor and leaves the cache untouched.
            if (folderInfo == null) {
                return result;
            }
            // Items of every listing are kept, so a folder is still known after its own listing.
            if (mItemsCache == null) {
                mItemsCache = new HashMap<>();
            }
            for (ItemInfo itemInfo : folderInfo.items) {
                String mimeType = getMimeType(itemInfo);
                String row_DocId;
                // Items of the offline folder use their href as id. Other items use "root/" + path
                // + name: "Docs" with "a.txt" gives "root/Docs/a.txt", and the empty path gives
                // "root/a.txt".
                if (folderInfo.name != null && folderInfo.name.contains(mDocBackend.availableOfflineName))
                    row_DocId = itemInfo.href;
                else
                    row_DocId = "root/" + serverPath + ((serverPath.length() == 0) ? "" : "/") + itemInfo.name;
                MatrixCursor.RowBuilder row = result.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, row_DocId);
                row.add(Document.COLUMN_DISPLAY_NAME, itemInfo.name);
                row.add(Document.COLUMN_SIZE, itemInfo.size);
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
                // A missing modification date leaves the column null.
                row.add(Document.COLUMN_LAST_MODIFIED, (itemInfo.lastModified != null) ? itemInfo.lastModified.getTime() : null);
                row.add(Document.COLUMN_FLAGS, getItemFlag(itemInfo));
                row.add(Document.COLUMN_ICON, getItemIconAtIndex(itemInfo, getContext()));

                // Stored under the same id the row reports, so a later queryDocument with that id
                // finds the item.
                mItemsCache.put(row_DocId, itemInfo);
            }
        }
        return result;
    }

    /**
     * The last path segment, e.g. "root/Docs/a.txt" gives "a.txt".
     */
    private String docIdToDisplayName(String docId) {
        File f = new File(docId);
        return f.getName();
    }

    /**
     * Takes the text after the last dot, so "a.tar.gz" is typed by "gz". An id with no dot passes
     * the whole id as the extension.
     */
    private String docIdMimeType(String docId) {
        String[] str = docId.split("\\.");
        return (str.length == 0) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(str[str.length - 1]);
    }


    /**
     * Read-only items get 0. A writable file gets write, rename and delete. A writable folder also
     * gets create.
     */
    private int getItemFlag(ItemInfo itemInfo) {
        int flags = 0;
        if (itemInfo == null) {
            return flags;
        }
        if (itemInfo.isFolder) {
            flags |= (itemInfo.permission == ItemInfo.Permission.ReadOnly ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        flags |= (itemInfo.permission == ItemInfo.Permission.ReadOnly ? 0
                : Document.FLAG_SUPPORTS_WRITE
                | Document.FLAG_SUPPORTS_RENAME
                | Document.FLAG_SUPPORTS_DELETE);
        return flags;
    }

    /**
     * Folders get the directory type. Files are typed by their extension, or get null when they
     * have none.
     */
    private String getMimeType(ItemInfo itemInfo) {
        String mimeType = null;
        if (itemInfo == null) {
            return mimeType;
        }
        if (itemInfo.isFolder) {
            mimeType = Document.MIME_TYPE_DIR;
        } else {
            if (itemInfo.extension != null) {

                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(itemInfo.extension);
            }
        }
        return mimeType;
    }

    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode,
                                             CancellationSignal signal) throws FileNotFoundException {

        // Throws, after opening the passcode screen, if the passcode is still pending.
        requirePinCodeResolved();
        // Modes such as "w", "rw" and "wt" select a write descriptor, and "r" a read one.
        boolean isWrite = (mode.indexOf('w') != -1);
        DownloadFile.Request downloadFileReq = new DownloadFile.Request();
        downloadFileReq.downloadReport = null;
        mDocBackend.initSpecialFoldersNames(getContext());
        // Mapped by fixDocPath, then stripped of its "root/" prefix, e.g. "root/Docs/a.txt"
        // becomes "Docs/a.txt".
        docId = docIdToRemoteSrcPath(mDocBackend.fixDocPath(docId));

        downloadFileReq.remoteSrcPath = StringUtils.decodeString(docId);

        DownloadFileEpic downloadFileEpic = new DownloadFileEpic();
        ParcelFileDescriptor parcelFileDescriptor = null;
        AndroidConnectivity connectivity = (AndroidConnectivity) mMapper.getValueForKey(Connectivity.class);

        // Offline, the download is skipped and the descriptor is built from whatever storage holds
        // for the path.
        if (connectivity.haveInternetConnectivity()) {// todo :need to check that mMapper already initialized
            try {
                // The download finds the item in the browser's folder, so an item it lacks (just
                // created, or in another folder) has its folder listed from the server first.
                ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
                String path = downloadFileReq.remoteSrcPath;
                if (itemsBrowser.getItemByHref(path) == null) {
                    OpenFolder.Request listing = new OpenFolder.Request();
                    // The parent is everything before the last slash: "Docs/a.txt" gives "Docs",
                    // and "a.txt" gives "" because lastIndexOf returns -1, clamped to 0.
                    listing.pathToOpen = path.substring(0, Math.max(0, path.lastIndexOf('/')));
                    listing.mode = OpenFolder.Mode.REFRESH;
                    itemsBrowser.changeFolder(new OpenFolderEpic().startRequest(listing, mMapper).folderInfo);
                }
                downloadFileEpic.startRequest(downloadFileReq, mMapper);
            } catch (EpicException e) {
                Logger.log(Logger.ERROR, TAG, "openDocument failed " + e.toString());
                return parcelFileDescriptor;
            }

        }

        ParcelFileUtilsIfc parcelFileUtilsIfc = new ParcelFileUtilsStream();
        // docId is still undecoded here, so it is decoded the same way as remoteSrcPath.
        parcelFileDescriptor = (isWrite ? parcelFileUtilsIfc.getWriteParcelFileDescriptor(StringUtils.decodeString(docId), mMapper)
                : parcelFileUtilsIfc.getReadParcelFileDescriptor(StringUtils.decodeString(docId), mMapper));

        return parcelFileDescriptor;

    }

    @Override
    public String createDocument(String docId, String mimeType,
                                 String displayName) throws FileNotFoundException {
        // A pending passcode makes this throw before anything is created.
        requirePinCodeResolved();
        mDocBackend.initSpecialFoldersNames(getContext());
        String parentPath = docIdToRemoteSrcPath(mDocBackend.fixDocPath(docId));
        // E.g. id "root/Docs" and name "n.txt" give parent "Docs" and file path "Docs/n.txt".
        String dstPath = parentPath + "/" + displayName;
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            mDocBackend.createNewFolder(parentPath, displayName);
        } else {
            mDocBackend.createNewFile(dstPath);
        }
        // For the same example this returns "root:root/Docs/n.txt", built from the id as received.
        return DUMMY_ROOT + ":" + docId + "/" + displayName;
    }

    /**
     * The shared gate for operations that touch content. It runs init if needed, throws
     * FileNotFoundException with the localized passcode error after starting the passcode screen,
     * and otherwise runs the second stage once.
     */
    private void requirePinCodeResolved() throws FileNotFoundException {
        if (!mIsFullyInitialized)
            init();
        PinCodeUtils pinCodeUtils = (PinCodeUtils) mMapper.getValueForKey(PinCodeUtils.class);
        if (pinCodeUtils.shouldValidatePinCode()) {
            Context context = getContext();
            Intent it = PasscodeActivity.buildEnterPasscodeIntentForResult(context);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            throw new FileNotFoundException(context.getString(R.string.documentProviderPinCodeError));
        }
        if (!mIsPinCodeResolved)
            afterpinCodeResolvedInit(getContext());
    }

    private int getItemIconAtIndex(ItemInfo itemInfo, Context context) {
        int iconResourceId;
        if (null == itemInfo) {
            iconResourceId = R.drawable.no_extention;
        } else if (itemInfo.isFolder) {
            // The backend picks the icon for folders.
            iconResourceId = mDocBackend.getFolderIcon(itemInfo);
        } else {
            if (null == itemInfo.extension) {
                iconResourceId = R.drawable.no_extention;
            } else {
                Resources res = context.getResources();
                // Looks for a drawable named after the extension, e.g. "pdf". getIdentifier
                // returns 0 when none exists, and the generic icon is used instead.
                iconResourceId = res.getIdentifier(itemInfo.extension, "drawable", context.getPackageName());
                if (iconResourceId == 0) {
                    iconResourceId = R.drawable.no_extention;
                }
            }
        }
        return iconResourceId;

    }


    @Override
    public boolean onCreate() {
        Log.w(TAG, "onCreate: ");
        // Heavy set-up is left to the first query; this only resets both flags and reports
        // success.
        mIsFullyInitialized = false;
        mIsPinCodeResolved = false;
        return true;
    }

    /**
     * Initialize the backend and the mapper
     */
    public void init() {
        Context context = getContext();
        mDocBackend = new DocBackend();
        //mapper is not fully initialized
        mAppInitializer = new MainAppInitializer();
        // Builds a fresh core mapper as authorized, independent of the application's mapper.
        mMapper = mAppInitializer.coreInit(context, true);
        // Null when the application object cannot be reached; it is passed as it is to
        // replaceCore.
        Mapper mapperFromApplication = getMapper(context);
        AndroidMapperReplacer mapperReplacer = new AndroidMapperReplacer(context);
        mapperReplacer.replaceCore(mapperFromApplication, mMapper);
        PinCodeUtils pinCodeUtils = (PinCodeUtils) mMapper.getValueForKey(PinCodeUtils.class);
        // Without a pending passcode, the second stage can run at once.
        if (!pinCodeUtils.shouldValidatePinCode()) { //if pinCode is not set we can start the second init..
            afterpinCodeResolvedInit(context);
        }
        // The session needs the server factory of the pin-code stage; while the passcode is
        // pending, the epics make one once it has been entered.
        mDocBackend.init(mMapper);
        // The session is set up only when the second stage has already run.
        if (mIsPinCodeResolved)
            mDocBackend.initTheMapperSession(mMapper);
        mIsFullyInitialized = true;
    }

    /**
     * Init the mapper after pin code resolved
     *
     * @param context
     */
    public void afterpinCodeResolvedInit(Context context) {
        // Relies on mAppInitializer and mMapper from init; every caller shown here runs init
        // first.
        mAppInitializer.afterAuthorizedInit(context, mMapper);
        mIsPinCodeResolved = true;
    }

    public static void notifyRefreshDocumentProvider(Context context) {
        Log.v(TAG, "notifyRefreshDocumentProvider: ");
        String authority = "com.cloudboxshare.docprovider";
        // Notifies the provider's base authority URI.
        Uri rootsUri = Uri.parse("content://" + authority);
        context.getContentResolver().notifyChange(rootsUri, null);
    }

    private Mapper getMapper(Context context) {
        MelterioApplication androidMelterioApp = null;

        // The application is either a MelterioApplication itself or a wrapper that holds one in a
        // public field named "realApplication". getField finds only public fields.
        if (context.getApplicationContext() instanceof MelterioApplication) {
            androidMelterioApp = (MelterioApplication) context.getApplicationContext();
        } else {
            // wrapping application exposes the real application in a field
            try {
                Field fld = context.getApplicationContext().getClass().getField("realApplication");
                fld.setAccessible(true);
                androidMelterioApp = (MelterioApplication) fld.get(context.getApplicationContext());
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                ex.printStackTrace();
                // When the field is missing or unreadable, this returns null instead of a mapper.
                return null;
            }
        }

        return androidMelterioApp.getMapper();
    }

}
