/*
 * Shows a details screen for one browser item: its icon, its name, who last modified or created it
 * and when, its parent folder, and a file's size. onCreate resolves the item first, preferring one
 * attached to the intent over a lookup by index in the shared items browser. It closes the screen
 * if neither gives an item. Only then are the toolbar and views filled, since both read the
 * resolved item and the parent href derived from it.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;

import java.text.SimpleDateFormat;

public class FileDetailsActivity extends MelterioActivity {
    /**
     * Intent key shared by buildIntent and onCreate for the item's position in the browser list.
     */
    public static final String ITEM_INDEX = "itemIndex";

    private ItemInfo mItemInfo;
    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private String mParentHref;
    private Mapper mMapper;
    private Toolbar mToolbar;

    public static Intent buildIntent(Context context, int itemIndex) {
        Intent intent = new Intent(context, FileDetailsActivity.class);
        intent.putExtra(ITEM_INDEX, itemIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_details_activity);
        final Intent callerIntent = getIntent();
        // -1 is read when the caller set no index; the browser lookup still runs, and an attached
        // item can still supply the item.
        final int itemPosition = callerIntent.getIntExtra(ITEM_INDEX, -1);
        mMapper = getMapper();
        final ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        mFileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, mMapper);
        mItemInfo = itemsBrowser.getItemAtIndex(itemPosition);
        // An item passed with the intent takes precedence over the one from the browser
        final ItemInfo offlineItem = (ItemInfo) callerIntent.getSerializableExtra("extra_offline_item");
        if (offlineItem != null) {
            mItemInfo = offlineItem;
        }
        if (mItemInfo == null) {
            finish();
        } else {
            // The parent href must be set before initViews, because getParentFolder splits it.
            mParentHref = StringUtils.getParentFolder(mItemInfo.href);
            initToolbar();
            initViews();
        }
    }

    /**
     * Any lastActionType other than "Modify" or "Create", including null, yields "", which
     * initViews treats as no last action to show.
     */
    private String getActionType(ItemInfo itemInfo) {
        String actionType = "";
        if ("Modify".equals(itemInfo.lastActionType)) {
            actionType = getString(R.string.modifiedBy);
        } else if ("Create".equals(itemInfo.lastActionType)) {
            actionType = getString(R.string.createdBy);
        }
        return actionType;
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.headerIcon)).setImageResource(FileBrowserIconsPresenter.getItemIcon(this, mItemInfo));
        ((TextView)findViewById(R.id.headerName)).setText(mItemInfo.name);
        final String actionType = getActionType(mItemInfo);
        // With a known action type, the screen shows the user, the lastModified time on a 12-hour
        // clock with an AM/PM marker, and the user's initials; otherwise it hides the whole
        // last-action block and its separator.
        if (actionType.length() > 0) {
            ((TextView)findViewById(R.id.lastAction)).setText(actionType);
            ((TextView)findViewById(R.id.dudeName)).setText(mItemInfo.lastActionUser);
            final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a");
            final String actionDate = timeFormat.format(mItemInfo.lastModified);
            ((TextView)findViewById(R.id.actionDate)).setText(actionDate);
            final String initials = dudeNameInitials();
            ((TextView)findViewById(R.id.dudeAvatar)).setText(initials);
        } else {
            findViewById(R.id.lastActionDetails).setVisibility(View.GONE);
            findViewById(R.id.lastActionSeperator).setVisibility(View.GONE);
        }
        final String parentFolder = getParentFolder();
        ((TextView) findViewById(R.id.parentFolder)).setText(parentFolder);
        // Size is hidden for folders and for files whose size is null.
        if (mItemInfo.isFolder || mItemInfo.size == null) {
            findViewById(R.id.sizeTitle).setVisibility(View.GONE);
            findViewById(R.id.size).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.size)).setText(FileBrowserPresenter.bytesToTextUnits(mItemInfo.size));
        }
    }

    private String getParentFolder() {
        String parentFolder = "";
        // String.split drops trailing empty strings, so "/a/b/" gives ["", "a", "b"] and the name
        // is "b"; an empty href splits to [""], giving the root folder name, while a href of only
        // slashes splits to an empty array and leaves "".
        final String[] hrefParts = mParentHref.split("/");
        if (hrefParts.length > 0) {
            parentFolder = hrefParts[hrefParts.length - 1];
            if (parentFolder.length() > 0) {
                parentFolder = StringUtils.decodeString(parentFolder);
            } else {
                parentFolder = getResources().getString(R.string.root_folder_name);
            }
        }
        return parentFolder;
    }

    private String dudeNameInitials() {
        // Only the first two words count: "first middle last" gives "FM", and a single word gives
        // "".
        final String[] nameParts = mItemInfo.lastActionUser.trim().split(" +");
        String initials = "";
        if (nameParts.length >= 2) {
            final String firstName = nameParts[0];
            final String lastName = nameParts[1];
            // substring(0, 1) needs at least one character; trimming and splitting on runs of
            // spaces leaves no empty word.
            initials = firstName.substring(0, 1).toUpperCase() + lastName.substring(0, 1).toUpperCase();
        }
        return initials;
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(mToolbar);
        setActionBarBackButton(this, true);
        // updateTitle runs after setSupportActionBar so the folder or file title lands on this
        // toolbar.
        updateTitle();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow behaves like the system back button.
                onBackPressed();
            }
        });
    }

    private void updateTitle() {
        if (mItemInfo.isFolder) {
            getSupportActionBar().setTitle(R.string.folderDetailsHeader);
        } else {
            getSupportActionBar().setTitle(R.string.fileDetailsHeader);
        }
    }
}
