package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.StringUtils;
import com.melterio.core.BaseMelterioActivity;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.offline.AvailableOfflineContract;
import com.melterio.previousVersions.RestoreVersionContract;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.views.BottomDialog;

/**
 * The actions sheet of one item: a header with the item, the available-offline switch and the
 * actions the item allows. An action whose listener was not given is not shown. Inside a folder
 * version (the fromVersion argument) only open in, copy, restore and details remain.
 * setItemActionsListener and setItemInfo must be called before the sheet is shown.
 */
public class ItemActionsDialog extends BottomDialog {
    public static final String FROM_VERSION = "fromVersion";
    public static final String VERSION_DATE = "versionDate";

    /**
     * The largest file that can be made available offline, as in multiple selection.
     */
    private static final long MAX_OFFLINE_FILE_SIZE = 20 * 1024 * 1024;

    protected ItemInfo mItemInfo;
    protected DeleteContract.DeleteActionListener mDeleteActionListener;
    /**
     * The number of action rows, subclass rows included; the sheet opens tall enough for all.
     */
    protected int menuItemsCount;

    private ItemActionsContract.ItemActionsListener mItemActionsListener;
    private RenameContract.RenameActionListener mRenameActionListener;
    private CopyContract.ActionsListener mCopyActionListener;
    private AvailableOfflineContract.UserActionsListener mAvailableOfflineListener;
    private RestoreVersionContract.UserActionsListener mRestoreVersionListener;
    private ItemsBrowser mItemsBrowser;
    private int mItemPosition;
    private FileBrowserIconsPresenter mIconsPresenter;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public ItemActionsDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework without its item, the sheet dismisses itself.
        if (mItemInfo == null) {
            dismiss();
            return null;
        }
        View contentView = getContentView();
        // Arguments must have been set; a missing FROM_VERSION reads as false.
        boolean fromVersion = getArguments().getBoolean(FROM_VERSION);
        String versionDate = getArguments().getString(VERSION_DATE);

        ((ImageView) contentView.findViewById(R.id.itemActionsIcon))
                .setImageResource(FileBrowserIconsPresenter.getItemIcon(getContext(), mItemInfo));
        ((TextView) contentView.findViewById(R.id.itemActionsName)).setText(mItemInfo.name);
        ((TextView) contentView.findViewById(R.id.itemActionsDetails))
                .setText(fromVersion ? getString(R.string.versionFrom, versionDate) : getItemDetails());

        setOfflineSwitch(contentView, fromVersion);
        setOpenParentFolderAction(contentView);

        MenuLinearLayout menu = new MenuLinearLayout(getContext());
        // A deleted item outside a version gets no item actions; at most the versions row, since
        // details are excluded for it below.
        if (fromVersion) {
            addVersionItemActions(menu, versionDate);
        } else if (!mItemInfo.isDeleted) {
            addItemActions(menu);
        }
        if (!fromVersion && mItemInfo.actionsAllowed.versioning) {
            addAction(menu, R.drawable.previous_version, R.string.versions, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.viewPreviousVersions(mItemInfo);
                }
            });
        }
        // Details read the item from the browser by position, which holds only where the item
        // came from the browser (not in the offline list), also after the folder is listed again.
        ItemInfo listed = mItemsBrowser.getItemAtIndex(mItemPosition);
        if (!mItemInfo.isDeleted && listed != null && mItemInfo.href.equals(listed.href)) {
            addAction(menu, android.R.drawable.ic_menu_info_details, R.string.menu_info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.itemInfoClick(mItemPosition);
                }
            });
        }
        // Must run after every row has been added.
        menu.createLayout();
        ((LinearLayout) contentView.findViewById(R.id.mainMenuLayout)).addView(menu);

        // The sheet opens collapsed; peeking as high as the header, the switch and every row
        // shows all actions at once.
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.bottom_menu_item_height);
        // Needs the content view's parent to carry a BottomSheetBehavior. The peek is three rows
        // more than the action count, e.g. 5 actions with 48 px rows peek at 48 * 8 = 384 px.
        BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(rowHeight * (menuItemsCount + 3));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setItemActionsListener(ItemActionsContract.ItemActionsListener itemActionsListener,
                                       RenameContract.RenameActionListener renameActionListener,
                                       DeleteContract.DeleteActionListener deleteActionListener,
                                       CopyContract.ActionsListener copyActionListener,
                                       AvailableOfflineContract.UserActionsListener availableOfflineListener,
                                       RestoreVersionContract.UserActionsListener restoreVersionListener) {
        mItemActionsListener = itemActionsListener;
        mRenameActionListener = renameActionListener;
        mDeleteActionListener = deleteActionListener;
        mCopyActionListener = copyActionListener;
        mAvailableOfflineListener = availableOfflineListener;
        mRestoreVersionListener = restoreVersionListener;
    }

    /**
     * @param itemPosition the item's index in the items browser, or in the offline list
     */
    public void setItemInfo(ItemsBrowser itemsBrowser, ItemInfo itemInfo, int itemPosition,
                            FileBrowserIconsPresenter iconsPresenter) {
        mItemsBrowser = itemsBrowser;
        mItemInfo = itemInfo;
        mItemPosition = itemPosition;
        mIconsPresenter = iconsPresenter;
    }

    /**
     * Adds an "open parent folder" row where the item is shown away from its folder. The browser
     * already shows the parent, so this sheet adds none.
     */
    protected void setOpenParentFolderAction(View contentView) {
    }

    /**
     * Whether an "open parent folder" row fits; never in the browser.
     */
    protected boolean shouldAddOpenItem() {
        return false;
    }

    /**
     * Adds a row that closes the sheet and then runs the action.
     */
    protected void addAction(MenuLinearLayout menu, int iconRes, int labelRes, final View.OnClickListener action) {
        MenuLinearLayout.BottomMenuItem item = new MenuLinearLayout.BottomMenuItem(iconRes, labelRes);
        item.setOnCLickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the action runs, whatever the action opens.
                dismiss();
                action.onClick(v);
            }
        });
        menu.addAction(item);
        // Counted here so the peek height includes every row added through addAction, subclass
        // rows too.
        menuItemsCount++;
    }

    private void addItemActions(MenuLinearLayout menu) {
        // Rename, move and delete need write permission; copy does not, so a read-only item can
        // still be copied.
        boolean readWrite = mItemInfo.permission == ItemInfo.Permission.ReadWrite;
        ItemInfo.ActionsAllowed actionsAllowed = mItemInfo.actionsAllowed;

        if (!mItemInfo.isFolder) {
            addOpenInAction(menu);
        }
        // Updating is offered only for files already available offline.
        if (!mItemInfo.isFolder && isAvailableOffline()) {
            addAction(menu, R.drawable.refresh, R.string.itemActionUpdateOffline, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.updateOfflineFile(mItemInfo, v.getContext());
                    refreshOfflineList();
                }
            });
        }
        if (actionsAllowed.createPublicLink) {
            addAction(menu, android.R.drawable.ic_menu_share, R.string.itemActionPublicLinks, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.itemPublicLinksClick(mItemInfo);
                }
            });
        }
        if (actionsAllowed.manageSharing) {
            addAction(menu, R.drawable.team_icon, R.string.itemActionCollaborators, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.collaboratorsClicked(mItemInfo);
                }
            });
        }
        if (mRenameActionListener != null && readWrite) {
            addAction(menu, android.R.drawable.ic_menu_edit, R.string.alertDialogRename, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRenameActionListener.itemRenameClick(mItemInfo);
                }
            });
        }
        if (mCopyActionListener != null && readWrite && actionsAllowed.move) {
            addAction(menu, android.R.drawable.ic_menu_directions, R.string.move, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCopyActionListener.itemMoveClick(mItemInfo);
                }
            });
        }
        if (mCopyActionListener != null && actionsAllowed.copy) {
            addCopyAction(menu);
        }
        if (mDeleteActionListener != null && readWrite && actionsAllowed.delete) {
            addAction(menu, android.R.drawable.ic_menu_delete, R.string.menu_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete listener gets both the href and the file name taken from it.
                    mDeleteActionListener.onItemDeleteClick(mItemInfo.href, StringUtils.hrefToFileName(mItemInfo.href));
                }
            });
        }
    }

    /**
     * An item inside a folder version can only be read, copied out or restored to its folder.
     */
    private void addVersionItemActions(MenuLinearLayout menu, final String versionDate) {
        if (!mItemInfo.isFolder) {
            addOpenInAction(menu);
        }
        if (mCopyActionListener != null && mItemInfo.actionsAllowed.copy) {
            addCopyAction(menu);
        }
        if (mRestoreVersionListener != null) {
            addAction(menu, R.drawable.undelete, R.string.menu_restore_version, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GetPreviousVersionsList.FileVersion version = new GetPreviousVersionsList.FileVersion();
                    version.fullUrl = mItemInfo.href;
                    version.isFolder = mItemInfo.isFolder;
                    // The restore conflict sheet shows the date of the folder version.
                    version.timeStamp = versionDate;
                    // Both fields get the same text.
                    version.stringTimeStamp = versionDate;
                    mRestoreVersionListener.onRestoreVersionClick(version);
                }
            });
        }
    }

    private void addOpenInAction(MenuLinearLayout menu) {
        addAction(menu, android.R.drawable.ic_menu_send, R.string.menu_open_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemActionsListener.itemOpenInClick(mItemInfo.href);
            }
        });
    }

    private void addCopyAction(MenuLinearLayout menu) {
        addAction(menu, R.drawable.versions_copy, R.string.copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCopyActionListener.itemCopyClick(mItemInfo);
            }
        });
    }

    /**
     * As in multiple selection, deleted items, folders, files of unknown size and files over 20 MB
     * cannot be made available offline.
     */
    private void setOfflineSwitch(View contentView, boolean fromVersion) {
        View offlineLayout = contentView.findViewById(R.id.offline_available_layout);
        if (fromVersion || mItemInfo.isDeleted || mItemInfo.isFolder
                || mItemInfo.size == null || mItemInfo.size > MAX_OFFLINE_FILE_SIZE) {
            offlineLayout.setVisibility(View.GONE);
            return;
        }

        CompoundButton offlineSwitch = (CompoundButton) contentView.findViewById(R.id.offlineSwitch);
        // Checked before the listener is set, so showing the state starts no download.
        offlineSwitch.setChecked(isAvailableOffline());
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read before dismiss, since a dismissed fragment can lose its context.
                Context context = getContext();
                dismiss();
                mItemActionsListener.itemOfflineSwitchChange(mItemInfo, isChecked, context);
                refreshOfflineList();
            }
        });
    }

    private boolean isAvailableOffline() {
        // The host activity must be a BaseMelterioActivity, or this cast throws.
        SharedPreferencesOfflineAccessStorage offlineStorage = ((BaseMelterioActivity) getActivity()).getMapper()
                .getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        return offlineStorage.hasHref(mItemInfo.href);
    }

    /**
     * The list showing the item redraws its offline state; a host without a list gives none.
     */
    private void refreshOfflineList() {
        if (mAvailableOfflineListener != null) {
            mAvailableOfflineListener.refreshOfflineList();
        }
    }

    /**
     * Size and last change for a file, last change for a folder.
     */
    private String getItemDetails() {
        StringBuilder details = new StringBuilder();
        if (!mItemInfo.isFolder && mItemInfo.size != null) {
            // Folders never show a size, and a file with an unknown size shows only its last
            // change.
            details.append(FileBrowserPresenter.bytesToTextUnits(mItemInfo.size));
        }
        if (mItemInfo.lastModified != null) {
            // The separator goes only between two parts, e.g. a size and a date; a single part
            // shows alone.
            if (details.length() > 0) details.append(" \u2022 ");
            details.append(mIconsPresenter.getLastModifiedString(mItemInfo));
        }
        return details.toString();
    }
}
