/*
 * Keeps a persisted map from decoded href to offline item records, each holding item info and a
 * download or update status. It saves that map as a settings entry through the settings file
 * system and passes status and download-progress changes to listeners keyed by href. init must run
 * first: it loads the map, stores the mapper and turns items left DOWNLOADING or UPDATING into
 * failed states. Every add or remove writes the whole map back. Adding the first entry asks the
 * offline updater to schedule updates, and emptying the map stops it.
 */
package com.melterio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SettingsFileSystem;
import com.melterio.offline.OfflineFilesUpdater;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.OfflineUpdater;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedPreferencesOfflineAccessStorage implements OfflineStorage {

    /**
     * Settings key under which the whole href-to-item map is saved and loaded.
     */
    private static final String STORAGE_NAME = "offlineAccess";

    public static class OfflineItemInfo implements Serializable {
        /**
         * DOWNLOADING and UPDATING are in-progress states that initItemsStatus turns into
         * FAILED_DOWNLOAD and FAILED_UPDATE. In this class, REMOVED is only sent to listeners, by
         * notifyFileRemoved.
         */
        public enum Status {
            FAILED_DOWNLOAD,
            FAILED_UPDATE,
            DOWNLOADING,
            UPDATING,
            UPDATED,
            REMOVED;
        }

        public ItemInfo itemInfo;
        public Status status;

        public OfflineItemInfo(ItemInfo itemInfo, Status s) {
            this.itemInfo = itemInfo;
            status = s;
        }
    }

    public interface OfflineFileStatusListener {
        void onFileStatusChanged(String href, OfflineItemInfo.Status status);
        void onFileDownloadProgress(String href, long totalSize, long transferred);
    }

    /**
     * Keyed by the href exactly as registered, not decoded, so a notification reaches a listener
     * only when the href matches that string. The key "*?*" receives every status change.
     */
    private HashMap<String, OfflineFileStatusListener> mFileStatusListeners = new HashMap<String,
            OfflineFileStatusListener>();
    private ArrayList<String> mListenersForRemoval = new ArrayList<String>();

    private SecureSharedPreference mSharedPreference;
    private Mapper mMapper;
    /**
     * Keys are decoded hrefs and values are OfflineItemInfo records. The field is null until init
     * runs.
     */
    private HashMap<String, Object> mMap;
    private Context mContext;
    private FileSystemManager mFileSystemManager;
    private SettingsFileSystem mSettingsFileSystem;

    public SharedPreferencesOfflineAccessStorage(Context context, FileSystemManager fileSystemManager) {
        mContext = context;
        mFileSystemManager = fileSystemManager;
    }

    /**
     * Reads the stored map, or starts an empty one when the setting is missing, before the mapper
     * is set and statuses are reset.
     */
    public void init(Mapper mapper) {
        mSettingsFileSystem = (SettingsFileSystem) mFileSystemManager.getFileSystemById(FileSystemManager.SETTINGS_FILE_SYSTEM_ID);
        HashMap<String, Object> tmp = mSettingsFileSystem.getSettingContent(STORAGE_NAME);
        if (tmp != null) {
            mMap = tmp;
        } else {
            mMap = new HashMap<String, Object>();
        }

        mMapper = mapper;
        initItemsStatus();
    }

    /**
     * Marks interrupted transfers as failed and stores each item again under the decoded form of
     * its own itemInfo.href. These changes stay in memory until the next write to settings.
     */
    private void initItemsStatus() {
        for (OfflineItemInfo item : getAllItems()) {
            if (item.status == OfflineItemInfo.Status.DOWNLOADING) {
                item.status = OfflineItemInfo.Status.FAILED_DOWNLOAD;
            } else if (item.status == OfflineItemInfo.Status.UPDATING) {
                item.status = OfflineItemInfo.Status.FAILED_UPDATE;
            }
            mMap.put(StringUtils.decodeString(item.itemInfo.href), item);
        }
    }

    @Override
    public ItemInfo getItemInfoForHref(String href) {
        // If the decoded href is not found, looks again using the encoded form of the href.
        OfflineItemInfo oii = getFromMap(href);
        if (oii == null) {
            oii = getFromMap(StringUtils.getEncodedHref(href));
        }
        return oii == null ? null : oii.itemInfo;
    }

    public OfflineItemInfo getOfflineItemInfoForHref(String href) {
        return getFromMap(href);
    }

    /**
     * Always stores the item as DOWNLOADING and replaces any entry under the same decoded href.
     * For example, adding to an empty map gives mapSize 0 and a new size of 1, so updates are
     * scheduled. Replacing the only entry keeps the size at 1, so nothing is scheduled.
     */
    public void putItemInfo(String href, ItemInfo item) {
        int mapSize = mMap.size();
        OfflineItemInfo offlineItem = new OfflineItemInfo(item, OfflineItemInfo.Status.DOWNLOADING);
        mMap.put(StringUtils.decodeString(href), offlineItem);
        try {
            // If persisting fails, the error is only printed and the in-memory map keeps the
            // change.
            mSettingsFileSystem.setSettingContent(STORAGE_NAME, mMap);
        } catch (EpicException e) {
            e.printStackTrace();
        }

        if (mMap.size() == 1 && mapSize != mMap.size()) {
            OfflineFilesUpdater offlineFilesUpdater =
                    (OfflineFilesUpdater) mMapper.getValueForKey(OfflineUpdater.class);
            offlineFilesUpdater.scheduleFilesUpdates(mMapper);
        }
    }

    public synchronized void putOfflineItemInfo(String href, OfflineItemInfo offlineItem) {
        int mapSize = mMap.size();
        mMap.put(StringUtils.decodeString(href), offlineItem);
        try {
            mSettingsFileSystem.setSettingContent(STORAGE_NAME, mMap);
        } catch (EpicException e) {
            e.printStackTrace();
        }

        // Schedules updates only when this call grew the map from zero to one entry.
        if (mMap.size() == 1 && mapSize != mMap.size()) {
            OfflineFilesUpdater offlineFilesUpdater =
                    (OfflineFilesUpdater) mMapper.getValueForKey(OfflineUpdater.class);
            offlineFilesUpdater.scheduleFilesUpdates(mMapper);
        }
    }

    private OfflineItemInfo getFromMap(String href) {
        return (OfflineItemInfo) mMap.get(StringUtils.decodeString(href));
    }

    @Override
    public synchronized void removeItemInfo(String href) {
        mMap.remove(StringUtils.decodeString(href));
        try {
            mSettingsFileSystem.setSettingContent(STORAGE_NAME, mMap);
        } catch (EpicException e) {
            e.printStackTrace();
        }

        // Stops the updater once the last entry is gone.
        if(mMap.size() == 0) {
            OfflineFilesUpdater offlineFilesUpdater =
                    (OfflineFilesUpdater) mMapper.getValueForKey(OfflineUpdater.class);
            offlineFilesUpdater.stopUpdater();
        }
    }

    @Override
    public synchronized void removeItemInfoAndDelete(String href) {
        mMap.remove(StringUtils.decodeString(href));
        try {
            mSettingsFileSystem.setSettingContent(STORAGE_NAME, mMap);
            // The file is deleted only if the settings write did not throw. The raw href is
            // passed, not its decoded form.
            deleteFile(href);
        } catch (EpicException e) {
            e.printStackTrace();
        }
        if(mMap.size() == 0) {
            OfflineFilesUpdater offlineFilesUpdater =
                    (OfflineFilesUpdater) mMapper.getValueForKey(OfflineUpdater.class);
            offlineFilesUpdater.stopUpdater();
        }
    }

    private void deleteFile(String href) {
        CloudFileSystem fileSystem = getCloudFileSystem();
        fileSystem.delete(href);
    }

    /**
     * Returns a new list, but its elements are the same objects as in the map, so changing an
     * item's status changes the stored item too.
     */
    public List<OfflineItemInfo> getAllItems() {
        ArrayList<OfflineItemInfo> ret = new ArrayList<OfflineItemInfo>();

        Iterator it = mMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ret.add((OfflineItemInfo) pair.getValue());
        }

        return ret;
    }

    public List<OfflineItemInfo> getAndRefreshAllItems() {
        ArrayList<OfflineItemInfo> ret = new ArrayList<OfflineItemInfo>();
        // Reloads from settings first, so changes written elsewhere show up in the returned list.
        checkForUpdates();

        Iterator it = mMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ret.add((OfflineItemInfo) pair.getValue());
        }

        return ret;
    }

    /**
     * Treats equal hash codes as no change. When the stored setting is missing, it keeps the
     * current map but still reruns the status reset.
     */
    private void checkForUpdates() {
        HashMap<String, Object> tmp = mSettingsFileSystem.getSettingContent(STORAGE_NAME);
        if(tmp != null && tmp.hashCode() == mMap.hashCode()) {
            return;
        }

        if (tmp != null) {
            mMap = tmp;
        }
        initItemsStatus();
    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreference;
    }

    public boolean hasHref(String href) {
        return mMap.containsKey(StringUtils.decodeString(href));
    }

    /**
     * Acts only when the status really changes. Then it updates the size if it is positive,
     * persists, and notifies listeners with the href as given.
     */
    public void updateFileStatus(String href, OfflineItemInfo.Status status, long size) {
        OfflineItemInfo item = getFromMap(StringUtils.decodeString(href));

        if (item != null && item.status != status) {
            item.status = status;

            if (size > 0) {
                item.itemInfo.size = size;
            }

            putOfflineItemInfo(href, item);
            updateListeners(href, status);
        }
    }

    public void notifyFileRemoved(String href){
        updateListeners(href, OfflineItemInfo.Status.REMOVED);
    }

    /**
     * The href must already be in the map, because the item is read without a null check. Progress
     * is sent to listeners even when the status has not changed.
     */
    public void updateFileDownloadProgress(String href, long totalSize, long transferred,
                                           OfflineItemInfo.Status status) {
        OfflineItemInfo item = getFromMap(href);
        if (item.status != status) {
            item.status = status;
            putOfflineItemInfo(href, item);
        }
        updateListenersForDownloadProgress(href, totalSize, transferred);
    }

    private synchronized void updateListenersForDownloadProgress(String href, long totalSize, long transferred) {
        if (mFileStatusListeners.containsKey(href)) {

            OfflineFileStatusListener listener = mFileStatusListeners.get(href);
            listener.onFileDownloadProgress(href, totalSize, transferred);
        }
    }

    /**
     * The listener for the exact href is called first and the wildcard listener second. A listener
     * registered under both keys is called twice.
     */
    private synchronized void updateListeners(String href, OfflineItemInfo.Status status) {

        OfflineFileStatusListener listener = mFileStatusListeners.get(href);
        if (listener != null) {
            listener.onFileStatusChanged(href, status);
        }
        // listener registered under "*?*" is notified for every item
        listener = mFileStatusListeners.get("*?*");
        if (listener != null){
            listener.onFileStatusChanged(href, status);
        }
    }

    /**
     * Each href holds one listener, so registering again replaces the earlier one.
     */
    public void registerOfflineFileStatusListener(String href, OfflineFileStatusListener
            listener) {
        mFileStatusListeners.put(href, listener);
    }

    public void unregisterListener(String listenerHref) {
        mFileStatusListeners.remove(listenerHref);
    }

    /**
     * FAILED_UPDATE still counts as openable, since an earlier copy of the file exists.
     */
    public boolean canOpenOfflineItem(String href) {
        OfflineItemInfo item = getFromMap(href);
        return item != null && (item.status == OfflineItemInfo.Status.UPDATED || item.status ==
                OfflineItemInfo.Status.FAILED_UPDATE);
    }

    /**
     * Adds up the stored sizes of all items and returns 0 for an empty map.
     */
    public Long getOfflineFilesSize() {
        Iterator it = mMap.entrySet().iterator();
        Long retVal = 0L;
        while (it.hasNext()) {
            Map.Entry<String, OfflineItemInfo> pair = (Map.Entry) it.next();
            retVal += pair.getValue().itemInfo.size;
        }
        return retVal;
    }

    /**
     * Copies the keys first, then deletes the files and clears the map. An EpicException stops the
     * remaining steps and is logged as a warning. The updater is stopped either way.
     */
    public synchronized void removeAllOfflineFiles() {
        Iterator it = mMap.entrySet().iterator();
        ArrayList<String> toRemove = new ArrayList<String>();
        while (it.hasNext()) {
            Map.Entry<String, OfflineItemInfo> pair = (Map.Entry) it.next();
            toRemove.add(pair.getKey());
        }

        try {
            for (String href : toRemove) {
                deleteFile(href);
            }

            mMap.clear();
            mSettingsFileSystem.setSettingContent(STORAGE_NAME, mMap);
        } catch (EpicException e) {
            Logger.log(Logger.WARNING, "OfflineItems", "Failed removing offline files! " +
                    e.getErrorData());
        }

        OfflineFilesUpdater offlineFilesUpdater =
                (OfflineFilesUpdater) mMapper.getValueForKey(OfflineUpdater.class);
        offlineFilesUpdater.stopUpdater();

    }

    /**
     * Gets the cloud file system through the manager held by the mapper, not through the one given
     * to the constructor.
     */
    private CloudFileSystem getCloudFileSystem(){
        FileSystemManager fsManager = (FileSystemManager)mMapper.getValueForKey
                (FileSystemManager.class);
        return (CloudFileSystem)fsManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
    }
}
