/*
 * Shows the actions menu for one search result. On creation it reads the result's position from
 * the fragment arguments and fetches the ItemsBrowser from the hosting activity's Mapper. It then
 * wires rename, delete and copy flows to their view handlers and hands them, with the item, to the
 * base dialog. A deleted item loses the offline-availability row and gains an undelete action when
 * allowed. The open-parent-folder action is left out while the browser displays versions. A
 * successful delete refreshes the search activity's results, and opening the parent folder
 * replaces the search screen with the file browser.
 */
package com.melterio.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cloudboxshare.R;
import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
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
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.MenuLinearLayout;
import com.melterio.fileBrowser.rename.DefaultRenameViewHandler;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.fileBrowser.rename.RenameUIFlow;

public class SearchItemActionDialog extends ItemActionsDialog {


    /**
     * Argument key for the result's index. Bundle.getInt yields 0 when the key is absent, so a
     * missing argument selects the first item.
     */
    public static final String ITEM_POSITION = "itemPosition";

    private int mItemPosition;
    private ItemsBrowser mItemsBrowser;
    private MelterioActivity mMelterioActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a MelterioActivity, and delete success further casts it to
        // SearchActivity.
        mMelterioActivity = (MelterioActivity) getActivity();
        Mapper mapper = mMelterioActivity.getMapper();
        mItemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        mItemPosition = getArguments().getInt(ITEM_POSITION);
        // The position indexes the ItemsBrowser's current contents, so the browser must still hold
        // the results the position came from.
        ItemInfo itemInfo = mItemsBrowser.getItemAtIndex(mItemPosition);
        DefaultItemActionsListener itemActionsListener = new DefaultItemActionsListener(mMelterioActivity, mapper);
        DefaultRenameViewHandler renameViewHandler = new DefaultRenameViewHandler(mMelterioActivity, mapper, null);
        // The rename handler is built without a listener because the flow needs the handler first.
        // The listener is attached on the next line, closing the loop.
        RenameContract.RenameActionListener renameActionListener = new RenameUIFlow(mapper, renameViewHandler, new BackgroundTaskMonitor());
        renameViewHandler.setRenameActionListener(renameActionListener);
        DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(mMelterioActivity);
        // After a successful delete, the search results are refreshed so the list reflects the
        // deletion.
        deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
            @Override
            public void onSuccess() {
                ((SearchActivity)mMelterioActivity).refreshResults(false);
            }
        });
        DeleteContract.DeleteActionListener deleteActionListener = new DeleteUIFlow(mapper, new DeleteViewHandler(deleteViewFragmentProxy), new BackgroundTaskMonitor());
        // Same two-step wiring as rename: the proxy exists before the flow it then reports to.
        deleteViewFragmentProxy.setActionListener(deleteActionListener);
        CopyViewFragmentProxy copyViewFragmentProxy = new DefaultCopyViewFragmentProxy(mMelterioActivity);
        // Unlike the rename and delete handlers, the copy view handler also receives the
        // ItemsBrowser.
        CopyContract.ActionsListener copyActionListener = new CopyUIFlows(mapper, new CopyViewHandler(copyViewFragmentProxy, mItemsBrowser), new BackgroundTaskMonitor());
        // Only the item, rename, delete and copy listeners are supplied; the last two slots are
        // passed null.
        setItemActionsListener(itemActionsListener, renameActionListener, deleteActionListener, copyActionListener, null, null);
        setItemInfo(mItemsBrowser, itemInfo, mItemPosition
                , new FileBrowserIconsPresenter(mMelterioActivity.getApplicationContext(), mapper));

        // For an item marked deleted, the offline-availability row is hidden and an undelete entry
        // may be added. Both changes edit the base dialog's content view before super.onCreateView
        // runs.
        if (itemInfo.isDeleted){
            View contentView = getContentView();

            LinearLayout offlineAvailableLayout = (LinearLayout) contentView.findViewById(R.id.offline_available_layout);
            offlineAvailableLayout.setVisibility(View.GONE);

            addUndeleteAction(contentView);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void addUndeleteAction(View contentView) {
        MenuLinearLayout.BottomMenuItem undelete = new MenuLinearLayout.BottomMenuItem(R.drawable.undelete, R.string.undelete);
        undelete.setOnCLickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the undelete request is passed on, so it closes
                // whatever the request's outcome.
                dismiss();
                mDeleteActionListener.itemUndeleteClick(mItemInfo);
            }
        });

        MenuLinearLayout fileActionsLayout = new MenuLinearLayout(getContext());
        fileActionsLayout.addAction(undelete);

        // The menu item is always built but is added to the layout only when the item's actions
        // allow undelete; menuItemsCount rises only in that case.
        if (mItemInfo.actionsAllowed.allowUndelete) {
            LinearLayout mainLayout = (LinearLayout) contentView.findViewById(R.id.mainMenuLayout);
            fileActionsLayout.createLayout();
            mainLayout.addView(fileActionsLayout);
            menuItemsCount++;
            View separator = new View(getContext());
            // The separator spans the menu width and is one pixel high, since LayoutParams sizes
            // are in pixels.
            separator.setLayoutParams((new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1)));
            separator.setBackgroundColor(getResources().getColor(R.color.separator));
            mainLayout.addView(separator);
        }
    }

    @Override
    @NonNull
    protected void setOpenParentFolderAction(View contentView) {
        MenuLinearLayout.BottomMenuItem openItem = openParentItem();

        MenuLinearLayout fileActionsLayout = new MenuLinearLayout(getContext());
        // The open-parent entry and its count are added only when shouldAddOpenItem is true, which
        // this class ties to the browser not displaying versions.
        if (shouldAddOpenItem()) {
            fileActionsLayout.addAction(openItem);

            menuItemsCount++;
            fileActionsLayout.createLayout();
            LinearLayout mainLayout = (LinearLayout) contentView.findViewById(R.id.mainMenuLayout);
            mainLayout.addView(fileActionsLayout);
        }
    }

    private MenuLinearLayout.BottomMenuItem openParentItem(){
        MenuLinearLayout.BottomMenuItem openParent = new MenuLinearLayout.BottomMenuItem(R.drawable.parent_folder, R.string.openParentFolder);
        openParent.setOnCLickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read again at click time rather than reused from onCreateView, so it
                // reflects the browser's contents at the moment of the click.
                ItemInfo itemInfo = mItemsBrowser.getItemAtIndex(mItemPosition);
                // The folder reset comes after the lookup because the lookup depends on what the
                // browser currently holds.
                resetItemBrowserToDefaults();
                Intent intent = new Intent(mMelterioActivity, FileBrowserActivity.class);
                // With CLEAR_TOP, an existing FileBrowserActivity in the task is brought forward
                // and the activities above it are closed, rather than a new one being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String parentPath = StringUtils.getParentPath(itemInfo.href);
                intent.putExtra("startHref", parentPath);
                mMelterioActivity.startActivity(intent);
                // The search activity finishes, so going back does not return to it.
                mMelterioActivity.finish();
            }
        });
        return openParent;
    }

    @Override
    protected boolean shouldAddOpenItem() {
        return !mItemsBrowser.isDisplayVersion();
    }

    private void resetItemBrowserToDefaults() {
        // changeFolder receives null so the browser drops the folder it was on before the search
        // screen is left.
        mItemsBrowser.changeFolder(null);
    }
}
