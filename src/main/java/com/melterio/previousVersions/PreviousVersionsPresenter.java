/*
 * Drives the previous-versions screen. On start it asks the EpicRunner for the item's versions,
 * sorts them newest first and hands them to the view. It then turns taps on a version into
 * navigation, preview, open-in, copy or restore. Version items are rebuilt from each version's
 * fullUrl by stripping the WebDAV prefix and are registered in the shared ItemsBrowser taken from
 * the Mapper. Copy is a two-step exchange: onCopyClick starts the flow held in
 * mCopyActionListener, and onSelectedDestFolder later completes it with the folder the user chose.
 */
package com.melterio.previousVersions;

import android.content.Intent;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyUIFlows;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.CopyViewHandler;
import com.melterio.fileBrowser.copy.DefaultCopyViewFragmentProxy;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.preview.PreviewFlows;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Presenter of the previous versions screen: loads the version list and routes open, preview, copy
 * and restore actions for a version. The view is held weakly, and each call reads it with get();
 * only the versions response handler checks it for null.
 */
public class PreviousVersionsPresenter implements PreviousVersionsContract.UserActions {
    /**
     * The item whose versions are listed; its href and isFolder form the list request.
     */
    private ItemInfo mItemInfo;
    /**
     * Copied from the item at construction; it decides whether version items get cloud folder info
     * and marks them deleted.
     */
    private boolean isDeleted;
    private Mapper mMapper;
    private WeakReference<PreviousVersionsContract.View> mPreviousVersionsView;
    CopyContract.ActionsListener mRestoreActionListener;
    CopyContract.ActionsListener mCopyActionListener;
    /**
     * Cloud folder info of the listed item; when present, getFolderInfo returns it for every
     * version instead of looking up the original file.
     */
    private ItemInfo.CloudFolderInfo mCloudFolderInfo;
    /**
     * Shared ItemsBrowser from the Mapper; version items are added to it, and original files are
     * looked up in it.
     */
    private ItemsBrowser mItemsBrowser;
    private DeleteContract.DeleteActionListener deletedRestoreActionListener;

    //The following constants represent constants to use with the intent which the activity returns to the fileBrowser.
    public static final String VERSION_HREF = "version_href";
    /**
     * Holds the timestamp string the caller passed to onItemClick, already formatted;
     * VERSION_CURRENT holds the version's boolean current flag.
     */
    public static final String VERSION_DATE = "version_date";
    public static final String VERSION_CURRENT = "version_current";
    CopyViewFragmentProxy mCopyViewFragmentProxy;

    /**
     * The view must be alive here, because the copy and delete proxies are built from it cast to
     * MelterioActivity; a view that is not a MelterioActivity throws ClassCastException.
     */
    public PreviousVersionsPresenter(Mapper mapper, ItemInfo itemInfo, WeakReference<PreviousVersionsContract.View> previousVersionsView) {
        super();
        mItemInfo = itemInfo;
        mMapper = mapper;
        mPreviousVersionsView = previousVersionsView;
        isDeleted = itemInfo.isDeleted;
        mCloudFolderInfo = itemInfo.cloudFolderInfo;
        // Resolved once here and reused by the copy view handler, onItemClick, onOpenInClick and
        // getFolderInfo.
        mItemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);

        //copy to another location
        mCopyViewFragmentProxy = new DefaultCopyViewFragmentProxy((MelterioActivity) mPreviousVersionsView.get());
        // Built once, so the CopyUIFlows that onCopyClick starts is the same object that
        // onSelectedDestFolder later casts back and asks for a folder-choose handler.
        mCopyActionListener = new CopyUIFlows(mapper, new CopyViewHandler(mCopyViewFragmentProxy, mItemsBrowser), new BackgroundTaskMonitor());

        DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy((MelterioActivity) previousVersionsView.get());
        deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
            @Override
            public void onSuccess() {

            }
        });
        deletedRestoreActionListener = new DeleteUIFlow(mapper,new DeleteViewHandler(deleteViewFragmentProxy), new BackgroundTaskMonitor());
    }


    @Override
    public void onActivityStarted() {
        // The request carries the item's href and isFolder; the result comes back through the
        // handler passed below.
        EpicRunner epicRunner = (EpicRunner) mMapper.getValueForKey(EpicRunner.class);
        GetPreviousVersionsList.Request request = new GetPreviousVersionsList.Request(mItemInfo.href);
        request.isFolder = mItemInfo.isFolder;
        epicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                GetPreviousVersionsList.Response response = (GetPreviousVersionsList.Response) theResponse;
                //Sort files by date, newest first
                ArrayList<GetPreviousVersionsList.FileVersion> fileVersions = response.versions;
                // Sorts response.versions in place, descending by fileRelativeTime. For lhs 100
                // and rhs 200, Long.compare(200, 100) is positive, so 200 comes first.
                // Long.compare also avoids the overflow that subtracting two longs could hit.
                Collections.sort(fileVersions, new Comparator<GetPreviousVersionsList.FileVersion>() {
                    @Override
                    public int compare(GetPreviousVersionsList.FileVersion lhs, GetPreviousVersionsList.FileVersion rhs) {
                        return Long.compare(rhs.fileRelativeTime, lhs.fileRelativeTime);
                    }
                });
                // The view may be gone by the time the response arrives; in that case the sorted
                // list is dropped and nothing is shown.
                PreviousVersionsContract.View view = mPreviousVersionsView.get();
                if (view == null) {
                    return;
                }
                view.hideProgressBar();
                view.showVersionsList(fileVersions, response.isFolder);
            }
        });
    }

    @Override
    public void onItemClick(GetPreviousVersionsList.FileVersion version, String timestamp) {
        // Folder versions are not previewed: the screen closes and returns the version's stripped
        // href, timestamp and current flag in the result intent.
        if (version.isFolder) {
            //For these cases, show versions list with the relevant permalink
            String fullHref = version.fullUrl.replace("/ServicesPortal/webdav/","");

            Intent returnIntent = new Intent();
            returnIntent.putExtra(VERSION_HREF, fullHref);
            returnIntent.putExtra(VERSION_DATE, timestamp);
            returnIntent.putExtra(VERSION_CURRENT, version.current);
            mItemsBrowser.setDiaplayVersion(true, version);
            mPreviousVersionsView.get().leaveWithResult(returnIntent, this);
        }
        else {
            //create item info
            ItemInfo versionItemInfo = new ItemInfo();
            versionItemInfo.name = StringUtils.hrefToFileName(version.fullUrl);
            versionItemInfo.size = version.size;
            versionItemInfo.href = removePrefixFromFullUrl(version.fullUrl); //For file version we preview the version
            versionItemInfo.isFolder = false;
            // Deleted items get no cloud folder info; otherwise it comes from the listed item or
            // from the original file's entry through getFolderInfo.
            if(!isDeleted){
                versionItemInfo.cloudFolderInfo = getFolderInfo(version);
            }
            // A new ActionsAllowed is attached so the flags set below apply to this version item
            // alone.
            versionItemInfo.actionsAllowed = new ItemInfo.ActionsAllowed();
            versionItemInfo.actionsAllowed.createPublicLink=false;
            versionItemInfo.actionsAllowed.manageSharing=false;
            versionItemInfo.actionsAllowed.allowShowDeleted=false;
            versionItemInfo.actionsAllowed.versioning=false;
            versionItemInfo.isDeleted = isDeleted;
            // Date(long) reads fileRelativeTime as milliseconds since the epoch.
            versionItemInfo.lastModified = new Date(version.fileRelativeTime);
            //add item to items browser
            mItemsBrowser.addItem(versionItemInfo);

            // The version item is registered in the items browser before the view is asked to
            // preview or open it.
            PreviewFlows previewFlows = new PreviewFlows(mMapper);
            // Preview is chosen by the file type of the stripped href; any type PreviewFlows
            // rejects falls back to the view's open-in path for the version.
            if (previewFlows.canPreviewFileType(versionItemInfo.href)) {
                mPreviousVersionsView.get().previewVersion(versionItemInfo.href);
            }
            else {
                mPreviousVersionsView.get().openInVersion(version);
            }
        }
    }

    @Override
    public void onItemActionsClick(GetPreviousVersionsList.FileVersion version, String fileName) {
        mPreviousVersionsView.get().openActionsMenu(version, fileName);
    }

    @Override
    public void onOpenInClick(GetPreviousVersionsList.FileVersion version) {
        // Builds the same version item as the file branch of onItemClick, but without the
        // ActionsAllowed restrictions.
        ItemInfo versionItemInfo = new ItemInfo();
        versionItemInfo.name = StringUtils.hrefToFileName(version.fullUrl);
        versionItemInfo.size = version.size;
        versionItemInfo.href = removePrefixFromFullUrl(version.fullUrl);
        versionItemInfo.isFolder = false;
        if(!isDeleted){
            versionItemInfo.cloudFolderInfo = getFolderInfo(version);
        }
        versionItemInfo.isDeleted = isDeleted;
        versionItemInfo.lastModified = new Date(version.fileRelativeTime);
        //add item to items browser
        mItemsBrowser.addItem(versionItemInfo);

        // Both handlers need the view as a MelterioActivity; the download starts from the stripped
        // href, the same one registered just above.
        OpenInFlows openInFlows = new OpenInFlows(mMapper);
        // create handlers
        OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler((MelterioActivity) mPreviousVersionsView.get(), mMapper);
        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler((MelterioActivity) mPreviousVersionsView.get());
        openInFlows.openInFile(removePrefixFromFullUrl(version.fullUrl), openInUiHandler, backgroundDownloadHandler);
    }

    @Override
    public void onRestoreClick(GetPreviousVersionsList.FileVersion version) {
        // A new flow is built per tap on the view, which must implement
        // RestoreVersionContract.ViewHandler and also be a MelterioActivity.
        RestoreVersionContract.UserActionsListener restoreFlow = new RestoreVersionFlow(mMapper,
                (RestoreVersionContract.ViewHandler) mPreviousVersionsView.get());
        restoreFlow.onRestoreVersionClick(version);
    }

    @Override
    public void onCopyClick(GetPreviousVersionsList.FileVersion version, String fileName) {
        //Build itemInfo
        ItemInfo itemInfo = new ItemInfo();
        // Only href, name and isFolder are filled in, and the name comes from the caller rather
        // than from the URL.
        itemInfo.href = removePrefixFromFullUrl(version.fullUrl);
        itemInfo.name = fileName;
        itemInfo.isFolder = false;
        mCopyActionListener.itemCopyClick(itemInfo);
    }

    @Override
    public void onSelectedDestFolder(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; any other result, such as a cancelled folder picker, is
        // ignored.
        if (resultCode == -1) {
            String folderHref = data.getStringExtra("folderHref");
            String itemHref = data.getStringExtra("resultParamItemHref");
            String itemName = data.getStringExtra("resultParamItemName");
            // A missing command-type extra is read as 0 before fromInteger maps it.
            CopyResource.CopyMoveType cmdType = CopyResource.CopyMoveType.fromInteger(data.getIntExtra("resultParamCmdType", 0));
            // The cast holds because the constructor always assigns a CopyUIFlows; the handler it
            // returns receives the chosen folder for the pending item.
            CopyContract.OnFolderChooseHandler mOnFolderChooseHandler = ((CopyUIFlows)mCopyActionListener).getOnFolderChooseHandler(cmdType, itemName, itemHref);
            mOnFolderChooseHandler.onFolderChooseDone(folderHref);
        }

    }

    /**
     * String.replace removes every occurrence of the prefix, not only a leading one.
     * "/ServicesPortal/webdav/A/doc.txt" becomes "A/doc.txt", and a URL without the prefix comes
     * back unchanged.
     */
    public static String removePrefixFromFullUrl(String fullUrl) {
        //Should remove webdav of ServicesPortal
        String prefix = "/ServicesPortal/webdav/";
        return fullUrl.replace(prefix,"");
    }

    /*
    Returns the cloud folder information of the version: the presenter's own one if set,
    otherwise the one of the original file found in the items browser.
     */
    public ItemInfo.CloudFolderInfo getFolderInfo(GetPreviousVersionsList.FileVersion version) {
        ItemInfo.CloudFolderInfo cloudFolderInfo;
        if (mCloudFolderInfo != null) {
            cloudFolderInfo = mCloudFolderInfo;
        }
        else{
            String origFileHref = getOrigFileHref(version);
            ItemInfo itemInfo = mItemsBrowser.getItemByHref(origFileHref);
            // If the items browser has no entry for the original href, the result is null.
            cloudFolderInfo = itemInfo != null ? itemInfo.cloudFolderInfo : null;
        }
        return cloudFolderInfo;
    }

    /*
    This function builds the original file path. It treats two cases:
    1. If fullUrl does not contain "PreviousVersions/" it simply removes the prefix.
    2. Otherwise "PreviousVersions/" and the prefix are removed, and the path component
       just before the file name is dropped.
     */
    public static String getOrigFileHref(GetPreviousVersionsList.FileVersion version) {
        // Worked example: "/ServicesPortal/webdav/A/PreviousVersions/v1/doc.txt" loses
        // "PreviousVersions/" and the prefix, giving "A/v1/doc.txt". Splitting that gives [A, v1,
        // doc.txt]; index 1 is skipped, and the result is "A/doc.txt".
        String href = "";
        if (version.fullUrl.contains("PreviousVersions/")) {
            String fullUrl = version.fullUrl.replace("PreviousVersions/","");
            String[] hrefSplit = removePrefixFromFullUrl(fullUrl).split("/"); //"/ServicesPortal/webdav/" prefix
            for(int i=0; i < hrefSplit.length;i++) {
                // Index length-2 is the component just before the file name. With a single
                // component that index is -1, so nothing is skipped and the name comes back alone.
                if (i == (hrefSplit.length - 2)) {
                    continue;
                }
                href += hrefSplit[i];
                // A slash follows every kept component except the last. When the skipped one is
                // the first, as in "v1/doc.txt", the result is just "doc.txt".
                if (i != (hrefSplit.length - 1)) {
                    href += "/"; //folder path
                }
            }
        }
        else{
            href = removePrefixFromFullUrl(version.fullUrl);
        }
        return href;
    }

}
