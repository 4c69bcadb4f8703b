/*
 * Keeps the list of offline items read from SharedPreferencesOfflineAccessStorage, sorts it, and
 * pushes it to the view as OfflineViewModel rows, while also making it the current folder of the
 * shared ItemsBrowser. Initial sort settings come from UserParamsStorage, and later sort choices
 * replace the fields held here. The presenter registers itself with the storage under one fixed
 * key, and each status change reloads and re-sorts the whole list on the UI thread. Positions sent
 * by the view index the sorted list, and openItem, openItemInfo and refreshOfflineList need the
 * weakly held view to still exist.
 */
package com.melterio.offline;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewFlows;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflineAccessPresenter implements AvailableOfflineContract.UserActionsListener, SharedPreferencesOfflineAccessStorage.OfflineFileStatusListener
{
    /**
     * Fixed key passed to the storage both when registering and when unregistering this presenter
     * as status listener, in place of the href of a particular file.
     */
    public static final String MAGIC_HREF = "*?*";
    SharedPreferencesOfflineAccessStorage mOfflineStorage;
    private WeakReference<AvailableOfflineContract.View> mOfflineAccessView;
    private Context mContext;
    /**
     * Replaced by the storage's list on each load and then sorted in place, so a position from the
     * view refers to this sorted order.
     */
    List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> mRecentOfflineFiles = new ArrayList<>();

    /**
     * Seeded from user params and replaced by each sortFilesList call; they are not written back
     * to user params here.
     */
    private int mSortMethod;
    private boolean mIsSortOrderIsAscending;
    private Mapper mMapper;

    public OfflineAccessPresenter(Context context, WeakReference<AvailableOfflineContract.View> viewReference, Mapper mapper)
    {
        mContext = context;
        mMapper = mapper;
        mOfflineAccessView = viewReference;
        UserParamsStorage userParams = ((UserParamsStorage) (mMapper.getValueForKey(UserParamsStorage.class)));
        mSortMethod = userParams.getSortMethod();
        mIsSortOrderIsAscending = userParams.getIsSortOrderAscending();

        mOfflineStorage = (SharedPreferencesOfflineAccessStorage) mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        // Registering here means the first onResume need not register; the activity calls
        // registerOfflineListener only on later resumes.
        mOfflineStorage.registerOfflineFileStatusListener(MAGIC_HREF, this);
    }

    /*
    MVP - presenter side
     */
    @Override
    public void loadOfflineFiles()
    {
        List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> offlineItems = mOfflineStorage.getAllItems();
        mRecentOfflineFiles = offlineItems;
        // Sorting also updates the browser folder and the view, so every load ends with a
        // refreshed list.
        sortFilesList(mSortMethod, mIsSortOrderIsAscending);
    }

    @Override
    public void openItem(int itemPosition)
    {
        // The item is looked up by position in the sorted list; nothing happens when storage says
        // the file cannot be opened yet.
        AvailableOfflineContract.View offlineView = mOfflineAccessView.get();
        ItemInfo itemInfo = mRecentOfflineFiles.get(itemPosition).itemInfo;
        if (fileReady(itemInfo.href))
        {
            PreviewFlows previewFlows = new PreviewFlows(mMapper);
            // Previewable types open in the in-app preview; any other type goes to the open-in
            // flow.
            if (previewFlows.canPreviewFileType(itemInfo.href))
            {
                offlineView.previewFile(itemInfo.href);
            }
            else
            {
                offlineView.openInFile(itemInfo.href);
            }
        }
    }

    @Override
    public boolean fileReady(String href)
    {
        return mOfflineStorage.canOpenOfflineItem(href);
    }

    @Override
    public void openItemInfo(int itemPosition)
    {
        // The position is passed back with the info so the actions dialog works with the same
        // index.
        mOfflineAccessView.get().openItemInfo(mRecentOfflineFiles.get(itemPosition).itemInfo, itemPosition);
    }

    @Override
    public void refreshOfflineList()
    {
        mOfflineAccessView.get().refreshList();
    }

    @Override
    public void sortFilesList(final int sortMethod, final boolean isAscending)
    {
        // Stored before sorting because the comparator reads these fields, not the parameters.
        mSortMethod = sortMethod;
        mIsSortOrderIsAscending = isAscending;
        // Collections.sort is stable, so items that compare equal, such as two of the same size,
        // keep their previous relative order.
        Collections.sort(mRecentOfflineFiles, new Comparator<SharedPreferencesOfflineAccessStorage.OfflineItemInfo>()
        {
            @Override
            public int compare(SharedPreferencesOfflineAccessStorage.OfflineItemInfo lhs, SharedPreferencesOfflineAccessStorage.OfflineItemInfo rhs)
            {
                int result;

                // 0 - by name, 1 - by size, 2 - by last modified
                switch (mSortMethod)
                {
                case Constants.SORT_METHOD_NAME:

                    if (mIsSortOrderIsAscending)
                    {
                        // Case is ignored, so for example "apple" sorts before "Banana" in
                        // ascending order.
                        result = lhs.itemInfo.name.compareToIgnoreCase(rhs.itemInfo.name);
                    }
                    else
                    {
                        // Swapping the operands reverses the order instead of negating the result.
                        result = rhs.itemInfo.name.compareToIgnoreCase(lhs.itemInfo.name);
                    }
                    break;

                case Constants.SORT_METHOD_SIZE:

                    if (mIsSortOrderIsAscending)
                    {
                        result = Long.compare(lhs.itemInfo.size, rhs.itemInfo.size);
                    }
                    else
                    {
                        result = Long.compare(rhs.itemInfo.size, lhs.itemInfo.size);
                    }
                    break;
                case Constants.SORT_METHOD_LAST_MODIFIED:

                    if (mIsSortOrderIsAscending)
                    {
                        // An item with no last-modified value sorts as the oldest.
                        result = Long.compare(lastModifiedTime(lhs), lastModifiedTime(rhs));
                    }
                    else
                    {
                        result = Long.compare(lastModifiedTime(rhs), lastModifiedTime(lhs));
                    }
                    break;
                default:
                    // An unknown method makes every pair equal, so the stable sort keeps the
                    // storage order.
                    result = 0;
                    break;
                }
                return result;
            }

            private long lastModifiedTime(SharedPreferencesOfflineAccessStorage.OfflineItemInfo info)
            {
                // A null date counts as time 0, so in descending order such items come last.
                return (info.itemInfo.lastModified == null) ? 0 : info.itemInfo.lastModified.getTime();
            }
        });

        // The browser gets a folder with empty href and name holding the sorted items, so
        // positions used by the item actions dialog match the list rows.
        ItemsBrowser browser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        FolderInfo offlineAccessFolder = new FolderInfo();
        offlineAccessFolder.items = getItemInfoFromOfflineItemInfo(mRecentOfflineFiles);
        offlineAccessFolder.href = "";
        offlineAccessFolder.name = "";
        browser.changeFolder(offlineAccessFolder);
        // Skipped if the view is gone; the weak reference is checked here.
        AvailableOfflineContract.View offlineAccessView = mOfflineAccessView.get();
        if (offlineAccessView != null)
        {
            offlineAccessView.updateOfflineList(toOVMList(mRecentOfflineFiles));
        }
    }


    @Override
    public void sortRequest()
    {
        AvailableOfflineContract.View availableOfflineView = mOfflineAccessView.get();
        if (availableOfflineView != null)
        {
            availableOfflineView.showSortDialog(mSortMethod, mIsSortOrderIsAscending);
        }

    }

    @Override
    public void unregisterOfflineListener()
    {
        // Removes the registration made under the same fixed key, as the activity's onPause
        // requires.
        mOfflineStorage.unregisterListener(MAGIC_HREF);
    }

    @Override
    public void registerOfflineListener()
    {
        mOfflineStorage.registerOfflineFileStatusListener(MAGIC_HREF, this);
    }


    private List<OfflineViewModel> toOVMList(List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> itemsList)
    {
        List<OfflineViewModel> ret = new ArrayList<>();
        // One icon presenter is built per conversion and reused for every row's details text.
        FileBrowserIconsPresenter fileBrowserIconsPresenter = new FileBrowserIconsPresenter(mContext, mMapper);

        for (SharedPreferencesOfflineAccessStorage.OfflineItemInfo offlineItemInfo : itemsList)
        {
            OfflineViewModel offlineViewModel = new OfflineViewModel();
            offlineViewModel.itemName = offlineItemInfo.itemInfo.name;
            offlineViewModel.itemDetails = fileBrowserIconsPresenter.getFileDetails(offlineItemInfo, false);
            offlineViewModel.iconResourceId = FileBrowserIconsPresenter.getItemIcon(mContext, offlineItemInfo.itemInfo);
            // Every row gets the same more-options icon.
            offlineViewModel.itemInfoResourceId = R.drawable.more;
            offlineViewModel.offlineStatus = offlineItemInfo.status;
            offlineViewModel.href = offlineItemInfo.itemInfo.href;
            ret.add(offlineViewModel);
        }
        return ret;
    }

    @NonNull
    public CharSequence getTimeAndSizeDetails(TimeAndDateUtils timeAndDateUtils, SharedPreferencesOfflineAccessStorage.OfflineItemInfo info, Long time)
    {
        String timeDescription;
        String sizeString = FileBrowserPresenter.bytesToTextUnits(info.itemInfo.size);

        if (time != null)
        {
            timeDescription = getTimeDescription(timeAndDateUtils, info, time);
            sizeString += " \u2022 " + timeDescription;
        }

        return sizeString;
    }

    private String getTimeDescription(TimeAndDateUtils timeAndDateUtils, SharedPreferencesOfflineAccessStorage.OfflineItemInfo info, Long time)
    {
        String timeDescription;

        // Assumes the view is a MelterioActivity still alive; resource strings come from it.
        MelterioActivity activity = (MelterioActivity) mOfflineAccessView.get();
        if (info.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED)
        {
            // Only UPDATED uses the time; the other listed statuses map to fixed strings, and any
            // status not listed gives an empty description.
            timeDescription = timeAndDateUtils.getTimeAndDateDiffDescription(time);
        }
        else if (info.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING)
        {
            timeDescription = activity.getResources().getString(R.string.downloading);
        }
        else if (info.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING)
        {
            timeDescription = activity.getResources().getString(R.string.updating);
        }
        else if (info.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_UPDATE)
        {
            timeDescription = activity.getResources().getString(R.string.updateFailed);
        }
        else if (info.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD)
        {
            timeDescription = activity.getResources().getString(R.string.downloadFailed);
        }
        else
        {
            timeDescription = "";
        }

        return timeDescription;
    }

    @Override
    public void onFileStatusChanged(String href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status status)
    {
        // The href and status are ignored and the whole list is reloaded; runOnUiThread makes the
        // list and view updates run on the UI thread whatever thread the storage calls from.
        if (mOfflineAccessView.get() != null)
        {
            ((MelterioActivity) mOfflineAccessView.get()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadOfflineFiles();
                }
            });
        }
    }

    @Override
    public void onFileDownloadProgress(String href, long totalBytes, long bytesRead)
    {
        // Download progress is not shown in this list
    }

    /**
     * Extracts the plain ItemInfo of each offline entry, keeping the sorted order.
     */
    private List<ItemInfo> getItemInfoFromOfflineItemInfo(List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> list)
    {
        ArrayList<ItemInfo> ret = new ArrayList<>();
        for (SharedPreferencesOfflineAccessStorage.OfflineItemInfo item : list)
        {
            ret.add(item.itemInfo);
        }
        return ret;
    }
}
