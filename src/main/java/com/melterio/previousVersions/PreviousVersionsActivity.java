package com.melterio.previousVersions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.previousVersions.GetPreviousVersionsList.FileVersion;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewActivity;
import com.melterio.views.BottomDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Lists the versions of a file or folder. A folder version picked here is returned to the caller
 * with RESULT_OK; file versions are previewed, opened, copied or restored from here.
 */
public class PreviousVersionsActivity extends MelterioActivity implements PreviousVersionsContract.View,
        RestoreVersionContract.ViewHandler {
    public static final String ITEM_INFO = "itemInfo";

    private ItemInfo mItemInfo;
    private PreviousVersionsPresenter mPresenter;
    private VersionsListAdapter mAdapter;

    public static Intent buildIntent(Context context, ItemInfo itemInfo) {
        Intent intent = new Intent(context, PreviousVersionsActivity.class);
        intent.putExtra(ITEM_INFO, itemInfo);
        return intent;
    }

    /**
     * The versions of the folder at href, which is given by the file browser as it is shown.
     */
    public static Intent buildIntentFolderVersions(Context context, String href) {
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.href = href;
        itemInfo.name = StringUtils.hrefToFileName(href);
        itemInfo.isFolder = true;
        return buildIntent(context, itemInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previous_versions_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
        getSupportActionBar().setTitle(R.string.versions);

        mItemInfo = (ItemInfo) getIntent().getSerializableExtra(ITEM_INFO);
        mPresenter = new PreviousVersionsPresenter(getMapper(), mItemInfo,
                new WeakReference<PreviousVersionsContract.View>(this));

        // The same offset the file browser applies to folder version dates.
        UserParamsStorage userParams = (UserParamsStorage) getMapper().getValueForKey(UserParamsStorage.class);
        mAdapter = new VersionsListAdapter(this, TimeZone.getDefault().getRawOffset() + userParams.getServerTimeZoneOffset());
        mAdapter.setmIconRes(FileBrowserIconsPresenter.getItemIcon(this, mItemInfo));
        mAdapter.setDeleted(mItemInfo.isDeleted);
        mAdapter.setPresenter(mPresenter);
        ((ListView) findViewById(R.id.previousVersionsList)).setAdapter(mAdapter);

        mPresenter.onActivityStarted();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the folder chooser of the copy action is forwarded; the passcode result is handled
        // above.
        if (requestCode == mPresenter.mCopyViewFragmentProxy.getFolderBrowserRequestCode()) {
            mPresenter.onSelectedDestFolder(requestCode, resultCode, data);
        }
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.previousVersionsProgressBar).setVisibility(View.GONE);
    }

    /**
     * The item name heads the list, then the current version and the older ones, each under its
     * own separator. The versions come sorted newest first.
     */
    @Override
    public void showVersionsList(ArrayList<FileVersion> versions, boolean isFolder) {
        mAdapter.setIsFolder(isFolder, mItemInfo.href);
        mAdapter.setTitle(mItemInfo.name);
        Boolean lastGroupIsCurrent = null;
        for (FileVersion version : versions) {
            if (lastGroupIsCurrent == null || lastGroupIsCurrent != version.current) {
                mAdapter.addSeparator(getString(version.current ? R.string.currentVersion : R.string.previousVersions));
                lastGroupIsCurrent = version.current;
            }
            mAdapter.addVersion(version, mItemInfo.name);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void leaveWithResult(Intent returnIntent, PreviousVersionsContract.UserActions userActions) {
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void previewVersion(String versionHref) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("href", versionHref);
        startActivity(intent);
    }

    @Override
    public void openInVersion(FileVersion version) {
        new DefaultItemActionsListener(this, getMapper())
                .itemOpenInClick(PreviousVersionsPresenter.removePrefixFromFullUrl(version.fullUrl));
    }

    @Override
    public void openActionsMenu(FileVersion version, String fileName) {
        VersionsDialog dialog = new VersionsDialog();
        dialog.setFileVersion(version, fileName);
        dialog.setPresenter(mPresenter);
        dialog.setItemInfo(mItemInfo);
        Bundle args = new Bundle();
        args.putInt(BottomDialog.LAYOUT_ID, R.layout.versions_actions_menu);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), BottomDialog.class.getName());
    }

    @Override
    public void exitActivity() {
        finish();
    }
}
