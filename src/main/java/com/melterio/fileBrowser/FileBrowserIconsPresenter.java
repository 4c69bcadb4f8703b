/*
 * Adds Android-specific row formatting to the base presenter. It picks drawable ids from an item's
 * scope, folder flags and extension. It builds detail lines that join size, a relative
 * last-modified time and a trailing shared marker with " • ", and a label with a bold
 * containing-folder name. Last-modified times are shifted by the server's hour offset from
 * UserParamsStorage and the device's zone offset before TimeAndDateUtils describes them. Offline
 * items show their download status first and fall back to the same time text.
 */
package com.melterio.fileBrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.ImageView;

import com.cloudboxshare.R;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps its own mapper reference because the parent's field is private; the context serves
 * resource and string lookups.
 */
public class FileBrowserIconsPresenter extends FileBrowserPresenter {
    protected final Context mContext;
    private final Mapper mMapper;


    public FileBrowserIconsPresenter(Context context, Mapper theMapper) {
        super(theMapper);
        mContext = context;
        mMapper = theMapper;
    }

    @NonNull
    public static CharSequence getTimeAndContainingFolderDetails(Context context, TimeAndDateUtils timeAndDateUtils, String targetPath, Long time) {
        // Example: "a/b/report.pdf" splits into three parts, so the containing folder is "b"; a
        // single segment such as "report.pdf" yields the localized root folder name.
        String[] targetPathParts = StringUtils.decodeString(targetPath).split("/");
        String rootFolder = context.getString(R.string.root_folder_name);

        String containingFolder;
        // A four-part path whose second part is "PreviousVersions" takes its first part instead,
        // e.g. "Docs/PreviousVersions/x/y" shows "Docs".
        if (targetPathParts.length == 4 && targetPathParts[1].equals("PreviousVersions")) {
            containingFolder = StringUtils.naiveEllipsize(targetPathParts[0], 20, 7);
        } else {
            if (targetPathParts.length >= 2) {
                containingFolder = targetPathParts[targetPathParts.length - 2];
            } else {
                containingFolder = rootFolder;
            }
            containingFolder = StringUtils.naiveEllipsize(containingFolder, 20, 7);
        }

        String containingFolderPrefix = context.getString(R.string.in);

        String containingFolderStr = containingFolderPrefix + " " + containingFolder;
        String fileDetail;
        if (time != null) {
            String timeDescription = timeAndDateUtils.getTimeAndDateDiffDescription(time);
            fileDetail = containingFolderStr + " \u2022 " + timeDescription;
        } else fileDetail = containingFolderStr;

        return getFileDetailWithBoldFolderName(containingFolder, containingFolderPrefix, fileDetail);
    }

    @NonNull
    public static CharSequence getFileDetailWithBoldFolderName(String containingFolder, String containingFolderPrefix, String fileDetail) {
        SpannableStringBuilder fileDetailsBuilder = new SpannableStringBuilder(fileDetail);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        // Offsets assume fileDetail begins with the prefix and one space; e.g. prefix "in" and
        // folder "Docs" make the span cover characters 3 up to 7, exactly "Docs".
        int startOfContainingFolder = containingFolderPrefix.length() + 1;
        int endOfContainingFolder = startOfContainingFolder + containingFolder.length();
        fileDetailsBuilder.setSpan(bss, startOfContainingFolder, endOfContainingFolder, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return fileDetailsBuilder;
    }

    public int getItemIconAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);

        return getItemIcon(mContext, itemInfo);
    }

    public boolean isItemDeleted(int index) {
        ItemInfo itemInfo = getItemInfo(index);
        return itemInfo.isDeleted;
    }

    /**
     * Order of checks: a null item gets the no-extension icon; the two users scopes return early
     * for files and folders alike; files map their extension to a drawable of the same name;
     * folders choose backup, shared or plain.
     */
    public static int getItemIcon(Context context, ItemInfo itemInfo) {
        int resourceId;

        if (itemInfo == null)
            resourceId = R.drawable.no_extention;
        else {
            if (itemInfo.scope != null) {
                if (itemInfo.scope.equals("UsersContainer"))
                    return R.drawable.users;
                if (itemInfo.scope.equals("UsersFoldersContainer"))
                    return R.drawable.user_icon;
            }

            if (!itemInfo.isFolder) {

                if (itemInfo.extension == null) {
                    resourceId = R.drawable.no_extention;
                } else {
                    try {
                        // A numeric extension such as "001" parses successfully and gets the
                        // generic icon; only a parse failure leads to the drawable lookup by name.
                        Integer.parseInt(itemInfo.extension);
                        resourceId = R.drawable.no_extention;
                    } catch (Exception e) {
                        Resources resources = context.getResources();
                        // getIdentifier returns 0 when no drawable has that name, hence the
                        // fallback for unrecognised extensions.
                        resourceId = resources.getIdentifier(itemInfo.extension, "drawable", context.getPackageName());
                        if (resourceId == 0) {
                            resourceId = R.drawable.no_extention;
                        }

                    }
                }
            } else {
                if (itemInfo.scope != null && itemInfo.scope.equals("Backup")) {
                    resourceId = R.drawable.backup_folder;
                } else if (itemInfo.isShared || itemInfo.hasLinks) {
                    resourceId = R.drawable.shared_folder;
                } else {
                    resourceId = R.drawable.folder;
                }
            }
        }
        return resourceId;
    }

    /**
     * Zero saturation removes colour, and alpha 128 of 255 draws the icon about half transparent.
     */
    public static void setIconToGreyScale(ImageView imageview) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

        imageview.setColorFilter(cf);
        imageview.setAlpha(128);
    }

    public int getItemInfoIconAtIndex(int index) {
        return R.drawable.more;
    }

    public String getItemDetailsAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);
        return (itemInfo.isFolder) ? getFolderDetails(itemInfo) : getFileDetails(index, itemInfo);

    }

    public String getItemLastModifiedAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);

        // A missing item or date yields null, which getFileDetails treats as no time part.
        return ((itemInfo == null) || (itemInfo.lastModified == null))
                ? null
                : getLastModifiedString(itemInfo);
    }

    public String getLastModifiedString(ItemInfo item) {
        String itemTimeDescription = getLastActionDateString(item);

        return itemTimeDescription;
    }

    /**
     * Status takes precedence: downloading, updating and the two failure states each show their
     * message, and only other items show a relative modification time, or null when they have
     * none.
     */
    public String getItemLastModifiedAtIndex(OfflineItemInfo info) {
        return (info.status == OfflineItemInfo.Status.DOWNLOADING) ? mContext.getResources().getString(R.string.downloading) :
                (info.status == OfflineItemInfo.Status.UPDATING) ? mContext.getResources().getString(R.string.updating) :
                        (info.status == OfflineItemInfo.Status.FAILED_UPDATE) ? mContext.getResources().getString(R.string.updateFailed) :
                                (info.status == OfflineItemInfo.Status.FAILED_DOWNLOAD) ? mContext.getResources().getString(R.string.downloadFailed) :
                                        (info.itemInfo.lastModified == null) ? null : getLastModifiedString(info.itemInfo);
    }

    /**
     * The info button is hidden for the shared, users and users-folders container scopes, and
     * whenever the open folder or the item itself is preview-only.
     */
    public boolean shouldShowInfoButton(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return ((itemInfo.scope == null) ||
                ((!itemInfo.scope.equals("SharedContainer")) &&
                 (!itemInfo.scope.equals("UsersContainer")) &&
                 (!itemInfo.scope.equals("UsersFoldersContainer")))) && (folderPermissions() != FolderInfo.Permission.PREVIEW_ONLY &&
                                                                                          itemInfo.permission != ItemInfo.Permission.PreviewOnly);
    }

    public boolean shouldDisableRow(int position) {
        return false;
    }

    public String getFolderNameFromHref(String href) {
        // An empty href gets the localized root name and "backups" the backup folder name; any
        // other href goes through hrefToFileName.
        return (href.equals("")) ? mContext.getString(R.string.root_folder_name) : (href.equals("backups")) ? mContext.getString(R.string.backup_folder_name) :
                StringUtils.hrefToFileName(href);
    }

    @NonNull
    private String getLastActionDateString(ItemInfo itemInfo) {
        long itemLastModified = getItemLastModified(itemInfo);

        TimeAndDateUtils timeAndDateUtils = (TimeAndDateUtils) mMapper.getValueForKey(TimeAndDateUtils.class);
        String timeDiffDescription = timeAndDateUtils.getTimeAndDateDiffDescription(itemLastModified);
        return timeDiffDescription;

    }

    /**
     * Example: server offset 2 hours and a device offset of +3 h (10,800,000 ms) add 3,600,000 ms,
     * moving the stored time one hour later. The device offset is taken for the current instant
     * rather than the item's date, so across a daylight-saving change it can differ by an hour.
     */
    private long getItemLastModified(ItemInfo itemInfo) {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        Integer serverTimeZoneOffset = userParamsStorage.getServerTimeZoneOffset();
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        long now = new Date().getTime();
        int timeZoneOffset = timeZone.getOffset(now);
        return itemInfo.lastModified.getTime() + ((long) timeZoneOffset - (long) serverTimeZoneOffset * 60 * 60 * 1000);
    }

    public boolean isRootFolder(String requestHref) {
        return requestHref.equals("");
    }

    @Nullable
    public String getFolderDetails(ItemInfo itemInfo) {

        String itemDetails = null;

        // Only shared or linked folders get a detail, the label plus a trailing bullet; other
        // folders return null.
        if (itemInfo.hasLinks || itemInfo.isShared) {
            itemDetails = mContext.getString(R.string.sharedFolder) + " \u2022";

        }
        return itemDetails;
    }

    @Nullable
    public String getFileDetails(int index, ItemInfo itemInfo) {

        StringBuilder detailsBuilder = new StringBuilder();
        String size = getItemSizeAtIndex(index);

        if (size != null) detailsBuilder.append(size);
        String lastModified = getItemLastModifiedAtIndex(index);
        if (lastModified != null) {
            if (detailsBuilder.length() > 0) detailsBuilder.append(" \u2022 ");
            detailsBuilder.append(lastModified);
        }

        // Pieces are joined with " • " only when both exist; a trailing bullet is appended for
        // shared or linked items, and only when some text exists, otherwise an empty string is
        // returned.
        return (detailsBuilder.length() == 0) ? "" : (((itemInfo.hasLinks || itemInfo.isShared)) ? detailsBuilder.append(" \u2022").toString() : detailsBuilder.toString());
    }

    @Nullable
    public String getFileDetails(OfflineItemInfo item, boolean withIcons) {
        StringBuilder detailsBuilder = new StringBuilder();
        String size = bytesToTextUnits(item.itemInfo.size);

        if (size != null) detailsBuilder.append(size);
        String lastModified = getItemLastModifiedAtIndex(item);
        if (lastModified != null) {
            if (detailsBuilder.length() > 0) detailsBuilder.append(" \u2022 ");
            detailsBuilder.append(lastModified);
        }

        // Operator precedence makes this (withIcons && hasLinks) || isShared, so a shared item
        // gets the trailing bullet even when withIcons is false.
        return (detailsBuilder.length() == 0) ? "" : ((withIcons && item.itemInfo.hasLinks || item.itemInfo.isShared) ? detailsBuilder.append(" \u2022").toString() : detailsBuilder.toString());
    }
}
