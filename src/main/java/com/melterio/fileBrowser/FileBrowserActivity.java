/*
 * Hosts the file-browsing screen: it places a FileBrowserFragment and drives the toolbar,
 * navigation drawer, floating action button and options menu around it, passing user actions on to
 * that fragment. onCreate builds the toolbar, drawer and icon presenter, and onPostCreate then
 * picks the starting href from the intent data or extras and opens the fragment. A version view
 * swaps the fab so it reopens the versions list, adds a dated subtitle, pads the toolbar and
 * reshapes the menu; resetVersionsView undoes every one of these steps. Multiple-selection mode
 * swaps in a second menu whose item visibility comes from a permission bitmask. Shared state such
 * as the ItemsBrowser and user parameters is fetched from getMapper() by class key each time it is
 * needed.
 */
package com.melterio.fileBrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewOnlyView;
import com.melterio.previousVersions.PreviousVersionsActivity;
import com.melterio.previousVersions.RestoreVersionContract;
import com.melterio.previousVersions.RestoreVersionFlow;
import com.melterio.search.SearchActivity;
import com.melterio.settings.SettingsActivity;
import com.melterio.sort.SortContract;
import com.melterio.sort.SortDialogFragment;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.upload.uploadManager.UploadsManagerActivity;
import com.melterio.views.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The fragment, the drawer flows and the restore-version flow call back into this activity through
 * the three interfaces it implements, so most public methods here are driven from those objects
 * rather than from the activity's own lifecycle.
 */
public class FileBrowserActivity extends MelterioActivity implements FileBrowserFragment.ActivityActionsHandler,
        DrawerUIFlows.UIActions, RestoreVersionContract.ViewHandler {
    /**
     * START_HREF and TOP_HREF are intent extras read in onPostCreate; LAST_HREF is the key under
     * which mLastHref is saved and restored across recreation.
     */
    public static final String START_HREF = "startHref";
    public static final String TOP_HREF = "topHref";
    public static final String LAST_HREF = "lastHref";

    /**
     * Assigned in startFileBrowserFragment, which first runs from onPostCreate; the fab listener,
     * back handling and activity results all call into it, so they depend on that call having
     * happened.
     */
    private FileBrowserFragment mFileBrowserFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;

    /**
     * Flipped only at the end of toggleActivityForMultiSelection; onCreateOptionsMenu reads it to
     * choose between the normal and the multi-selection menu.
     */
    private boolean mMultipleSelectionMode;
    /**
     * Last item handed to handleShowDeletedMenuItem; it is null when the current menu has no
     * show-deleted item, which enableShowDeleted checks for.
     */
    private MenuItem mShowDeletedMenuItem;
    private FloatingActionButton mFab;

    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private NavigationView mDrawerView;
    /**
     * Sort settings are loaded from UserParamsStorage in onResume, passed to the sort dialog as
     * its starting values, and overwritten when the dialog reports new ones.
     */
    private boolean mIsSortOrderIsAscending;
    private int mSortMethod;
    private DrawerUIFlows mDrawerUIFlows;
    /**
     * Last folder title from updateTitle, put back when multiple selection ends because the
     * selection count replaces the title during that mode.
     */
    private String mCurrentTitle;
    /**
     * Menu from the most recent onCreateOptionsMenu; stays null until the menu is first created,
     * which disableActionBarItems checks for.
     */
    private Menu mMenu;
    /**
     * Last icon state requested through toggleToolbarIcon; multiple selection forces the back
     * arrow, and leaving that mode reapplies this value.
     */
    private boolean mShowHamburger;
    private boolean isVersionView;

    public static final String REDIRECT_URL = "redirectUrl";
    public static final String IS_PREVIOUS_VERSION = "isPreviousVersion";

    /**
     * Folder href captured just before search is launched so the same folder can be reopened when
     * search returns; kept across recreation through onSaveInstanceState.
     */
    private String mLastHref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        // By default the fab triggers the fragment's new-item action; setAsVersionView replaces
        // this listener and resetVersionsView installs an identical one again.
        mFab = (FloatingActionButton) findViewById(R.id.fileBrowserFloatingAction);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileBrowserFragment.newActionCalled();
            }
        });
        initDrawerNavigationAndToolbar();

        mFileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, getMapper());

        // Only a recreated activity has a saved href; on first creation mLastHref stays null, so
        // onSaveInstanceState skips it.
        if (savedInstanceState != null) {
            mLastHref = savedInstanceState.getString(LAST_HREF, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is read until the user is authorized and no PIN check is pending.
        if (isAuthorized() && !shouldValidatePinCode()) {
            ((IdlingResourceTestsSync) getMapper().getValueForKey(IdlingResourceTestsSync.class)).resourceIsReady("fileBrowserActivity");

            //Prevent multiple opening of web intent url
            if (getIntent().getDataString() != null) {
                // onPostCreate branches on this same data string, choosing the link path when it
                // is set.
                getIntent().setData(null);
            }
            // Sort settings are reread on every resume, so a change stored while this screen was
            // in the background is shown when the sort dialog next opens.
            UserParamsStorage userParams = (UserParamsStorage) getMapper().getValueForKey(UserParamsStorage.class);
            mSortMethod = userParams.getSortMethod();
            mIsSortOrderIsAscending = userParams.getIsSortOrderAscending();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without intent data, the start extra is used, with "" when it is absent, and the top
        // href may stay null; with data, the data string itself is the href to open and the
        // shared-with-me folder becomes its top href.
        String startHref = getIntent().getStringExtra(START_HREF);
        String topHref = getIntent().getStringExtra(TOP_HREF);
        String href = startHref == null ? "" : startHref;
        if (getIntent().getDataString() == null) {
            startFileBrowserFragment(href, topHref);
        } else {
            UserParamsStorage userParamsStorage = (UserParamsStorage) getMapper().getValueForKey(UserParamsStorage.class);
            startFileBrowserFragment(getIntent().getDataString(), userParamsStorage.getSharedWithMeFolderHref());
        }
        // When the browser is already showing a folder version, the version view is restored along
        // with its subtitle date.
        ItemsBrowser browser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
        if (browser.isDisplayVersion()) {
            UserParamsStorage userParams = (UserParamsStorage) getMapper().getValueForKey(UserParamsStorage.class);
            Calendar calendar = new GregorianCalendar();
            TimeZone timeZone = calendar.getTimeZone();
            long gmtOffset = timeZone.getRawOffset();
            // The local raw offset (getRawOffset ignores daylight saving) plus the server offset
            // is subtracted from the version time. With a local offset of 7,200,000 ms and a
            // server offset of −3,600,000 ms, the total is 3,600,000, so one hour is removed
            // before formatting.
            long timeStampOffset = gmtOffset + userParams.getServerTimeZoneOffset();
            // Formats with the default locale as a month abbreviation, day, year and a 12-hour
            // time with an AM/PM marker.
            SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String formattedDate = df.format(browser.getFolderVersion().fileRelativeTime - timeStampOffset);
            setAsVersionView(formattedDate);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: leave multiple selection, else close an open drawer, else
        // let the fragment move up a folder, and only when the fragment declines let the activity
        // finish.
        if (mMultipleSelectionMode) {
            toggleActivityForMultiSelection();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fileBrowserDrawerLayout);

            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                boolean isHandled = mFileBrowserFragment.handleBackButtonClick();
                if (!isHandled) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mLastHref is null until a search has started or a saved value was restored, so nothing
        // is written before then.
        if (mLastHref != null) {
            outState.putString(LAST_HREF, mLastHref);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The multi-selection menu starts with every action visible through ACTION_ALL; later
        // calls to modifyPermittedActions narrow it as the selection changes.
        if (!mMultipleSelectionMode) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            mMenu = menu;

            // Offline, every item of the freshly inflated menu is hidden.
            disableActionBarItems(!isNetworkAvailable());
            handleShowDeletedMenuItem(menu.findItem(R.id.action_show_deleted));
        } else {
            getMenuInflater().inflate(R.menu.menu_main_multiple, menu);
            mMenu = menu;
            modifyPermittedActions(FileBrowserUIFlows.ACTION_ALL, false, false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the current menu has no show-deleted item;
        // handleShowDeletedMenuItem then just stores the null.
        handleShowDeletedMenuItem(menu.findItem(R.id.action_show_deleted));
        setMenuAsVersionView(mToolbar.getMenu());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        // Sort consumes the event and returns true directly; every other id also reaches the
        // superclass handler.
        if (id == R.id.action_sort) {
            SortDialogFragment sortDialogFragment = SortDialogFragment.newInstance(mSortMethod, mIsSortOrderIsAscending);
            sortDialogFragment.setUserActionListener(new SortContract.UserActionsListener() {
                @Override
                public void onSortParams(int sortMethod, boolean isSortOrderAscending) {
                    mSortMethod = sortMethod;
                    mIsSortOrderIsAscending = isSortOrderAscending;
                    mFileBrowserFragment.onSortParams(sortMethod, isSortOrderAscending);
                }
            }, getMapper());
            sortDialogFragment.show(getFragmentManager(), SortDialogFragment.class.getSimpleName());
            result = true;
        } else {
            if (id == R.id.action_search) {
                // The current folder is remembered so onActivityResult can reopen it when search
                // finishes.
                mLastHref = mFileBrowserIconsPresenter.getCurrentFolderHref();
                Intent intent = SearchActivity.buildIntent(this, mLastHref);
                startActivityForResult(intent, FileBrowserFragment.SEARCH_REQUEST_CODE);
            }
            if (id == R.id.action_show_deleted) {
                mFileBrowserFragment.toggleDeletedFiles();
                handleShowDeletedMenuItem(item);
            }
            if (id == R.id.action_select) {
                mFileBrowserFragment.enableMultipleSelection(-1);
            }
            ItemsBrowser itemsBrowser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
            // The versions item works as a toggle: inside a version view it reopens the live
            // folder by stripping the version part of the href and resets the view; otherwise it
            // opens the versions list for the current folder and waits for the result.
            if (id == R.id.action_versions) {
                if (isVersionView) {
                    mFileBrowserFragment.startFileBrowser(StringUtils.removeVersionPathFromHref(itemsBrowser.getHref()));
                    resetVersionsView();
                } else {
                    String currentFolder = itemsBrowser.getHref();
                    Intent versionsIntent = PreviousVersionsActivity.buildIntentFolderVersions(this, currentFolder);
                    startActivityForResult(versionsIntent, FileBrowserFragment.VERSIONS_REQUEST_CODE);
                }
            }
            if (id == R.id.action_restore) {
                // The restore flow receives this activity as its view handler.
                RestoreVersionContract.UserActionsListener restoreFlow = new RestoreVersionFlow(getMapper(), this);
                restoreFlow.onRestoreVersionClick(itemsBrowser.getFolderVersion());
            }

            // After a multi-selection action is handed to the fragment, the mode is left so the
            // normal menu and title come back.
            if (isMultipleSelectItem(item)) {
                mFileBrowserFragment.handleMultipleAction(item.getItemId());
                toggleActivityForMultiSelection();
            }

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True for the five action ids of the multi-selection menu.
     */
    private boolean isMultipleSelectItem(MenuItem item) {
        int itemNumber = item.getItemId();
        return itemNumber == R.id.copyMultiple ||
                itemNumber == R.id.moveMultiple ||
                itemNumber == R.id.offlineMultiple ||
                itemNumber == R.id.deleteMultiple ||
                itemNumber == R.id.openInMultiple;
    }

    /**
     * The item always offers the opposite of the browser's current state: while deleted files are
     * shown it reads as hide, otherwise as show.
     */
    private void handleShowDeletedMenuItem(MenuItem item) {
        mShowDeletedMenuItem = item;
        if (item != null) {
            ItemsBrowser browser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
            if (browser.getShowDeleted()) {
                item.setTitle(getString(R.string.action_hide_deleted));
                item.setIcon(R.drawable.hide_deleted);
            } else {
                item.setTitle(getString(R.string.action_show_deleted));
                item.setIcon(R.drawable.show_deleted);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment asks for the storage permission through this activity, so the answer is
        // handed on to it.
        mFileBrowserFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Search results reopen the remembered folder whatever the result code; version results
        // are used only when RESULT_OK.
        if (FileBrowserFragment.SEARCH_REQUEST_CODE == requestCode) {
            mFileBrowserFragment.startFileBrowser(mLastHref);
        } else if (requestCode == FileBrowserFragment.VERSIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String versionHref = data.getStringExtra("version_href");
            String versionDate = data.getStringExtra("version_date");
            // version_current defaults to true, so a result without that extra leaves the version
            // view.
            boolean isCurrentVersion = data.getBooleanExtra("version_current", true);
            if (!isCurrentVersion) {
                setAsVersionView(versionDate);
            } else {
                resetVersionsView();
            }
            mFileBrowserFragment.startFileBrowser(versionHref, versionDate);
        }
    }

    /**
     * Marks the version view, which updateTitle, setMenuAsVersionView and the versions menu item
     * read. The fab is changed to reopen the versions list for the current folder, and its result
     * comes back through onActivityResult.
     */
    private void setAsVersionView(String versionDate) {
        isVersionView = true;
        String pattern = getString(R.string.versionFrom);
        getSupportActionBar().setSubtitle(String.format(pattern, versionDate));
        mFab.setImageResource(R.drawable.versions_white);
        final FileBrowserActivity activity = this;
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemsBrowser itemsBrowser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
                String currentFolder = itemsBrowser.getHref();
                Intent versionsIntent = PreviousVersionsActivity.buildIntentFolderVersions(activity, currentFolder);
                startActivityForResult(versionsIntent, FileBrowserFragment.VERSIONS_REQUEST_CODE);
            }
        });
        changeToolbarHeight(true);
    }

    private void changeToolbarHeight(boolean expand) {
        // Expanding sets top and bottom margins from the folder-version dimensions; collapsing
        // sets both to zero. requestLayout makes the new margins take effect.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        int topPadding = expand ? (int) getResources().getDimension(R.dimen.folder_version_toolbar_pad_top) : 0;
        layoutParams.setMargins(0, topPadding, 0,
                expand ? (int) getResources().getDimension(R.dimen.folder_version_toolbar_pad_bottom) : 0);
        mToolbar.setLayoutParams(layoutParams);
        mToolbar.requestLayout();
    }

    /**
     * Each drawer entry closes the drawer first and then hands the click to DrawerUIFlows. Called
     * once from initDrawerNavigationAndToolbar, after the drawer is initialized.
     */
    public void setNavigationItemSelectedListener() {

        findViewById(R.id.fileBrowserNavigationOffline).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawer.closeDrawer(GravityCompat.START);
                    mDrawerUIFlows.onOfflineAccessClicked();
            }
        });

        findViewById(R.id.fileBrowserNavigationCloudDrive).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawer.closeDrawer(GravityCompat.START);
                    mDrawerUIFlows.onCloudDriveClicked();
            }
        });

        findViewById(R.id.fileBrowserNavigationBackups).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDrawer.closeDrawer(GravityCompat.START);
                        mDrawerUIFlows.onBackupsClicked();
                    }
                });

        findViewById(R.id.fileBrowserNavigationSharedWithMe).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawer.closeDrawer(GravityCompat.START);
                    mDrawerUIFlows.onSharedWithMeClicked();
                }
            });

        View setting = findViewById(R.id.fileBrowserNavigationSetting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.closeDrawer(GravityCompat.START);
                mDrawerUIFlows.onSettingsClicked();
            }
        });

        View uploads = findViewById(R.id.fileBrowserNavigationUploads);
        uploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.closeDrawer(GravityCompat.START);
                mDrawerUIFlows.onUploadsClicked();
            }
        });

        findViewById(R.id.fileBrowserNavigationUsers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.closeDrawer(GravityCompat.START);
                mDrawerUIFlows.onUsersClicked();
            }
        });
    }


    @Override
    public void toggleToolbarIcon(boolean shouldToggleIconToHamburger) {
        // The requested state is stored so toggleActivityForMultiSelection can restore it after
        // forcing the back arrow.
        mShowHamburger = shouldToggleIconToHamburger;
        toggleToolbarIconInternal(shouldToggleIconToHamburger);
    }

    private void toggleToolbarIconInternal(boolean shouldToggleIconToHamburger) {
        if (shouldToggleIconToHamburger) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            // With the drawer indicator disabled, the toggle's toolbar navigation listener set in
            // initDrawerNavigationAndToolbar handles taps and routes them to onBackPressed.
            setActionBarBackButton(this, false);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            setActionBarBackButton(this, true);
        }
    }

    @Override
    public void updateTitle(String title) {
        mCurrentTitle = title;
        getSupportActionBar().setTitle(title);
        // In a version view, the title is replaced by a decoded href segment when the href has
        // exactly three parts, or four when it starts with "backups". For example, "backups/a/b/c"
        // splits into 4 parts and uses "a" at index 1, while "x/y/z" splits into 3 and uses "x".
        // Hrefs of any other depth keep the given title.
        if (isVersionView) {
            ItemsBrowser itemsBrowser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
            String currentFolder = itemsBrowser.getHref();
            // check if we are in backups folder
            int hrefLength = 3;
            int folderNameIndex = 0;
            if (currentFolder.startsWith("backups")) {
                hrefLength++;
                folderNameIndex++;
            }
            String[] currentHrefParts = currentFolder.split("/");
            if (currentHrefParts.length == hrefLength) {
                getSupportActionBar().setTitle(StringUtils.decodeString(currentHrefParts[folderNameIndex]));
            }
        }
    }

    @Override
    public void onOpenFolder(String requestHref) {
        // An empty href is the root folder, where any version view is left.
        if ("".equals(requestHref)) {
            resetVersionsView();
        }
        // Each folder change rechecks the fab and the version items, then shows search and
        // versions only when the presenter allows them for this href.
        setFabVisibilty();
        setMenuAsVersionView(mToolbar.getMenu());
        MenuItem actionSearch = mToolbar.getMenu().findItem(R.id.action_search);
        if (actionSearch != null) {
            actionSearch.setVisible(mFileBrowserIconsPresenter.shouldShowSearchAction(requestHref));
        }

        MenuItem actionVersions = mToolbar.getMenu().findItem(R.id.action_versions);
        if (actionVersions != null) {
            actionVersions.setVisible(mFileBrowserIconsPresenter.shouldShowFolderVersionsAction(requestHref));
        }

    }

    /**
     * Undoes every step of setAsVersionView and clears the browser's displayed-version flag, so
     * onPostCreate and setFabVisibilty no longer see a version.
     */
    private void resetVersionsView() {
        changeToolbarHeight(false);
        getSupportActionBar().setSubtitle("");
        mFab.setImageResource(R.drawable.ic_add_white);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileBrowserFragment.newActionCalled();
            }
        });
        isVersionView = false;
        ((ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class)).setDiaplayVersion(false, null);
    }

    private void setFabVisibilty() {
        ItemsBrowser browser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
        // The fab shows only outside multiple selection, while online, and when the folder allows
        // creating a folder or file or a version is displayed.
        if (!mMultipleSelectionMode && isNetworkAvailable()
                && (mFileBrowserIconsPresenter.shouldAllowCreateFolder() ||
                mFileBrowserIconsPresenter.shouldAllowCreateFile() ||
                browser.isDisplayVersion())) {

            mFab.show();
        } else {
            mFab.hide();
        }
    }

    @Override
    public FileBrowserIconsPresenter getFileBrowserPresenter() {
        return mFileBrowserIconsPresenter;
    }

    @Override
    public void exitActivity() {
        // The restored version is the current one now: the version view is left as "current
        // version" in the menu leaves it.
        mFileBrowserFragment.startFileBrowser(StringUtils.removeVersionPathFromHref(((ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class)).getHref()));
        resetVersionsView();
    }

    @Override
    public void enableShowDeleted(boolean shouldEnabled) {
        if (mShowDeletedMenuItem != null) {
            mShowDeletedMenuItem.setEnabled(!shouldEnabled);
        }
    }

    @Override
    public void toggleActivityForMultiSelection() {
        // Branches on the mode being left. The flag flips only after invalidateOptionsMenu, and
        // onCreateOptionsMenu uses that flag to pick the menu, so it must hold the new value by
        // the time the menu is rebuilt. setFabVisibilty then reads the new value.
        if (!mMultipleSelectionMode) {
            // Entering the mode starts the title at one selected item and ends any swipe refresh
            // in the fragment.
            updateSelectedTitle(1);
            toggleToolbarIconInternal(false);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.secondaryColor)));
            mFileBrowserFragment.cancelSwipeRefresh();
        } else {
            toggleToolbarIconInternal(mShowHamburger);
            getSupportActionBar().setTitle(mCurrentTitle);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.navigationBackgroundColor)));
            mFileBrowserFragment.cancelMultipleSelection();
        }

        invalidateOptionsMenu();
        mMultipleSelectionMode = !mMultipleSelectionMode;
        setFabVisibilty();
    }

    @Override
    public void updateSelectedTitle(int numberOfSelectedItems) {
        // The count is turned into a string before it is placed into the title template.
        String template = getString(R.string.selectedTitleTemplate);
        getSupportActionBar().setTitle(String.format(template, String.valueOf(numberOfSelectedItems)));
    }

    @Override
    public void modifyPermittedActions(int currentPermittedActionsValue, boolean isDeletedSelection, boolean isOfflineSelection) {
        if ((currentPermittedActionsValue & FileBrowserUIFlows.ACTION_DELETE) == 0) {
            mMenu.findItem(R.id.deleteMultiple).setVisible(false);
        } else {
            mMenu.findItem(R.id.deleteMultiple).setVisible(true);
            if (isDeletedSelection) {
                mMenu.findItem(R.id.deleteMultiple).setIcon(R.drawable.undelete_white);
            } else {
                mMenu.findItem(R.id.deleteMultiple).setIcon(R.drawable.delete_white);
            }
        }

        if ((currentPermittedActionsValue & FileBrowserUIFlows.ACTION_MOVE) == 0) {
            mMenu.findItem(R.id.moveMultiple).setVisible(false);
        } else {
            mMenu.findItem(R.id.moveMultiple).setVisible(true);
        }

        if ((currentPermittedActionsValue & FileBrowserUIFlows.ACTION_MAKE_OFFLINE) == 0) {
            mMenu.findItem(R.id.offlineMultiple).setVisible(false);
        } else {
            mMenu.findItem(R.id.offlineMultiple).setVisible(true);
            if (isOfflineSelection) {
                mMenu.findItem(R.id.offlineMultiple).setIcon(R.drawable.remove_from_offline_white);
            } else {
                mMenu.findItem(R.id.offlineMultiple).setIcon(R.drawable.offline_sync_white);
            }
        }

        if ((currentPermittedActionsValue & FileBrowserUIFlows.ACTION_OPEN_IN) == 0) {
            mMenu.findItem(R.id.openInMultiple).setVisible(false);
        } else {
            mMenu.findItem(R.id.openInMultiple).setVisible(true);
        }

        if ((currentPermittedActionsValue & FileBrowserUIFlows.ACTION_COPY) == 0) {
            mMenu.findItem(R.id.copyMultiple).setVisible(false);
        } else {
            mMenu.findItem(R.id.copyMultiple).setVisible(true);
        }
    }

    @Override
    public void startFileBrowserFragment(String requestHref) {
        // The one-argument form passes no top href.
        startFileBrowserFragment(requestHref, null);
    }

    public void startFileBrowserFragment(String requestHref, String topHref) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String fragmentTag = FileBrowserFragment.class.getName();

        // A fragment already attached under this tag, as after recreation, is reused and pointed
        // at the new href; only when none exists is a new one created and committed.
        mFileBrowserFragment = (FileBrowserFragment) fragmentManager.findFragmentByTag(fragmentTag);

        if (mFileBrowserFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFileBrowserFragment = FileBrowserFragment.newInstance(requestHref, topHref);
            fragmentTransaction.replace(R.id.fileBrowserFragment, mFileBrowserFragment, fragmentTag);
            fragmentTransaction.commit();
        } else {
            mFileBrowserFragment.setTopHref(topHref);
            mFileBrowserFragment.startFileBrowser(requestHref);
        }
    }

    @Override
    public void startSettings() {
        Intent settingIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingIntent);
    }

    @Override
    public void startUploads() {
        Intent uploadsIntent = new Intent(this, UploadsManagerActivity.class);
        startActivity(uploadsIntent);
    }

    @Override
    public void startOfflineAccessActivity() {
        Intent offlineAccessIntent = new Intent(this, AvailableOfflineActivity.class);

        ItemsBrowser browser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);

        // The current folder is passed as the "current_folder" extra so the offline screen knows
        // where it was opened from.
        FolderInfo currentFolderInfo = browser.getCurrentFolderInfo();
        offlineAccessIntent.putExtra("current_folder", currentFolderInfo);

        startActivity(offlineAccessIntent);
    }

    private void initDrawerNavigationAndToolbar() {
        // The toolbar becomes the support action bar before the toggle is built on it, and
        // syncState runs last so the icon matches the drawer state.
        mToolbar = (Toolbar) findViewById(R.id.fileBrowserToolbar);
        mToolbar.setNavigationContentDescription("up");
        setSupportActionBar(mToolbar);

        mDrawerUIFlows = new DrawerUIFlows(getMapper(), this);

        mDrawerView = (NavigationView)findViewById(R.id.drawerNavigationView);
        mDrawer = (DrawerLayout) findViewById(R.id.fileBrowserDrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.fileBrowserNavigationDrawerOpen, R.string.fileBrowserNavigationDrawerClose);
        mDrawer.setDrawerListener(mDrawerToggle);

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mDrawerUIFlows.initDrawer();
        setNavigationItemSelectedListener();

        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerToggle.syncState();
    }

    @Override
    public void initDrawerHeader(byte[] avatarBytes, String initials, String firstName, String lastName, String email, Long maxQuotaBytes, Long usageBytes, boolean hasSharedWithMe, boolean hasUsers) {
        ProgressBar quotaUsageBar = (ProgressBar)findViewById(R.id.storageQuota);
        TextView avatarView = (TextView) findViewById(R.id.drawerAvatar);
        TextView username = (TextView) findViewById(R.id.username);
        TextView userEmail = (TextView)findViewById(R.id.email);
        TextView storageQuotaText = (TextView)findViewById(R.id.storageQuotaText);
        View sharedWithMe = findViewById(R.id.fileBrowserNavigationSharedWithMe);
        View users = findViewById(R.id.fileBrowserNavigationUsers);

        final int sharedWithMeQuotaRedPercentageThreshold = 95;
        username.setText(firstName + " " + lastName);
        userEmail.setText(email);
        if (hasSharedWithMe) {
            sharedWithMe.setVisibility(View.VISIBLE);
        } else {
            sharedWithMe.setVisibility(View.GONE);
        }

        if (hasUsers) {
            users.setVisibility(View.VISIBLE);
        } else {
            users.setVisibility(View.GONE);
        }

        // A maximum of −1 hides both the quota text and the bar.
        if (maxQuotaBytes == -1) {
            storageQuotaText.setVisibility(View.GONE);
            quotaUsageBar.setVisibility(View.GONE);
        } else {
            String usageText = FileBrowserPresenter.bytesToTextUnits(usageBytes);
            String maxQuotaText = FileBrowserPresenter.bytesToTextUnits(maxQuotaBytes);
            String storageQuotaStr = getString(R.string.storageQuota);

            storageQuotaStr = String.format(storageQuotaStr, usageText, maxQuotaText);
            storageQuotaText.setText(storageQuotaStr);

            // The percentage is truncated toward zero: 19 of 20 units gives 95, which reaches the
            // threshold and turns the bar red, while 18.9 of 20 gives 94 and does not.
            int usagePercentage = (int) (((double) usageBytes / maxQuotaBytes) * 100);

            quotaUsageBar.setProgress(usagePercentage);
            if (usagePercentage >= sharedWithMeQuotaRedPercentageThreshold) {
                Resources res = getResources();
                quotaUsageBar.setProgressDrawable(res.getDrawable(R.drawable.quota_progress_red));
            }
        }

        if (avatarBytes == null) {
            avatarView.setText(initials);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            bitmap = BitmapUtils.getCroppedBitmap(bitmap);
            avatarView.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    protected void disableActionBarItems(boolean shouldDisable) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fileBrowserFragment);
        if (f instanceof PreviewOnlyView) {
            shouldDisable = true;
        }
        if (mMenu != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                mMenu.getItem(i).setVisible(!shouldDisable);
            }
            // Shown again, restore and versions follow the version view, as onPrepareOptionsMenu
            // sets them.
            if (!shouldDisable) {
                setMenuAsVersionView(mMenu);
            }
        }
        setFabVisibilty();
    }

    /**
     * Acts only on a menu that contains the show-deleted item. In a version view it hides
     * show-deleted and select, shows restore unless the presenter reports a cloud or backup
     * folder, and turns versions into "current version". Otherwise it reverses each of these, and
     * the presenter decides whether versions is visible for the browser's href.
     */
    private void setMenuAsVersionView(Menu menu) {
        if (menu.findItem(R.id.action_show_deleted) != null) {
            if (isVersionView) {
                menu.findItem(R.id.action_show_deleted).setVisible(false);
                if (mFileBrowserIconsPresenter.isCloudFolder() || mFileBrowserIconsPresenter.isBackupFolder()) {
                    menu.findItem(R.id.action_restore).setVisible(false);
                } else {
                    menu.findItem(R.id.action_restore).setVisible(true);
                }
                menu.findItem(R.id.action_versions).setTitle(R.string.currentVersion).setIcon(R.drawable.versions_copy);
                menu.findItem(R.id.action_select).setVisible(false);
            } else {
                menu.findItem(R.id.action_show_deleted).setVisible(true);
                menu.findItem(R.id.action_restore).setVisible(false);
                ItemsBrowser browser = (ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class);
                menu.findItem(R.id.action_versions).setVisible(mFileBrowserIconsPresenter.shouldShowFolderVersionsAction(browser.getHref()));
                menu.findItem(R.id.action_versions).setTitle(R.string.versions).setIcon(R.drawable.previous_version);
                menu.findItem(R.id.action_select).setVisible(true);
            }
        }
    }
}
