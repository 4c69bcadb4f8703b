/*
 * Restores a version by running the shared copy machinery with the RESTORE command type. The
 * target is the parent path derived from the version URL, so the user is not asked for a
 * destination. Each onRestoreVersionClick builds a fresh RestoreViewHandler and CopyUIFlows. The
 * conflict callbacks reuse that CopyUIFlows, so they work only after a restore has been started.
 */
package com.melterio.previousVersions;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyUIFlows;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.DefaultCopyViewFragmentProxy;

public class RestoreVersionFlow implements RestoreVersionContract.UserActionsListener{

    /**
     * Null until onRestoreVersionClick runs, and both conflict methods call into it.
     */
    private CopyUIFlows mRestoreActionListener;
    private Mapper mMapper;
    private RestoreVersionContract.ViewHandler mViewHandler;
    private CopyViewFragmentProxy mCopyViewFragmentProxy;

    public RestoreVersionFlow(Mapper mapper, RestoreVersionContract.ViewHandler viewHandler) {
        mMapper = mapper;
        // The view handler must also be a MelterioActivity, or this cast throws.
        mCopyViewFragmentProxy = new DefaultCopyViewFragmentProxy((MelterioActivity) viewHandler);
        mViewHandler = viewHandler;
    }

    @Override
    public void onRestoreVersionClick(GetPreviousVersionsList.FileVersion version) {
        //Restore the version into the parent folder of the original item
        ItemsBrowser browser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        RestoreViewHandler rvh = new RestoreViewHandler(mCopyViewFragmentProxy, browser);
        // The handler gets this flow as its actions listener, so the conflict dialog it shows
        // routes rename and replace back here.
        rvh.init(StringUtils.hrefToFileName(version.fullUrl), version, mViewHandler, this);
        mRestoreActionListener = new CopyUIFlows(mMapper, rvh, new BackgroundTaskMonitor());
        String folderHref;
        if (version.isFolder) {
            folderHref = StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(version.fullUrl));
        }
        else {
            folderHref = StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(version.fullUrl));
        }
        // The source keeps its version path, with only the WebDAV prefix stripped, so the copy
        // reads from the version itself.
        String itemHref = removePrefixFromFullUrl(version.fullUrl);
        String itemName = StringUtils.hrefToFileName(version.fullUrl);
        CopyResource.CopyMoveType cmdType = CopyResource.CopyMoveType.RESTORE;

        CopyContract.OnFolderChooseHandler onFolderChooseHandler = mRestoreActionListener
                .getOnFolderChooseHandler(cmdType, itemName, itemHref);
        // Calling onFolderChooseDone directly skips the folder picker and starts the restore at
        // once.
        onFolderChooseHandler.onFolderChooseDone(folderHref);
    }

    @Override
    public void onRenameConflictClick(CopyResource.CopyMoveType copyMoveType, ResourceActionCursor actionCursor) {
        // Uses the CopyUIFlows from the latest restore click, so a conflict choice applies to the
        // restore that raised it.
        mRestoreActionListener.renameConflictClick(copyMoveType, actionCursor, null);
    }

    @Override
    public void onReplaceConflictClick(CopyResource.CopyMoveType copyMoveType, ResourceActionCursor actionCursor) {
        mRestoreActionListener.replaceConflictClick(copyMoveType, actionCursor, null);
    }

    /**
     * Same stripping as PreviousVersionsPresenter.removePrefixFromFullUrl: every occurrence of the
     * prefix is removed.
     */
    public static String removePrefixFromFullUrl(String fullUrl) {
        //Should remove webdav of ServicesPortal
        String prefix = "/ServicesPortal/webdav/";
        return fullUrl.replace(prefix,"");
    }
}
