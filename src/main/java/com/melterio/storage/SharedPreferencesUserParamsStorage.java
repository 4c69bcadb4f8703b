/*
 * Keeps the signed-in user's parameters and session data, mostly as strings in a
 * SecureSharedPreference built over the settings file system under the name STORAGE_NAME. That
 * store is created lazily: every accessor goes through getSharedPreferences(), which calls init()
 * on first use. Numbers and booleans are written as strings and parsed on read, with per-key
 * fallbacks when a value is missing or malformed. Passcode attempts live in the default
 * SharedPreferences instead, and the avatar and folder-info cache are plain files in a usersParams
 * folder under the app's files directory. clearStorage() wipes the WebView cookies, both
 * preference stores and that folder.
 */
package com.melterio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SettingsFileSystem;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Set;

/**
 * Stores and retrieves the user's
 * parameters (secret, address and others).
 * @see UserParamsStorage
 */
public class SharedPreferencesUserParamsStorage implements UserParamsStorage {

    /**
     * Tag passed to Logger for the file-error messages below.
     */
    private static final String TAG = "SharedPreferencesUserParamsStorage";

    /**
     * Name of a private file in the app's files directory; storeServerAddress writes a copy of the
     * address to it through Context.openFileOutput.
     */
    public static final String SERVER_FILE_NAME = "server.address";

    /**
     * Keys for the secure preference store. REMAIN_PASSCODE_ATTEMPTS_KEY is the exception and is
     * used with the default SharedPreferences. USERS_PARAMS_FOLDER, AVATAR_FILE and
     * FOLDER_INFO_CACHE are file-system names, and STORAGE_NAME names the secure store itself.
     */
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String SHARED_SECRET_KEY = "sharedSecret";
    private static final String SERVER_ADDRESS_KEY = "serverAddress";
    private static final String SERVER_TIME_ZONE_OFFSET_KEY = "serverTimeZoneOffset";
    private static final String STORAGE_QUOTA_KEY = "storageQuota";
    private static final String SHARED_WITH_ME_HREF_KEY = "sharedFolder";
    private static final String HOME_FOLDER_KEY = "homeFolder";
    private static final String REMAIN_PASSCODE_ATTEMPTS_KEY = "remainPasscodeAttempts";
    private static final String LAST_VERSION_KEY = "lastVersion";
    private static final String SERVER_VERSION_KEY = "serverVersion";
    private static final String USERS_FOLDER_HREF = "usersFolderHref";
    private static final String RECENT_SEARCHES = "recentSearches";
    private static final String USERS_PARAMS_FOLDER = "usersParams";
    private static final String AVATAR_FILE = "Avatar";
    private static final String FOLDER_INFO_CACHE = "folderInfoCache";
    private static final String FOLDERS_SIZE_KEY = "folderSIze";
    private static final String STORAGE_NAME = "userParams";
    private static final String ALLOWED_THUMBPRINT_KEY = "allowedThumbprint";
    private static final String USER_FIRST_NAME_KEY = "userFirstName";
    private static final String USER_LAST_NAME_KEY = "userLastName";
    private static final String USER_EMAIL_KEY = "userEmail";
    private static final String USER_ROLE_KEY = "userRole";
    private static final String USERNAME_KEY = "username";
    private static final String USERREF_KEY = "userref";
    private static final String SORT_METHOD = "sortMethod";
    private static final String SORT_ORDER = "sortOrder";
    private static final String RECENT_UPLOADS = "recentUploads";
    private static final String SHOW_DELETED = "showDeleted";
    private static final String HAS_SSO = "hasSso";
    private static final String INVITATION_MAX_VALIDITY_PERIOD = "invitationMaxValidityDuration";
    private static final String INVITE_LIFETIME = "inviteLifetime";


    private Context mContext;
    /**
     * Null until init() runs. getSharedPreferences() fills it on first access, so no accessor
     * needs init() to be called beforehand.
     */
    private SecureSharedPreference mSharedPreference;
    private FileSystemManager mFileSystemManager;


    /**
     * Only keeps references; neither storage is opened until init() or the first read or write.
     */
    public SharedPreferencesUserParamsStorage(Context context, FileSystemManager fileSystemManager) {

        mContext = context;
        mFileSystemManager = fileSystemManager;
    }

    @Override
    public void init() {

        // The cast assumes the settings id maps to a SettingsFileSystem. Any other type throws
        // ClassCastException here.
        SettingsFileSystem settingsFileSystem = (SettingsFileSystem) mFileSystemManager
                .getFileSystemById(FileSystemManager.SETTINGS_FILE_SYSTEM_ID);

        // Each call builds a fresh instance, replacing any earlier one held in the field.
        this.mSharedPreference = new SecureSharedPreference(settingsFileSystem, STORAGE_NAME);
    }


    @Override
    public void clearStorage() {

        // Cookie removal runs on its own thread with no callback, so clearStorage returns before
        // cookies are actually gone.
        RemoveCookiesThread removeCookiesThread = new RemoveCookiesThread(null);
        removeCookiesThread.start();

        // If the secure store was never created there is nothing to clear. It is deliberately not
        // created here just to be emptied.
        if (mSharedPreference != null) {
            mSharedPreference.clearAll();
        }

        // Also drops the passcode-attempt counter, which lives in the default preferences. apply()
        // writes asynchronously.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        pref.edit().clear().apply();

        try {
            // storageFolder() creates the folder if it is missing, so this may create it only to
            // delete it. If creation fails, the EpicException means there is nothing on disk to
            // remove.
            deleteFolder(new File(storageFolder()));
        } catch (EpicException ignored) {
            // Nothing to handle
        }
    }

    @Override
    public void storeSharedSecret(String sharedSecret) {
        setValueForKey(sharedSecret, SHARED_SECRET_KEY);
    }

    @Override
    public String getSharedSecret() {
        return getValueForKey(SHARED_SECRET_KEY);
    }

    @Override
    public void storeServerAddress(String serverAddress) {
        setValueForKey(serverAddress, SERVER_ADDRESS_KEY);
        // The file copy is written only for non-empty addresses. Storing null or "" clears the
        // preference but leaves the previous file content in place.
        saveServerAddressToFile(serverAddress);
    }

    @Override
    public String getServerAddress() {
        // Reads the preference only; the copy in SERVER_FILE_NAME is never consulted here.
        return getValueForKey(SERVER_ADDRESS_KEY);
    }

    @Override
    public void storeDeviceId(String deviceId) {
        setValueForKey(deviceId, DEVICE_ID_KEY);
    }

    @Override
    public String getDeviceId() {
        return getValueForKey(DEVICE_ID_KEY);
    }

    @Override
    public void storeAllowedThumbprint(String allowedThumbprint) {

        setValueForKey(allowedThumbprint, ALLOWED_THUMBPRINT_KEY);
    }

    @Override
    public String getAllowedThumbprint() {
        return getValueForKey(ALLOWED_THUMBPRINT_KEY);
    }

    @Override
    public void storeUserFirstName(String firstName) {
        setValueForKey(firstName, USER_FIRST_NAME_KEY);
    }

    @Override
    public String getUserFirstName() {
        // The name, email, role and username getters default to "" when unset, while getUserRef
        // and the other single-argument reads return null.
        return getValueForKey(USER_FIRST_NAME_KEY, "");
    }

    @Override
    public void storeUserLastName(String lastName) {
        setValueForKey(lastName, USER_LAST_NAME_KEY);
    }

    @Override
    public String getUserLastName() {
        return getValueForKey(USER_LAST_NAME_KEY, "");
    }

    @Override
    public void storeUserEmail(String email) {
        setValueForKey(email, USER_EMAIL_KEY);
    }

    @Override
    public String getUserEmail() {
        return getValueForKey(USER_EMAIL_KEY, "");
    }

    @Override
    public void storeUserRole(String userRole) {
        setValueForKey(userRole, USER_ROLE_KEY);
    }

    @Override
    public String getUserRole() {
        return getValueForKey(USER_ROLE_KEY, "");
    }

    @Override
    public void storeUsername(String username) {
        setValueForKey(username, USERNAME_KEY);
    }

    @Override
    public String getUsername() {
        return getValueForKey(USERNAME_KEY, "");
    }

    @Override
    public void storeUserRef(String userRef) {
        setValueForKey(userRef, USERREF_KEY);
    }

    @Override
    public String getUserRef() {
        return getValueForKey(USERREF_KEY);
    }

    @Override
    public void storeServerTimeZoneOffset(Integer serverTimeZoneOffset) {
        // A null offset throws NullPointerException from toString() before anything is stored.
        setValueForKey(serverTimeZoneOffset.toString(), SERVER_TIME_ZONE_OFFSET_KEY);
    }

    @Override
    public Integer getServerTimeZoneOffset() {

        // A missing key yields null, and parseInt(null) throws NumberFormatException, so both
        // unset and non-numeric values come back as 0. For example "-3" returns -3 and "abc"
        // returns 0.
        String timeZoneOffsetString = getValueForKey(SERVER_TIME_ZONE_OFFSET_KEY);
        Integer timeZoneOffset;

        try {
            timeZoneOffset = Integer.parseInt(timeZoneOffsetString);
        } catch (NumberFormatException e) {
            timeZoneOffset = new Integer(0);
        }

        return timeZoneOffset;
    }

    @Override
    public void storeStorageQuota(Long storageQuota) {

        // A null quota is saved as -1, which lets readers tell it apart from a never-stored quota.
        // getStorageQuota returns -1 for the former and 0 for the latter.
        if (storageQuota == null) {
            storageQuota = -1L;
        }

        setValueForKey(storageQuota.toString(), STORAGE_QUOTA_KEY);
    }

    @Override
    public Long getStorageQuota() {

        String storageQuotaString = getValueForKey(STORAGE_QUOTA_KEY);
        Long storageQuota;

        try {
            // For example a stored "1073741824" parses to 1073741824L, while a missing key or any
            // non-numeric text falls back to 0.
            storageQuota = Long.parseLong(storageQuotaString);
        } catch (NumberFormatException e) {
            storageQuota = new Long(0);
        }

        return storageQuota;
    }

    @Override
    public void storeFoldersSize(Long foldersSize) {

        // Same convention as the quota: null is stored as -1, and getFoldersSize returns 0 only
        // when nothing was stored or the text fails to parse.
        if (foldersSize == null) {
            foldersSize = -1L;
        }

        setValueForKey(foldersSize.toString(), FOLDERS_SIZE_KEY);
    }

    @Override
    public Long getFoldersSize() {

        String foldersSizeString = getValueForKey(FOLDERS_SIZE_KEY);
        Long foldersSize;

        try {
            foldersSize = Long.parseLong(foldersSizeString);
        } catch (NumberFormatException e) {
            foldersSize = new Long(0);
        }

        return foldersSize;
    }

    @Override
    public void storeSharedWithMeFolderHref(String sharedWithMeHref) {
        setValueForKey(sharedWithMeHref, SHARED_WITH_ME_HREF_KEY);
    }

    @Override
    public String getSharedWithMeFolderHref() {
        return getValueForKey(SHARED_WITH_ME_HREF_KEY, "");
    }

    /**
     * Depth-first recursive delete. list() returns null for a non-directory or a read error, in
     * which case nothing is removed. Delete results are ignored, so a child that fails to delete
     * leaves its parent non-empty, and the parent's delete then fails silently.
     */
    private void deleteFolder(File folder) {
        String [] children = folder.list();
        if (children == null) {

            return;

        } else if (children.length > 0) {

            for (String deviceFile : children) {

                File toDelete = new File(folder.getPath(), deviceFile);

                if (toDelete.isDirectory()) {

                    deleteFolder(toDelete);

                } else {
                    //noinspection ResultOfMethodCallIgnored
                    toDelete.delete();
                }
            }

            //noinspection ResultOfMethodCallIgnored
            folder.delete();

        } else {

            //noinspection ResultOfMethodCallIgnored
            folder.delete();
        }
    }

    private String storageFolder() throws EpicException {
        // Resolves to <filesDir>/usersParams and creates it with mkdirs() when absent. Every
        // avatar and cache path starts from this, so each of those calls may create the folder.
        String storageFolder = "/" + USERS_PARAMS_FOLDER;
        final String localRootFolder = mContext.getFilesDir().getPath();
        String storageFolderPath = localRootFolder + storageFolder;

        File file = new File(storageFolderPath);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
            }
        }

        return storageFolderPath;
    }

    @Override
    public void storeAvatar(byte[] avatarArray) throws EpicException {

        String avatarPath = storageFolder() + "/" + AVATAR_FILE;
        File avatarFile = new File(avatarPath);

        // A null array means "remove the avatar": an existing file is deleted, and nothing happens
        // if there is none.
        if (avatarArray == null) {

            if (avatarFile.exists()) {

                //noinspection ResultOfMethodCallIgnored
                avatarFile.delete();
            }

        } else {

            try {
                // FileOutputStream truncates any previous avatar. Write errors are logged and
                // rethrown as EpicException.
                OutputStream os = new FileOutputStream(avatarFile);
                os.write(avatarArray);
                os.close();
            } catch (IOException e) {
                Logger.log(Logger.ERROR, TAG, "storeAvatar " + e.toString());
                throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
            }
        }
    }

    @Override
    public byte[] getAvatar() throws EpicException {

        String path = storageFolder() + "/" + AVATAR_FILE;
        RandomAccessFile file = null;
        byte[] array;

        try {
            // A missing avatar file raises FileNotFoundException, an IOException, so callers get
            // EpicException rather than null.
            file = new RandomAccessFile(path, "r");
            // The buffer is sized to the file length at open time. The cast limits this to files
            // under 2 GB.
            array = new byte[(int)file.length()];
            //noinspection ResultOfMethodCallIgnored
            file.read(array);
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                    // Nothing to handle
                }
            }
        }

        return array;
    }

    @Override
    public InputStream getFolderInfoCacheInputStream () {

        FileInputStream fileInputStream = null;

        // Returns null when the cache file does not exist or the folder cannot be created. Callers
        // must check for null and close the stream they receive.
        try {
            File cache = new File(storageFolder() + "/" + FOLDER_INFO_CACHE);
            if (cache.exists()) {
                fileInputStream = new FileInputStream(cache);
            }
        } catch (EpicException | IOException e) {
            Logger.log(Logger.ERROR, TAG, "getFolderInfoCacheInputStream " + e.toString());
        }

        return fileInputStream;
    }

    @Override
    public OutputStream getFolderInfoCacheOutputStream () {

        FileOutputStream fileInputStream = null;
        File cache;

        try {
            cache = new File(storageFolder() + "/" + FOLDER_INFO_CACHE);
            // createNewFile's result is ignored; FileOutputStream would create the file anyway and
            // truncates existing cache content. Null is returned on failure, and the caller owns
            // the stream.
            if (!cache.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cache.createNewFile();
            }

            fileInputStream = new FileOutputStream(cache);
        } catch (EpicException | IOException e) {
            Logger.log(Logger.ERROR, TAG, "getFolderInfoCacheInputStream " + e.toString());
        }

        return fileInputStream;
    }

    @Override
    public void storeRemainPasscodeAttempts(int remainAttempts) {

        // Stored in the default SharedPreferences as an int, not in the secure store, and written
        // asynchronously with apply().
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putInt(REMAIN_PASSCODE_ATTEMPTS_KEY, remainAttempts);
        editor.apply();
    }

    @Override
    public int getRemainPasscodeAttempts() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when never stored, including right after clearStorage().
        return pref.getInt(REMAIN_PASSCODE_ATTEMPTS_KEY, 0);
    }

    @Override
    public void storeLastVersion(String lastVersion) {
        setValueForKey(lastVersion, LAST_VERSION_KEY);
    }

    @Override
    public String getLastVersion() {
        return getValueForKey(LAST_VERSION_KEY, null);
    }

    @Override
    public void storeServerVersion(String serverVersion) {
        setValueForKey(serverVersion, SERVER_VERSION_KEY);
    }

    @Override
    public String getServerVersion() {
        // When no server version was ever stored, callers see "5.0.0".
        return getValueForKey(SERVER_VERSION_KEY, "5.0.0");
    }

    @Override
        public void storeHomeFolder(String homeFolderPath) {
        setValueForKey(homeFolderPath, HOME_FOLDER_KEY);
    }

    @Override
    public String getHomeFolder() {
        return getValueForKey(HOME_FOLDER_KEY, null);
    }

    @Override
    public void storeRecentSearches(Set<String> searches) {

        setSetOfValuesForKey(searches, RECENT_SEARCHES);
    }

    @Override
    public Set<String> getRecentSearches() {

        // Returns null, not an empty set, when no searches were stored.
        return getSetOfValuesForKey(RECENT_SEARCHES, null);
    }

    @Override
    public void storeSortMethod(int method) {

        setValueForKey(Integer.toString(method), SORT_METHOD);
    }

    @Override
    public int getSortMethod() {

        // Defaults to "0". Values written by storeSortMethod are always decimal integers, so the
        // parse succeeds for them.
        String sortMethod = getValueForKey(SORT_METHOD, "0");
        return Integer.parseInt(sortMethod);
    }

    @Override
    public void storeIsSortOrderAscending(boolean isAscending) {

        setValueForKey(Boolean.toString(isAscending), SORT_ORDER);
    }

    @Override
    public boolean getIsSortOrderAscending() {

        // With nothing stored, the default "true" makes the order ascending.
        String isSortOrderIsAscending = getValueForKey(SORT_ORDER, Boolean.toString(true));
        return Boolean.parseBoolean(isSortOrderIsAscending);
    }

    @Override
    public Set<String> getRecentUploads() {

        return getSetOfValuesForKey(RECENT_UPLOADS, null);
    }

    @Override
    public void storeRecentUploads(Set<String> uploads) {

        setSetOfValuesForKey(uploads, RECENT_UPLOADS);
    }

    @Override
    public boolean getShowDeleted() {

        // parseBoolean(null) is false, so an unset flag reads as false.
        return Boolean.parseBoolean(getValueForKey(SHOW_DELETED));
    }

    @Override
    public void storeShowDeleted(boolean show) {

        setValueForKey(Boolean.toString(show), SHOW_DELETED);
    }

    @Override
    public String getUsersFolderPath() {

        return getValueForKey(USERS_FOLDER_HREF);
    }

    @Override
    public void storeUsersFolderPath(String path) {

        setValueForKey(path, USERS_FOLDER_HREF);
    }

    @Override
    public void storeHasSso(boolean hasSso) {

        setValueForKey(Boolean.toString(hasSso), HAS_SSO);
    }

    @Override
    public boolean getHasSso() {
        // Same rule as getShowDeleted: unset or any text other than "true" (ignoring case) gives
        // false.
        return Boolean.parseBoolean(getValueForKey(HAS_SSO));
    }

    @Override
    public void storeInvitationMaxValidityDuration(int maxValidityPeriod) {

        setValueForKey(Integer.toString(maxValidityPeriod),
                INVITATION_MAX_VALIDITY_PERIOD);
    }

    @Override
    public int getInvitationMaxValidityDuration() {

        String maxValidityPeriod = getValueForKey(INVITATION_MAX_VALIDITY_PERIOD);
        // Unlike the time-zone offset, a missing key is not caught here. parseInt(null) throws
        // NumberFormatException to the caller.
        return Integer.parseInt(maxValidityPeriod);
    }

    @Override
    public void storeInviteLifetime(int inviteLifetime) {

        setValueForKey(Integer.toString(inviteLifetime),
                INVITE_LIFETIME);
    }

    @Override
    public int getInviteLifetime() {

        String inviteLifetime = getValueForKey(INVITE_LIFETIME);
        // Also throws NumberFormatException when storeInviteLifetime was never called.
        return Integer.parseInt(inviteLifetime);
    }

    /**
     * Argument order is (value, key): the parameter named key holds the value. commit() writes
     * synchronously, so the value is persisted when this returns.
     */
    private void setValueForKey(String key, String valueKey) {

        SharedPreferences sharedPref = getSharedPreferences();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(valueKey, key);
        editor.commit();
    }

    private void setSetOfValuesForKey(Set<String> values, String valueKey) {

        SharedPreferences sharedPref = getSharedPreferences();

        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored synchronously via commit(), like single values.
        editor.putStringSet(valueKey, values);
        editor.commit();
    }

    private String getValueForKey(String key) {

        SharedPreferences sharedPref = getSharedPreferences();

        // Null default, so unset keys read as null.
        return sharedPref.getString(key,
                null);
    }

    private String getValueForKey(String key, String defaultValue) {

        SharedPreferences sharedPref = getSharedPreferences();

        return sharedPref.getString(key,
                defaultValue);
    }

    private Set<String> getSetOfValuesForKey(String key, Set<String> defaultValue) {

        SharedPreferences sharedPref = getSharedPreferences();

        return sharedPref.getStringSet(key,
                defaultValue);
    }

    /**
     * Lazy initialisation point for every preference accessor; after this returns,
     * mSharedPreference is non-null provided init() did not throw.
     */
    private SharedPreferences getSharedPreferences() {

        if (mSharedPreference == null) {
            init();
        }

        return mSharedPreference;
    }

    private void saveServerAddressToFile(String serverAddress) {

        // Null or empty addresses are not written, leaving any earlier file untouched.
        if ((serverAddress == null) || (serverAddress.length() == 0)) {

            return;
        }

        try {

            // MODE_PRIVATE replaces the file's content. IOException is swallowed, so the
            // preference can hold an address that the file lacks.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(SERVER_FILE_NAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(serverAddress);
            outputStreamWriter.close();

        } catch (IOException ignored) {
        }
    }


    /**
     * Inner class so it can reach mContext for the pre-Lollipop CookieSyncManager.
     */
    private class RemoveCookiesThread extends Thread {


        /**
         * Optional; clearStorage passes null, and the pre-Lollipop branch checks for that before
         * calling it.
         */
        private final ValueCallback<Boolean> mCallback;

        public RemoveCookiesThread (ValueCallback<Boolean> callback) {

            mCallback = callback;
        }

        @Override
        public void run() {

            // Gives this thread a Looper so the cookie APIs can post work and callbacks to it.
            // Looper.loop() at the end keeps the thread processing messages until that looper is
            // quit.
            Looper.prepare();

            // On Lollipop and later, removeAllCookies removes cookies asynchronously and reports
            // through mCallback. Older releases clear them inside a CookieSyncManager start/stop
            // pair and report true directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(mCallback);

            } else {

                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mContext);
                cookieSyncManager.startSync();

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieSyncManager.stopSync();

                if (mCallback != null) {

                    mCallback.onReceiveValue(true);
                }
            }

            Looper.loop();
        }
    }
}
