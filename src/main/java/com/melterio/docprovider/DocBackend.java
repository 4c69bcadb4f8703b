package com.melterio.docprovider;

import android.content.Context;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.epics.Epic;
import com.melterio.epics.createNewFile.CreateNewFile;
import com.melterio.epics.createNewFile.CreateNewFileEpic;
import com.melterio.epics.createNewFolder.CreateNewFolder;
import com.melterio.epics.createNewFolder.CreateNewFolderEpic;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridges document-provider paths to the server. Paths under DOC_ROOT_FOLDER_NAME are mapped to
 * cloud drive, shared-with-me or offline folders by their display names.
 */
public class DocBackend {
    /**
     * document root folder contains:
     * - availableOffline
     * - cloudDrive
     * - sharedWithMe
     */
    public final static String DOC_ROOT_FOLDER_NAME = "*docroot*";
    private Mapper mMapper;
    private String cloudFolderName;
    private String sharedWithMeName;
    public String availableOfflineName;
    /**
     * Set only after a successful login, so later initTheMapperSession calls return true without
     * logging in again.
     */
    private Boolean mSessionWasInit = false;

    /**
     * Creates a new file on the server
     * @param dstPath the requested new file path
     * @throws FileNotFoundException if the file could not be created
     */
    public void createNewFile(String dstPath) throws FileNotFoundException {
        CreateNewFile.Request createFileRequest = new CreateNewFile.Request();
        createFileRequest.dstPath = dstPath;
        Epic<CreateNewFile.Request, CreateNewFile.Response> createFileEpic = new CreateNewFileEpic();
        try {
            createFileEpic.startRequest(createFileRequest, mMapper);
        } catch (EpicException e) {
            Logger.log(Logger.ERROR, "MelterioDocProvider", "Failed to new create file: "+e.toString());
            // Any epic failure is reported as FileNotFoundException, the only checked type this
            // method declares.
            throw new FileNotFoundException("Failed to create document with name" +dstPath);
        }
    }


    /**
     * Creates a new folder on the server
     * @param dstPath the folder to create it in
     * @param folderName the requested folder name
     * @throws FileNotFoundException if the folder could not be created
     */
    public void createNewFolder(String dstPath, String folderName) throws FileNotFoundException {
        CreateNewFolder.Request createFolderRequest = new CreateNewFolder.Request();
        // The folder is named by its href, encoded as the browser's are.
        createFolderRequest.dstPath = StringUtils.getEncodedHref(StringUtils.decodeString(dstPath));
        createFolderRequest.folderName = folderName;
        Epic<CreateNewFolder.Request, CreateNewFolder.Response> createFolderEpic = new CreateNewFolderEpic();
        try {
            createFolderEpic.startRequest(createFolderRequest, mMapper);
        } catch (EpicException e) {
            Logger.log(Logger.ERROR, "MelterioDocProvider", "Failed to create new folder: " + e.toString());
            throw new FileNotFoundException("Failed to create folder with name " + folderName);
        }
    }

    /**
     * Opens the path as given, with no docroot mapping. Returns null if the epic fails.
     */
    public FolderInfo getFolderInfo(String path) {
        FolderInfo ret = null;

        OpenFolder.Response response;


        try {
            Epic<OpenFolder.Request, OpenFolder.Response> openFolderEpic;
            OpenFolder.Request openFolder = new OpenFolder.Request();
            openFolder.pathToOpen = path;
            openFolder.mode = OpenFolder.Mode.ALL;
            openFolderEpic = new OpenFolderEpic();
            response = openFolderEpic.startRequest(openFolder, mMapper);
            ItemsBrowser itemsBrowser = (ItemsBrowser)mMapper.getValueForKey(ItemsBrowser.class);
            // The browser is moved to the opened folder as a side effect, so later browser
            // operations act on this folder.
            itemsBrowser.changeFolder(response.folderInfo);
            ret = response.folderInfo;
        } catch (EpicException  e) {
            Logger.log(Logger.ERROR, "MelterioDocProvider", "openFolderEpic failed " + e.toString());
            return null;
        }
        return ret;
    }

    /**
     *
     * @param context to access resources
     * @param path the requested path
     *
     * @return the Folder info on the specified path
     */
    @SuppressWarnings("unchecked")
    public FolderInfo getFolderInfo(Context context, String path) {
        FolderInfo ret = null;

        OpenFolder.Response response;

        // Names are loaded lazily because resource strings need a Context, which init does not
        // receive.
        if (cloudFolderName == null || sharedWithMeName == null || availableOfflineName == null) {
            initSpecialFoldersNames(context);
        }

        // Order matters: the cloud drive check runs first, and contains() also matches the name
        // anywhere in the path.
        if (path.contains(cloudFolderName)) {
            path = path.replace("*docroot*/"+cloudFolderName+"/", "");
            path = path.replace("*docroot*/"+cloudFolderName, "");
        }
        else if (sharedWithMeName.length() > 0 && path.contains(sharedWithMeName)) {
            path = getSharedWithMeFolderPath(path);
        }
        else if (path.contains(availableOfflineName)) {
            // Offline content is built from local storage and never opened on the server.
            return getOfflineFolder();
        }
        else if (path.contains(DOC_ROOT_FOLDER_NAME)) {
            // Reached only when no special folder name matched, so the root lists its virtual
            // children.
            return getDocRootFolderInfo();
        }

        try {
            Epic<OpenFolder.Request, OpenFolder.Response> openFolderEpic;
            OpenFolder.Request openFolder = new OpenFolder.Request();
            openFolder.pathToOpen = path;
            openFolder.mode = OpenFolder.Mode.ALL;
            openFolderEpic = new OpenFolderEpic();
            response = openFolderEpic.startRequest(openFolder, mMapper);
            ItemsBrowser itemsBrowser = (ItemsBrowser)mMapper.getValueForKey(ItemsBrowser.class);
            itemsBrowser.changeFolder(response.folderInfo);
            ret = response.folderInfo;
        } catch (EpicException  e) {
            Logger.log(Logger.ERROR, "MelterioDocProvider", "openFolderEpic failed " + e.toString());
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    private String getSharedWithMeFolderPath(String path) {
        String sharedWithMeFolderHref;
        String retval;
        UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        sharedWithMeFolderHref = userParamsStorage.getSharedWithMeFolderHref();
        retval = path.replace(DOC_ROOT_FOLDER_NAME+"/"+sharedWithMeName, sharedWithMeFolderHref);
        return retval;
    }

    void initSpecialFoldersNames(Context context) {
        cloudFolderName = context.getString(R.string.root_folder_name); //the name of the cloud drive
        UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        // The display name is the decoded href. The href is kept encoded for path rewriting.
        sharedWithMeName = StringUtils.decodeString(userParamsStorage.getSharedWithMeFolderHref());
        availableOfflineName = context.getString(R.string.fileBrowserNavigationAvailableOffline);
    }

    /**
     *
     * @return the offline folder constant info
     */
    @SuppressWarnings("unchecked")
    private FolderInfo getOfflineFolder() {
        SharedPreferencesOfflineAccessStorage offlineStorage;
        List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> offlineItems;
        offlineStorage = (SharedPreferencesOfflineAccessStorage)mMapper.getValueForKey(OfflineStorage.class);
        // Refreshes the item statuses before they are filtered below.
        offlineItems =  offlineStorage.getAndRefreshAllItems();

        FolderInfo offlineAccessFolder = new FolderInfo();

        offlineAccessFolder.items = getItemInfoFromOfflineItemInfo(offlineItems);
        // An empty href marks this virtual folder as having no server location.
        offlineAccessFolder.href = "";
        offlineAccessFolder.name = availableOfflineName;

        return offlineAccessFolder;
    }

    /**
     *
     * @param list per itemInfo in that list a ItemInfo object will be added to the result list of this method
     * @return a list of itemInfo which each member has been updated on local machine or failed to be updated
     */
    private List<ItemInfo> getItemInfoFromOfflineItemInfo(List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> list) {
        ArrayList<ItemInfo> ret = new ArrayList<ItemInfo>();

        for (SharedPreferencesOfflineAccessStorage.OfflineItemInfo item: list) {
            // Items in any other status are left out of the listing.
            if (item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED ||
                item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_UPDATE) {
                ret.add(item.itemInfo);
            }
        }

        return ret;
    }

    /**
     *
     * @return the document root folder info
     */
    private FolderInfo getDocRootFolderInfo() {
        FolderInfo ret = new FolderInfo();

        ItemInfo cloudFolder = new ItemInfo();
        // An empty href stands for the server root. getFolderInfo maps the cloud drive path to ""
        // as well.
        cloudFolder.href = "";
        cloudFolder.name = cloudFolderName;
        cloudFolder.isFolder = true;

        ItemInfo sharedWithMe = new ItemInfo();
        // This href is also the key getFolderIcon uses to pick the shared-with-me icon.
        sharedWithMe.href = cloudFolderName+"/"+sharedWithMeName;
        sharedWithMe.name = sharedWithMeName;
        sharedWithMe.isFolder = true;

        ItemInfo availableOffline = new ItemInfo();
        availableOffline.href = "?availableOffline";
        availableOffline.name = availableOfflineName;
        availableOffline.isFolder = true;

        ret.items.add(cloudFolder);
        ret.items.add(availableOffline);
        if (sharedWithMeName.length() != 0) {
            // only listed when a shared-with-me folder name is known
            ret.items.add(sharedWithMe);
        }

        return ret;
    }

    /**
     *
     * @param itemInfo - the requested folder
     * @return the icon resource id for specified folder
     */
    public int getFolderIcon(ItemInfo itemInfo) {
        // Checks run in order, and the first name or href that matches wins. Any other folder gets
        // the generic icon.
        int res = R.drawable.folder;

        if (itemInfo.name.equals(availableOfflineName)) {
            res = R.drawable.available_offline;
        }
        else if (itemInfo.name.equals(cloudFolderName)) {
            res = R.drawable.cloud_drive;
        }
        else if(itemInfo.href.equals(cloudFolderName+"/"+sharedWithMeName)) {
            res = R.drawable.shared_with_me;
        }

        return res;
    }

    /**
     *
     * @param serverAddress the server address
     * @return true on success, false on failure
     */
    private boolean createServerAndAddToMapper(String serverAddress) {
        boolean retval = true;

        // Reuses a server already in the mapper and calls the factory only when there is none.
        Server server = (Server)mMapper.getValueForKey(Server.class);
        if (server == null) {
            Server.Factory serverFactory;
            serverFactory = (Server.Factory)mMapper.getValueForKey(Server.Factory.class);
            server = serverFactory.createServer(serverAddress);
        }

        if (server == null) {
            retval = false;
        }
        else {
            mMapper.addValueForKey(Server.class, server);
        }
        return retval;
    }

    /**
     * logs in with the stored user parameters and adds the session to the mapper
     * @param theMapper the mapper instance
     * @return true if the session is initialized, false otherwise
     */
    @SuppressWarnings("unchecked")
    public boolean initTheMapperSession(Mapper theMapper) {
        boolean result = true;
        // The mapper is stored only on the first successful path, so later calls with a different
        // mapper are ignored once signed in.
        if (!mSessionWasInit) {
            mMapper = theMapper;
            Session session;
            UserParamsStorage storage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            String serverAddress, sharedSecret, devId;
            serverAddress =storage.getServerAddress();
            sharedSecret = storage.getSharedSecret();
            devId = storage.getDeviceId();
            // A null or empty shared secret returns false. The device id is not checked.
            if (serverAddress == null || sharedSecret == null || sharedSecret.length() == 0) {
                result = false;
            }
            else {

                if (createServerAndAddToMapper(serverAddress) == false) {
                    result = false;
                }
                else {
                    Server server = (Server)mMapper.getValueForKey(Server.class);
                    try {
                        session = server.login(sharedSecret, devId);
                    } catch (EpicException e) {
                        // A login failure returns false without setting mSessionWasInit, so the
                        // next call tries again.
                        return false;
                    }
                    if (session == null) {
                        result = false;
                    }
                    else {
                        mMapper.addValueForKey(Session.class, session);
                        mSessionWasInit = true;
                    }
                }
            }

        }
        return result;
    }

    /**
     *
     * @param serverAddress the address that will be ripped
     * @return the server address without its scheme prefix
     */
    private String ripServerName(String serverAddress) {
        String[] splitedAddress = serverAddress.split("://");
        if (splitedAddress.length != 1) {
            serverAddress = splitedAddress[1];
        }
        return serverAddress;
    }

    /**
     * this function checks whether given key is valid ?
     * @param key the value to check
     * @return true if the value is non-null and non-empty
     */
    private Boolean validValue(String key) {
        return (key != null && key.length() > 0);
    }

    /**
     * Returns the server address without its scheme, or null while the pin code still needs
     * validating or no address is stored.
     */
    @SuppressWarnings("unchecked")
    public String getRootsInfo() {

        String rootsInfo = null;
        String serverAddress;

        PinCodeUtils pinCodeUtils = (PinCodeUtils)mMapper.getValueForKey(PinCodeUtils.class);
        if (pinCodeUtils.shouldValidatePinCode() == false) {
            UserParamsStorage storage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            serverAddress = storage.getServerAddress();
            if (serverAddress != null) {
                serverAddress = ripServerName(serverAddress);
                rootsInfo = serverAddress;
            }
        }

        return rootsInfo;
    }

    /**
     * init the instance
     * @param mapper a EPICS SDK mapper instance
     */
    public void init(Mapper mapper) {
        mMapper = mapper;
    }


    /**
     *
     * @return true if a pin code exists or all essential values are set, false otherwise
     */
    @SuppressWarnings("unchecked")
    public boolean isSignedIn() {
        boolean signedIn = true;
        PinCodeUtils pinCodeUtils = (PinCodeUtils)mMapper.getValueForKey(PinCodeUtils.class);
        if (pinCodeUtils.isExistPinCode() == false) {
            UserParamsStorage storage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            String serverAddress, sharedSecret, devId;
            serverAddress =storage.getServerAddress();
            sharedSecret = storage.getSharedSecret();
            devId = storage.getDeviceId();
            if (!validValue(serverAddress) || !validValue(sharedSecret) || !validValue(devId)) {
                signedIn = false;
            }
        }
        return signedIn;
    }

    /**
     * fix the file name according to the cloud path
     * @param docId the file to be fixed
     * @return the fixed file name
     */
    public String fixDocPath(String docId) {
        // Removes each prefix wherever it occurs, not only at the start. This needs the special
        // folder names to be loaded first.
        docId = docId.replace(DOC_ROOT_FOLDER_NAME+"/", "");
        docId = docId.replace(cloudFolderName+"/", "");
        docId = docId.replace(availableOfflineName+"/", "");
        return docId;
    }
}
