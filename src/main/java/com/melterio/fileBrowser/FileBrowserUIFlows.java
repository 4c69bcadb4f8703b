/*
 * Drives a file browser screen by building OpenFolder requests for the root, deep links, child
 * folders, going back, paging and refresh, and sending each one through the EpicRunner. Every
 * folder load goes through fetchFolder. It marks the request as backup or personal and registers
 * this object as the folder-change listener. Its handlers apply the answer to the shared
 * ItemsBrowser and then report to the screen through UIActions, or send errors to passphrase,
 * password or generic handling. A separate part tracks the items the user has checked and works
 * out a bit mask of the bulk actions that may be offered. Dependencies are looked up from the
 * Mapper by class key.
 */
package com.melterio.fileBrowser;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melterio.UseCases.upload.UploadFromCamera;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.FolderInfoNotAvailable;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.core.LeftLuggage;
import com.melterio.epics.linkRedirection.LinkRedirection;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewFlows;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileBrowserUIFlows implements Session.FolderChangeListener {

    /**
     * Each action is a distinct power of two, so several can be combined and tested in one int
     * mask with | and &.
     */
    public static final int ACTION_OPEN_IN = 1;
    public static final int ACTION_MAKE_OFFLINE = 2;
    public static final int ACTION_COPY = 4;
    public static final int ACTION_MOVE = 8;
    public static final int ACTION_DELETE = 16;
    /**
     * ACTION_ALL is 2|4|8|16 = 30 and does not include ACTION_OPEN_IN (1), so masks built from it
     * never carry bit 1.
     */
    public static final int ACTION_ALL = ACTION_MAKE_OFFLINE | ACTION_COPY | ACTION_MOVE | ACTION_DELETE;
    private UIActions mUIActions;
    private final Mapper mMapper;
    private ItemsBrowser mItemsBrowser;
    /**
     * Only showItem sets this flag, when it asks for the next page, and both fetchFolder handlers
     * clear it, so at most one paging request is started from showItem at a time.
     */
    private boolean mIsWaitingToResponse;
    /**
     * Items in the order they were checked; the first entry is the reference for the deleted and
     * offline comparisons in updatePermittedActions and the selectedAre methods.
     */
    private ArrayList<ItemInfo> mMultipleSelected;
    /**
     * When set, goBack refuses to leave this folder.
     */
    private String mTopHref;
    private EpicRunner mEpicRunner;

    /**
     * The EpicRunner and ItemsBrowser are looked up only once, here, so the Mapper must already
     * hold them when this object is built.
     */
    public FileBrowserUIFlows(Mapper mapper, UIActions uiActions) {
        mMultipleSelected = new ArrayList<ItemInfo>();
        mMapper = mapper;
        mUIActions = uiActions;
        mIsWaitingToResponse = false;
        mEpicRunner = (EpicRunner) mMapper.getValueForKey(EpicRunner.class);
        mItemsBrowser  = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
    }

    /**
     * The handlers read the mUIActions field when they fire, so replies to requests sent earlier
     * are delivered to the new target.
     */
    public void setUIActions(UIActions uiActions) {
        mUIActions = uiActions;
    }

    public void setTopHref(String topHref) {
        mTopHref = topHref;
    }

    @Override
    public void onChangedFolderInfo(final FolderInfo changedFolderInfo) {
        // A background refresh calls this off the main thread. The shown folder is changed on the
        // main thread, as the search's listener does, so a list being laid out never changes
        // under it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The change is applied only if the browser still shows that folder; a change for
                // a folder the user has already left is dropped. A deleted folder is reported to
                // the screen as preview-only.
                if (changedFolderInfo.href.equals(mItemsBrowser.getHref())) {
                    mItemsBrowser.changeFolder(changedFolderInfo);
                    mUIActions.onChangeFolder(
                            mItemsBrowser.getNumberOfItems() == 0,
                            changedFolderInfo.isDeleted ||
                                    changedFolderInfo.permission == FolderInfo.Permission.PREVIEW_ONLY);
                }
            }
        });
    }

    /**
     * The error is passed to the screen on the calling thread, with no post to the main looper.
     */
    @Override
    public void onChangedFolderException(EpicException epicException) {
        mUIActions.handleException(
                epicException.getErrorCode(),
                epicException.getErrorData());
    }

    // Types
    public interface PassphraseResolvedAction {
        /**
         * Called by the passphrase dialog with the entered passphrase and the href of the folder
         * it unlocks.
         */
        void onPassphraseResolved(String passphrase, String href);
    }


    public interface UIActions {

        void openPreviewOnlyItem(String itemHref);

        void openInItem(String itemHref);

        void previewItem(String itemHref);

        void onOpenItem(String newFolderHref, String newTitle, boolean isEmptyFolder, Integer scrollPosition);

        void showFolderNotAvailable(String newFolderHref);

        void onGoBack(String folderTitle, boolean canGoBack);

        void onChangeFolder(boolean isEmptyFolder, boolean isPreviewOnly);

        void onEndWithError();

        void showUserPasswordDialog(OpenFolder.Request openRootFolderRequest);

        void showProgressBar();

        void handleException(EpicException.EpicErrorCode errorCode, String errorData);

        void alertPassphraseRequired(String href, ValidatePassphrase.ValidType isValid, PassphraseResolvedAction passphraseResolvedAction);

        void startGetFolderInfo();

        boolean handleBackPreviewOnly();

		void showDeletedToast();
    }

    /**
     * Opens the root folder, whose href is the empty string, in START mode.
     */
    public void startFileBrowser() {
        mUIActions.startGetFolderInfo();
        String rootFolderHref = "";
        OpenFolder.Request openFolderRequest = new OpenFolder.Request();
        openFolderRequest.pathToOpen = rootFolderHref;
        openFolderRequest.mode = OpenFolder.Mode.START;
        fetchFolder(openFolderRequest, false, false);
    }

    public void startFileBrowser(String folderHref) {
        mUIActions.startGetFolderInfo();
        String rootFolderHref = folderHref;
        OpenFolder.Request openFolderRequest = new OpenFolder.Request();
        boolean isRightServer = isRightServer(folderHref);


        if (folderHref.contains("https://")) {
            if (isRightServer) {
                openFolderRequest.mode = OpenFolder.Mode.REDIRECT;
                openFolderRequest.pathToOpen = cutUrl(rootFolderHref);
            }
            else {
                mUIActions.handleException(EpicException.EpicErrorCode.FILE_NOT_FOUND, null);
                return;
            }
        }
        else {
            openFolderRequest.mode = OpenFolder.Mode.START;
            openFolderRequest.pathToOpen = rootFolderHref;
        }

        // For a download link on the known server, the whole link is kept as filePath. After the
        // folder loads, the fetchFolder handler passes it to openSharedFile, which opens the file
        // itself.
        if (folderHref.contains("dl=") && isRightServer) {
            openFolderRequest.filePath = folderHref;
        }

        fetchFolder(openFolderRequest, false, false);
    }

    /**
     * Returns false when no server address is stored; otherwise any substring match counts,
     * wherever it appears in the href.
     */
    private boolean isRightServer(String folderHref) {
        UserParamsStorage userParams = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String server = userParams.getServerAddress();
        return server == null ? false : folderHref.contains(server);
    }

    /**
     * Resolves the link with the server part removed through LinkRedirection, then hands the
     * redirected URL to openItem(String) to choose between preview and open-in.
     */
    private void openSharedFile(String filePath) {
        LinkRedirection.Request request = new LinkRedirection.Request();
        request.origUrl = cutUrl(filePath);

        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                LinkRedirection.Response response = (LinkRedirection.Response) theResponse;
                openItem(response.redirectedUrl);
            }
        });
    }

    /**
     * The child href is the parent href, a "/" separator unless the parent is the root, and the
     * URL-encoded name. For example, parent "docs" and name "my file" give "docs/my%20file", and
     * at the root they give "my%20file".
     */
    public void openFolder(String folderName, int firstVisibleItemPosition) {
        ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        String parentFolder = itemsBrowser.getHref();
        String href = parentFolder +
                (parentFolder.isEmpty() ? "" : "/") +
                Uri.encode(folderName);

        openItem(firstVisibleItemPosition, href, OpenFolder.Mode.START);
    }

    /**
     * A null item from the browser is ignored by the private openItem, so nothing happens.
     */
    public void openItem(int itemIndex, int firstVisibleItemPosition) {
        ItemInfo item = mItemsBrowser.getItemAtIndex(itemIndex);
        openItem(item, firstVisibleItemPosition);
    }

    /**
     * Converts the URL to a file path first; the file type of that path decides between preview
     * and open-in.
     */
    public void openItem(String openedItemHref) {
        String href = StringUtils.parseUrlToFilePath(openedItemHref);
        PreviewFlows previewFlows = new PreviewFlows(mMapper);
        if (previewFlows.canPreviewFileType(href)) {
            mUIActions.previewItem(href);
        }
        else {
            mUIActions.openInItem(href);
        }
    }

    /**
     * For files, preview-only permission is checked before the file type, so such files never
     * reach previewItem. Folders whose scope is "Backup" are opened in REFRESH mode and all others
     * in START mode.
     */
    private void openItem(ItemInfo item, int firstVisibleItemPosition) {
        if (item != null) {
            if (!item.isFolder) {
                PreviewFlows previewFlows = new PreviewFlows(mMapper);
                if (item.permission == ItemInfo.Permission.PreviewOnly) {
                    mUIActions.openPreviewOnlyItem(item.href);
                }
                else if (previewFlows.canPreviewFileType(item.href)) {
                    mUIActions.previewItem(item.href);
                }
                else {
                    mUIActions.openInItem(item.href);
                }
            }
            else {
                OpenFolder.Mode mode = item.scope.equals("Backup") ?
                        OpenFolder.Mode.REFRESH : OpenFolder.Mode.START;
                openItem(firstVisibleItemPosition, item.href, mode);
            }
        }
    }

    /**
     *
     * @return temporary URI of the newly captured image.
     */
    public Uri getUploadFromCameraTmpUri() {
        FileSystemManager fileSystemManager = (FileSystemManager) mMapper.getValueForKey(FileSystemManager.class);
        FileSystem externalFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.EXTERNAL_FILE_SYSTEM_ID);
        // The name carries the local time to the second, in the pattern yyyyMMdd_HHmmss, and the
        // file is created under the Pictures directory of the external file system.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Photo_" + timeStamp + ".jpg";
        File image = null;
        try {
            image = externalFileSystem.create(
                    Environment.DIRECTORY_PICTURES + "/" + imageFileName);
            return Uri.fromFile(image);
        } catch (EpicException e) {
             return null;
        }
    }

    /**
     * The target path is the decoded destination folder, a "/", and the content name reported by
     * the retriever. The upload runs in the BackgroundUploadHandler from the URI string, and no
     * result comes back here.
     */
    public void uploadFromUri(Uri fromUri, String destinationFolder) {
        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = (UploadContentParamsRetriever.Factory) mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
        UploadContentParamsRetriever uploadContentParamsRetriever = uploadContentParamsRetrieverFactory.createNewInstance(fromUri.toString());
        BackgroundUploadHandler backgroundUploadHandler = (BackgroundUploadHandler) mMapper.getValueForKey(BackgroundUploadHandler.class);
        String targetPath = (StringUtils.decodeString(destinationFolder) + "/" + uploadContentParamsRetriever.getContentName());
        backgroundUploadHandler.startUploadFile(
                fromUri.toString(),
                targetPath);
    }

    public void uploadFromCamera(Uri fromUri, String destinationFolder) {
        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        UploadFromCamera.Request request = new UploadFromCamera.Request();
        request.externalFileSystemId = FileSystemManager.EXTERNAL_FILE_SYSTEM_ID;
        request.externalFilePath = fromUri.toString();
        request.destinationFolder = destinationFolder;
        // A null response handler is passed, so neither a result nor an error from this use case
        // reaches this class.
        useCaseRunner.handleRequest(request, mMapper, null);
    }

    private void openItem(int firstVisibleItemPosition, String href, OpenFolder.Mode mode) {
        // The position is stored in the browser before the request. For non-CONTINUE replies, the
        // fetchFolder handler reads the browser's scroll position back and passes it to
        // onOpenItem.
        mItemsBrowser.setScrollPosition(firstVisibleItemPosition);
        mUIActions.startGetFolderInfo();
        OpenFolder.Request openFolderRequest = new OpenFolder.Request();
        openFolderRequest.pathToOpen = href;
        openFolderRequest.mode = mode;
        fetchFolder(openFolderRequest, false, false);
    }

    public void showItem(int itemIndex) {
        int numberOfItems = mItemsBrowser.getNumberOfItems();
        // Paging starts when the shown index is within FETCH_MORE_ITEMS_THRESHOLD of the end. With
        // a threshold of 10 and 50 items loaded, index 41 gives 51 > 50 and fetches, while index
        // 40 gives 50 and does not.
        boolean isItemIndexExceedMoreItemsThreshold =
                itemIndex + Constants.FETCH_MORE_ITEMS_THRESHOLD > numberOfItems;
        if ((itemIndex < numberOfItems) &&
                isItemIndexExceedMoreItemsThreshold && mItemsBrowser.getHasMore() &&
                !mIsWaitingToResponse) {
            // The flag is set before the request is sent, so the repeated showItem calls that come
            // while scrolling add no second CONTINUE request.
            mIsWaitingToResponse = true;
            OpenFolder.Request openFolderRequest = new OpenFolder.Request();
            openFolderRequest.pathToOpen = mItemsBrowser.getHref();
            openFolderRequest.mode = OpenFolder.Mode.CONTINUE;
            fetchFolder(openFolderRequest, false, false);
        }
    }

    /**
     * Checks run in order: staying at mTopHref, then letting the screen close a preview-only view,
     * then the browser's own history. The return value says whether the back step was handled
     * here.
     */
    public boolean goBack() {

        boolean isGoBack;

        String currentHref = mItemsBrowser.getHref();

        if (mTopHref != null && currentHref.equals(mTopHref)) {
            isGoBack = false;
        }
        else if (mUIActions.handleBackPreviewOnly()) {
            isGoBack = true;
        }
        else  {
            isGoBack = mItemsBrowser.canGoBack();
            if (isGoBack) {
                mItemsBrowser.setScrollPosition(0);
                String returnHref;
                // When versions are displayed and the href has exactly the skip length in
                // segments, the browser leaves version display and returns to its base. For
                // example, "a/b/c" splits into 3 parts and returns to "", and "backups/x/y/z"
                // splits into 4 parts and returns to "backups".
                if (mItemsBrowser.isDisplayVersion() && mItemsBrowser.getHref().split("/").length == getSkipHrefLength(mItemsBrowser.getHref())) {
                    returnHref = getReturnHref(mItemsBrowser.getHref());
                    mItemsBrowser.setDiaplayVersion(false, null);
                }
                else {
                    String currentFolderHref = mItemsBrowser.getHref();
                    // Otherwise the last segment is cut off: "docs/sub" becomes "docs", and
                    // "docs", which has no slash, becomes the root "".
                    int endIndex = currentFolderHref.lastIndexOf("/");
                    returnHref = -1 != endIndex ? currentFolderHref.substring(0, endIndex) : "";

                }

                mUIActions.startGetFolderInfo();
                OpenFolder.Request openFolderRequest = new OpenFolder.Request();
                openFolderRequest.pathToOpen = returnHref;
                openFolderRequest.mode = OpenFolder.Mode.START;
                // Passing true makes the success handler call onGoBack after the folder loads.
                fetchFolder(openFolderRequest, true, false);
            }
        }

        return isGoBack;
    }

    /**
     * Base href for leaving version display: "backups" under the backups tree, the root otherwise.
     */
    private String getReturnHref(String currentFolderHref) {
        if (currentFolderHref.startsWith("backups")) {
            return "backups";
        }
        else
            return "";
    }
    /**
     * Number of "/"-separated parts at which a version view is left by goBack: 4 under backups, 3
     * elsewhere.
     */
    private int getSkipHrefLength(String currentFolderHref) {
        if (currentFolderHref.startsWith("backups")) {
            return 4;
        }
        else
            return 3;
    }

    public void refresh(boolean deleteDeletedItem) {
        LeftLuggage leftLuggage = (LeftLuggage) mMapper.getValueForKey(LeftLuggage.class);
        // An href kept in LeftLuggage under the activity's class name takes priority over the
        // browser's current href.
        String keepedFileBrowserHref = (String) leftLuggage.retrieve(FileBrowserActivity.class.getName());
        // A refresh reloads the folder from its beginning, so the scroll position is reset
        mItemsBrowser.setScrollPosition(0);
        OpenFolder.Request openFolderRequest = new OpenFolder.Request();
        openFolderRequest.pathToOpen = keepedFileBrowserHref == null ? mItemsBrowser.getHref() : keepedFileBrowserHref;
        openFolderRequest.mode = OpenFolder.Mode.REFRESH;
        openFolderRequest.getDeleted = mItemsBrowser.getShowDeleted();
        // deleteDeletedItem is passed on as forDeleted, so the deleted toast is shown only after a
        // successful reload.
        fetchFolder(openFolderRequest, false, deleteDeletedItem);
    }

    /**
     * The folder type comes from the path: "backups" and "backups/..." are BACKUP, and anything
     * else, including "backupsX", is PERSONAL. getDeleted is always overwritten from the browser.
     * The idling resource keyed "fileBrowser:" plus the path stays busy until either handler marks
     * it ready, which lets UI tests wait for the load.
     */
    public void fetchFolder(final OpenFolder.Request openRootFolderRequest, final boolean isGoBack, final boolean forDeleted) {
        if (openRootFolderRequest.pathToOpen.equals("backups") || openRootFolderRequest.pathToOpen.startsWith("backups/")) {
            openRootFolderRequest.folderType = OpenFolder.FolderType.BACKUP;
        } else {
            openRootFolderRequest.folderType = OpenFolder.FolderType.PERSONAL;
        }
        openRootFolderRequest.getDeleted = mItemsBrowser.getShowDeleted();
        openRootFolderRequest.folderChangeListener = this;
        final IdlingResourceTestsSync espressoIdlingResource = (IdlingResourceTestsSync) mMapper.getValueForKey(IdlingResourceTestsSync.class);
        espressoIdlingResource.waitingFor("fileBrowser:" + openRootFolderRequest.pathToOpen);
        mEpicRunner.handleRequest(openRootFolderRequest, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                espressoIdlingResource.resourceIsReady("fileBrowser:" + openRootFolderRequest.pathToOpen);
                // Any reply, even one with no folder, clears the browser's error flag and the
                // paging flag.
                mItemsBrowser.setIsErrorOccur(false);
                mIsWaitingToResponse = false;
                OpenFolder.Response response = (OpenFolder.Response) theResponse;
                // A null folder leaves the browser unchanged and ends with an error on the screen.
                if (null == response.folderInfo) {
                    mUIActions.onEndWithError();
                } else if (response.folderInfo instanceof FolderInfoNotAvailable) {
                    // The browser is still switched to the unavailable folder, so its href matches
                    // the folder being reported.
                    mItemsBrowser.changeFolder(response.folderInfo);
                    mUIActions.showFolderNotAvailable(response.folderInfo.href);
                } else {
                    if (isGoBack) {
                        // onGoBack runs before changeFolder, so it receives the name and canGoBack
                        // of the folder the browser still holds.
                        mUIActions.onGoBack(mItemsBrowser.getName(), mItemsBrowser.canGoBack());
                    }
                    if (OpenFolder.Mode.CONTINUE == openRootFolderRequest.mode) {
                        // CONTINUE replies are appended as the next page, and every other mode
                        // replaces the folder contents.
                        mItemsBrowser.addItems(response.folderInfo);
                    } else {
                        mItemsBrowser.changeFolder(response.folderInfo);
                    }

                    if (openRootFolderRequest.filePath != null) {
                        openSharedFile(openRootFolderRequest.filePath);
                    }


                    // A null position for paged replies tells the screen not to scroll, while
                    // other modes restore the stored position.
                    Integer scrollPosition = OpenFolder.Mode.CONTINUE == openRootFolderRequest.mode ?
                            null : mItemsBrowser.getScrollPosition();

                    mUIActions.onOpenItem(openRootFolderRequest.pathToOpen, response.folderInfo.name, response.folderInfo.items.size() == 0, scrollPosition);
                    if (forDeleted) {
                        mUIActions.showDeletedToast();
                    }
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                espressoIdlingResource.resourceIsReady("fileBrowser:" + openRootFolderRequest.pathToOpen);
                // Errors set the browser's error flag and clear the paging flag, so showItem can
                // try paging again later.
                mItemsBrowser.setIsErrorOccur(true);
                mIsWaitingToResponse = false;
                if (errorCode.equals(EpicException.EpicErrorCode.PASSPHRASE_REQUIRED)) {
                    // The first prompt is shown with VALID. Its callback shows progress and checks
                    // the entered passphrase through validatePassphrase.
                    mUIActions.alertPassphraseRequired(openRootFolderRequest.pathToOpen, ValidatePassphrase.ValidType.VALID,
                            new PassphraseResolvedAction() {
                        @Override
                        public void onPassphraseResolved(String passphrase, String href) {
                            mUIActions.showProgressBar();
                            validatePassphrase(passphrase, href);
                        }
                    });
                }
                else if (errorCode.equals(EpicException.EpicErrorCode.USER_PASSWORD_REQUIRED)) {
                    // The password dialog receives the original request object, including its mode
                    // and path.
                    mUIActions.showUserPasswordDialog(openRootFolderRequest);
                }
                else {
                    mUIActions.handleException(errorCode, errorData);
                }
            }
        });
    }

    /**
     * The folder's uid is taken from the browser by href. A VALID answer reopens the folder in
     * START mode with the passphrase attached. Any other answer shows the prompt again with that
     * validity and the same callback, so the loop goes on until a passphrase is accepted or the
     * dialog stops calling back.
     */
    private void validatePassphrase(final String passphrase, final String href) {
        ValidatePassphrase.Request request = new ValidatePassphrase.Request();
        request.uid = mItemsBrowser.getUidByHref(href);
        request.passphrase = passphrase;
        mEpicRunner.handleRequest(request, mMapper,
                new EpicRunner.ResponseHandler() {
                    @Override
                    public void handleResponse(Object theResponse) {
                        ValidatePassphrase.Response response = (ValidatePassphrase.Response) theResponse;
                        ValidatePassphrase.ValidType validType = response.isValid;

                        if (validType == ValidatePassphrase.ValidType.VALID) {
                            OpenFolder.Request openFolderRequest = new OpenFolder.Request();
                            openFolderRequest.pathToOpen = href;
                            openFolderRequest.mode = OpenFolder.Mode.START;
                            openFolderRequest.passphrase = passphrase;

                            fetchFolder(openFolderRequest, false, false);
                        }
                        else {
                            mUIActions.alertPassphraseRequired(href, validType,
                            new PassphraseResolvedAction() {
                                    @Override
                                    public void onPassphraseResolved(String passphrase, String href) {
                                        mUIActions.showProgressBar();
                                        validatePassphrase(passphrase, href);
                                    }
                                });
                        }
                    }
                });
    }

    private String cutUrl(String url) {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String serverAddress = userParamsStorage.getServerAddress();

        // Every occurrence of the stored server address is removed, leaving the server-relative
        // part of the link.
        return url.replace(serverAddress,"");
    }

    // Multiple selection management


    public int manageMultipleSelection(int mSelectedItemsPosition, boolean isChecked) {
        // The mask starts from ACTION_ALL and is only narrowed by the selected items. Unchecking
        // removes the first list entry equal to the item at that position.
        int permittedActionsMask = ACTION_ALL;
        ItemInfo item = mItemsBrowser.getItemAtIndex(mSelectedItemsPosition);
        if (isChecked)
            mMultipleSelected.add(item);
        else
            mMultipleSelected.remove(item);
        return updatePermittedActions(permittedActionsMask);
    }

    /**
     * An empty selection allows nothing (0). Otherwise each item can only clear bits. A mix of
     * deleted and live items drops ACTION_DELETE, and a mix of offline and online items drops
     * ACTION_MAKE_OFFLINE. For example, one small ReadWrite file with move and delete allowed, not
     * offline, keeps all 30.
     */
    private int updatePermittedActions(int permittedActionsMask) {
        int permittedActionsMaskToRet;
        if (mMultipleSelected.size() == 0) {
            permittedActionsMaskToRet = 0;
        } else {

            permittedActionsMaskToRet = permittedActionsMask;
            // The offline store is looked up by the OfflineStorage key and cast to the
            // SharedPreferences implementation in order to call hasHref.
            SharedPreferencesOfflineAccessStorage mOfflineAccessStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(OfflineStorage.class);
            boolean lastIsDeleted = mMultipleSelected.get(0).isDeleted;
            boolean lastIsOffline = mOfflineAccessStorage.hasHref(mMultipleSelected.get(0).href);
            for (ItemInfo item : mMultipleSelected) {
                permittedActionsMaskToRet = getPermittedMultipleActions(item, permittedActionsMaskToRet);
                if (item.isDeleted != lastIsDeleted) {
                    permittedActionsMaskToRet = permittedActionsMaskToRet & ~ACTION_DELETE;
                }
                if (mOfflineAccessStorage.hasHref(item.href) != lastIsOffline) {
                    permittedActionsMaskToRet = permittedActionsMaskToRet & ~ACTION_MAKE_OFFLINE;
                }
            }
        }

        return permittedActionsMaskToRet;
    }

    public ArrayList<ItemInfo> getSelectedItems() {
        // Returns the live list itself, so changes made by the caller change the selection.
        return mMultipleSelected;
    }

    public int getSelectedCount() {
        return mMultipleSelected.size();
    }

    public void resetMultipleSelection() {
        mMultipleSelected.clear();
    }

    /**
     * Reports the first selected item's deleted state, or false when nothing is selected.
     */
    public boolean selectedAreDeleted() {
        boolean isDeleted = false;
        if (mMultipleSelected.size() != 0) {
            isDeleted = mMultipleSelected.get(0).isDeleted;
        }
        return isDeleted;
    }

    public boolean selectedAreOffline()
    {
        boolean isOffline = false;
        if (mMultipleSelected.size() != 0) {
            SharedPreferencesOfflineAccessStorage mOfflineAccessStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(OfflineStorage.class);
            // Reports whether the first selected item's href is held for offline access, or false
            // when nothing is selected.
            isOffline = mOfflineAccessStorage.hasHref(mMultipleSelected.get(0).href);
        }
        return isOffline;
    }

    /**
     * Only clears bits. Move needs ReadWrite permission and the move action. Delete needs
     * ReadWrite permission and the delete action, except that items already deleted keep
     * ACTION_DELETE. For example, a deleted read-only file keeps only ACTION_DELETE from 30.
     */
    private int getPermittedMultipleActions(ItemInfo item, int permittedMask)
    {
        int permittedActionsMask = permittedMask;
        if (!item.permission.equals(ItemInfo.Permission.ReadWrite) || !item.actionsAllowed.move)
        {
            permittedActionsMask = permittedActionsMask & ~ACTION_MOVE;
        }

        if ((!item.permission.equals(ItemInfo.Permission.ReadWrite) || !item.actionsAllowed.delete) && !item.isDeleted)
            permittedActionsMask = permittedActionsMask & ~ACTION_DELETE;

        // Deleted items, folders, files of unknown size and files above 20 MB (20,971,520 bytes)
        // cannot be made offline.
        if (item.isDeleted || item.isFolder || item.size == null ||
                (item.size) > 20 * 1024 * 1024) {//check if item is greater than 20MB (currently block offline actions)
            permittedActionsMask = permittedActionsMask & ~ACTION_MAKE_OFFLINE;
        }

        return permittedActionsMask;
    }
}
