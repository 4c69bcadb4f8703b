/*
 * Drives the copy and move screens of the file browser: it opens a folder-picker activity for the
 * selected items, shows a progress message, raises a name-conflict bottom sheet and reports the
 * result in a toast with an undo label. All UI work goes through the CopyViewFragmentProxy in
 * mFragment, so the handler runs on any host that implements that proxy. showChooseFolderActivity
 * registers the chooser on the proxy before it launches the picker, and it launches with the
 * proxy's request code. Each user-facing string is picked by a switch on the copy/move type, and
 * any other type falls back to the error string.
 */
package com.melterio.fileBrowser.copy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.core.LeftLuggage;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.views.BottomDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NameConflictDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * On user request to copy/move files from the file browser, the copy move ui handler
 * is responsible for showing the folder chooser activity.
 */
public class CopyViewHandler implements CopyContract.ViewHandler {
    /**
     * Set only by showConflictDialog, to the type of the conflict dialog most recently shown.
     */
    private CopyResource.CopyMoveType mRequestType;
    /**
     * Source of the current href that is stored in LeftLuggage before the picker opens.
     */
    private ItemsBrowser mItemsBrowser;
    protected CopyViewFragmentProxy mFragment;

    public CopyViewHandler(CopyViewFragmentProxy viewProxy, ItemsBrowser itemsBrowser) {
        mFragment = viewProxy;
        mItemsBrowser = itemsBrowser;
    }

    /**
     * Needs at least one item, because the parent folder of itemInfos[0] seeds the picker and an
     * empty array throws ArrayIndexOutOfBoundsException there. It picks a title by request type
     * and records the browser's href. It then builds a single-item or a multi-item intent and
     * starts it for a result.
     */
    @Override
    public void showChooseFolderActivity(CopyResource.CopyMoveType requestType,
                                         CopyContract.OnFolderChooseHandler chooser,
                                         ItemInfo... itemInfos) {

        // Registered on the proxy before the picker activity is started.
        mFragment.setOnFolderChooseHandler(chooser);

        int titleId;
        switch (requestType) {
            case COPY:
                titleId = R.string.copy;
                break;
            case MOVE:
                titleId = R.string.move;
                break;
            default:
                titleId = R.string.error;
                break;
        }

        String chooseFolderTitle = getResources().getString(titleId);

        // Assumes the proxy's activity is a MelterioActivity; any other activity throws
        // ClassCastException here.
        Mapper mapper = ((MelterioActivity) mFragment.getActivity()).getMapper();
        LeftLuggage leftLuggage = mapper.getValueForKey(LeftLuggage.class);

        String firstItemToSelect = "";
        // Records the browser's current href under FileBrowserActivity before the screen is left
        // for the picker.
        leftLuggage.store("",
                FileBrowserActivity.class, mItemsBrowser.getHref());

        String firstFolderInDialogHref = "";
        // Only the first item decides the starting folder, even when several items are selected.
        String firstFolderHref = StringUtils.getParentFolder(itemInfos[0].href);

        Intent intent;

        // A single item passes its folder flag, the item itself and a one-element href array.
        // Several items pass the whole array plus only the hrefs of the folders among them, so a
        // selection made only of files gives an empty folder list.
        if (itemInfos.length == 1) {
            intent = FolderBrowserActivity.buildIntent(mFragment.getActivity(),
                    chooseFolderTitle,
                    firstItemToSelect,
                    firstFolderInDialogHref,
                    itemInfos[0].isFolder,
                    firstFolderHref,
                    getSingleItemHrefArray(itemInfos[0].href),
                    itemInfos[0],
                    CopyResource.CopyMoveType.toInteger(requestType));
        }
        else {
            intent = FolderBrowserActivity.buildIntentForMultiple(mFragment.getActivity(),
                    chooseFolderTitle,
                    firstItemToSelect,
                    firstFolderInDialogHref,
                    firstFolderHref,
                    getFoldersHrefs(itemInfos),
                    itemInfos,
                    CopyResource.CopyMoveType.toInteger(requestType));
        }

        // The request code comes from the proxy, which lets the host match the picker's result to
        // this request.
        mFragment.startActivityForResult(intent, mFragment.getFolderBrowserRequestCode());
    }

    /**
     * Wraps one href in a one-element array to fit the array parameter of the single-item intent.
     */
    private String[] getSingleItemHrefArray(String singleHref) {
        String[] hreflist = { singleHref };
        return hreflist;
    }

    /**
     * Keeps folder items only, in input order. For example, [file a, folder b, folder c] gives
     * [b.href, c.href]. toArray fills the presized array and returns it.
     */
    private String[] getFoldersHrefs(ItemInfo[] itemInfos) {
        ArrayList<String> folderNames = new ArrayList<String>();

        for (int i = 0; i < itemInfos.length; i++) {
            ItemInfo info = itemInfos[i];
            if (info.isFolder) {
                folderNames.add(info.href);
            }
        }
        String[] hreflist = new String[folderNames.size()];

        return folderNames.toArray(hreflist);
    }

    @Override
    public void showCopyMoveProgress(CopyResource.CopyMoveType requestType) {
        int progressStrId;

        switch (requestType) {
            case COPY:
                progressStrId = R.string.copyProgress;
                break;
            case MOVE:
                progressStrId = R.string.moveProgress;
                break;
            default:
                progressStrId = R.string.error;
                break;
        }

        // Goes to mFragment.getString directly rather than through this class's getString helper.
        mFragment.showActionProgress(mFragment.getString(progressStrId));
    }

    /**
     * Wires a NameConflictDialog to the listener, the cursor and the full list of
     * source/destination params. Its layout reaches it through the "layoutId" argument, and it is
     * shown with BottomDialog's class name as the fragment tag.
     */
    @Override
    public void showConflictDialog(CopyResource.CopyMoveType requestType,
                                   CopyContract.ActionsListener actionsListener,
                                   ResourceActionCursor cursor,
                                   List<SourceDestinationParam> copyResourcesParams) {
        NameConflictDialog dialogFragment = new NameConflictDialog();
        dialogFragment.setItemActionsListener(actionsListener);
        dialogFragment.setCursor(requestType, cursor);
        dialogFragment.setMultipleItems(copyResourcesParams);

        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.name_conflict_menu);
        dialogFragment.setArguments(args);

        mRequestType = requestType;
        dialogFragment.show(getSupportFragmentManager(), BottomDialog.class.getName());
    }

    @Override
    public void hideActionProgress() {
        mFragment.hideActionProgress();
    }

    @Override
    public void handleException(EpicException.EpicErrorCode errorCode, String message) {
        mFragment.handleException(errorCode, message);
    }

    /**
     * A null destination href counts as failure and shows the rename-failed title as is. Otherwise
     * the template is filled with two strings: the source name and the destination's parent folder
     * name. Each is shortened by naiveEllipsize with 30 and 10.
     */
    @Override
    public void onCopyMoveComplete(CopyResource.CopyMoveType requestType,
                                 String lastSrcFolderName, String actualDestinationHref) {

        String completeMessage;

        if (actualDestinationHref == null) {
            completeMessage = getString(R.string.renameFailedTitle);
        }
        else {
            String destinationFolderName =
                    StringUtils.getParentFolder(actualDestinationHref);

            int titleId;
            switch (requestType) {
                case COPY:
                    titleId = R.string.copyComplete;
                    break;
                case MOVE:
                    titleId = R.string.moveComplete;
                    break;
                default:
                    titleId = R.string.error;
                    break;
            }
            String completeMessageTemplate = getString(titleId);
            lastSrcFolderName = StringUtils.naiveEllipsize(lastSrcFolderName, 30, 10);

            // An empty parent folder name is replaced by the root-folder label before shortening,
            // so that label is ellipsized too.
            if (destinationFolderName.isEmpty()) {
                destinationFolderName = getString(R.string.root_folder_name);
            }
            destinationFolderName = StringUtils.naiveEllipsize(destinationFolderName, 30, 10);

            completeMessage = String.format(completeMessageTemplate,
                    lastSrcFolderName, destinationFolderName);
        }

        // A long-duration toast carrying the undo button label. The same construction ends
        // onMultiCopyMoveComplete.
        CustomToast theToast = new CustomToast(mFragment.getContext(), completeMessage,
                Toast.LENGTH_LONG, getString(R.string.undoActionButton),
                null, false);

        mFragment.showToastMessage(theToast);
    }

    /**
     * Failure is judged only by a success count of zero, not by the destination. For example, a
     * count of 3 fills the first placeholder of the multi template and the shortened parent folder
     * name fills the second. No source name is shown here.
     */
    @Override
    public void onMultiCopyMoveComplete(CopyResource.CopyMoveType requestType,
                                        int numOfSuccessfullyProcessedItems, String actualDestination) {
        String completeMessage;

        if (numOfSuccessfullyProcessedItems == 0) {
            completeMessage = getString(R.string.renameFailedTitle);
        } else {
            String destinationFolderName =
                    StringUtils.getParentFolder(actualDestination);

            int titleId;
            switch (requestType) {
                case COPY:
                    titleId = R.string.multiCopyComplete;
                    break;
                case MOVE:
                    titleId = R.string.multiMoveComplete;
                    break;
                default:
                    titleId = R.string.error;
                    break;
            }

            String completeMessageTemplate = getString(titleId);

            if (destinationFolderName.isEmpty()) {
                destinationFolderName = getString(R.string.root_folder_name);
            }
            destinationFolderName = StringUtils.naiveEllipsize(destinationFolderName, 30, 10);

            completeMessage = String.format(completeMessageTemplate,
                    numOfSuccessfullyProcessedItems, destinationFolderName);
        }

        CustomToast theToast = new CustomToast(mFragment.getContext(), completeMessage,
                Toast.LENGTH_LONG, getString(R.string.undoActionButton),
                null, false);

        mFragment.showToastMessage(theToast);
    }


    /**
     * Most lookups in this class go through these protected accessors, so a subclass that
     * overrides them changes where strings, resources and the fragment manager come from.
     */
    protected String getString(int resourceId) {
        return mFragment.getString(resourceId);
    }

    protected Resources getResources() {
        return mFragment.getResources();
    }

    protected FragmentManager getSupportFragmentManager() {
        return mFragment.getSupportFragmentManager();
    }
}
