/*
 * Exposes the folder held by the ItemsBrowser in the mapper to a list UI: item names, sizes,
 * counts, error and scroll state. It also answers permission and location switches for creating
 * items, searching and showing versions. Size text uses binary units, each 1024 times the
 * previous. Several switches treat an empty href as the cloud root and "backups" as the backup
 * area.
 */
package com.melterio.fileBrowser;

import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

public class FileBrowserPresenter {
    @SuppressWarnings("WeakerAccess")
    public static final double KILO_BYTE_THRESHOLD = 1024;
    @SuppressWarnings("WeakerAccess")
    public static final double MEGA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 2);
    @SuppressWarnings("WeakerAccess")
    public static final double GIGA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 3);
    @SuppressWarnings("WeakerAccess")
    public static final double TERA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 4);
    private final Mapper mMapper;
    private final ItemsBrowser mItemsBrowser;

    public FileBrowserPresenter(Mapper theMapper) {


        mMapper = theMapper;
        // The ItemsBrowser is fetched once here, so the presenter stays bound to the instance
        // registered at construction; other services are looked up in the mapper on each call.
        mItemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);

    }

    public String getCurrentFolderName() {
        return mItemsBrowser.getName();
    }

    public String getCurrentFolderHref() {
        return mItemsBrowser.getHref();
    }

    public String getItemNameAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);
        // Missing items or names show as an empty string instead of null.
        return (itemInfo == null || itemInfo.name == null) ? "" : itemInfo.name;
    }

    protected String getItemSizeAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);

        // Folders, missing items and unknown sizes return null, so no size part is shown.
        return (itemInfo == null || (itemInfo.isFolder) || itemInfo.size == null) ? null : bytesToTextUnits(itemInfo.size);
    }

    /**
     * Example: 1536 lies between 1 KB and 1 MB and becomes "1.5 KB"; 1 gives "1 byte" and 0 gives
     * "0 bytes". A null size throws on unboxing, and String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    public static String bytesToTextUnits(Long size) {
        String result;
        if (1 == size)
            result = "1 byte";
        else if (size < KILO_BYTE_THRESHOLD) {
            result = size + " bytes";
        } else if (size < MEGA_BYTE_THRESHOLD) {
            double sizeInKb = size / KILO_BYTE_THRESHOLD;
            result = String.format("%.1f", sizeInKb) + " KB";
        } else if (size < GIGA_BYTE_THRESHOLD) {
            double sizeInMb = size / MEGA_BYTE_THRESHOLD;
            result = String.format("%.1f", sizeInMb) + " MB";
        } else if (size < TERA_BYTE_THRESHOLD) {
            double sizeInGb = size / GIGA_BYTE_THRESHOLD;
            result = String.format("%.1f", sizeInGb) + " GB";
        } else {
            double sizeInTb = size / TERA_BYTE_THRESHOLD;
            result = String.format("%.1f", sizeInTb) + " TB";
        }
        return result;
    }


    /**
     * The unit is chosen from normalizer, not size, so several values can share one unit; e.g.
     * size 512 with normalizer 2048 gives "0.50" in KB. Below 1024 the raw size is returned with
     * no decimals.
     */
    public static String bytesToTextByNormalizer(Long size, Long normalizer) {
        String result;
        if (normalizer < KILO_BYTE_THRESHOLD) {
            result = size.toString();
        } else if (normalizer < MEGA_BYTE_THRESHOLD) {
            double sizeInKb = size / KILO_BYTE_THRESHOLD;
            result = String.format("%.2f", sizeInKb);
        } else if (normalizer < GIGA_BYTE_THRESHOLD) {
            double sizeInMb = size / MEGA_BYTE_THRESHOLD;
            result = String.format("%.2f", sizeInMb);
        } else if (normalizer < TERA_BYTE_THRESHOLD) {
            double sizeInGb = size / GIGA_BYTE_THRESHOLD;
            result = String.format("%.2f", sizeInGb);
        } else {
            double sizeInTb = size / TERA_BYTE_THRESHOLD;
            result = String.format("%.2f", sizeInTb);
        }
        return result;
    }

    public int getNumOfItems() {
        return mItemsBrowser.getNumberOfItems();
    }

    protected ItemInfo getItemInfo(int index) {
        return mItemsBrowser.getItemAtIndex(index);
    }

    public boolean isErrorOccur() {
        return mItemsBrowser.isErrorOccur();
    }

    public int getScrollPosition() {
        return mItemsBrowser.getScrollPosition();
    }

    /**
     * Both create switches are false when the browser reports no allowed-actions object.
     */
    public boolean shouldAllowCreateFolder() {
        return (mItemsBrowser.getActionsAllowed() != null && mItemsBrowser.getActionsAllowed().createFolder);
    }
    public boolean shouldAllowCreateFile() {
        return (mItemsBrowser.getActionsAllowed() != null && mItemsBrowser.getActionsAllowed().createFile);
    }


    public boolean shouldShowSearchAction(String href) {
        return !href.equals("backups");
    }

    public boolean shouldShowFolderVersionsAction(String href) {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String sharedWithMeHref = userParamsStorage.getSharedWithMeFolderHref();
        // Versions are offered everywhere except the root, a deleted-items view, backups, and
        // anything under a non-empty shared-with-me href; the length check keeps an empty href
        // from matching every path through startsWith.
        return !href.equals("") && (!mItemsBrowser.getShowDeleted()) && (!href.equals("backups")) && (!(sharedWithMeHref.length() > 0 && href.startsWith(sharedWithMeHref)));
    }

    public boolean isCloudFolder() {
        // The href passes through removeVersionPathFromHref before its parent is taken; an empty
        // parent marks a top-level cloud folder.
        return StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(mItemsBrowser.getHref())).equals("");
    }

    public boolean isBackupFolder() {
        return StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(mItemsBrowser.getHref())).startsWith("backups");
    }

    public boolean shouldShowHasLinks(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return itemInfo.hasLinks;
    }

    public boolean shouldShowIsShared(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return itemInfo.isShared;
    }

    public boolean shouldShowIsAvailableOffline(int position) {
        SharedPreferencesOfflineAccessStorage offlineFilesStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        ItemInfo info = getItemInfo(position);
        // Offline availability is looked up by the item's href in the offline storage on every
        // call.
        return offlineFilesStorage.hasHref(info.href);
    }


    public boolean isSharedWithMeFolder() {
        UserParamsStorage userParams = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String sharedWithMeHref = userParams.getSharedWithMeFolderHref();
        // The length check stops an empty configured href from matching the root folder's empty
        // href.
        return mItemsBrowser.getHref().equals(sharedWithMeHref) && sharedWithMeHref.length() > 0;
    }

    public FolderInfo.Permission folderPermissions() {
        return mItemsBrowser.getPermission();


    }
}
