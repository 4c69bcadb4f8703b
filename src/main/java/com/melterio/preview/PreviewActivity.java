/*
 * Shows a swipeable preview of the files in the current item's folder, with a toolbar on top and a
 * bottom bar of actions (open in, delete or versions, public link, undelete). onCreate finds the
 * starting href and asks PreviewFlows to build the page list; PreviewFlows answers through
 * updateTypesAndStartPosition, which fills the pager adapter. mCurrentHref is the shared state:
 * page changes and successful deletes update it, then re-run the button setup and
 * denyOnlineActions so the bars match the item on screen. PreviewFlows is kept across recreation
 * by storing it in LeftLuggage in onDestroy when not finishing, and retrieving it in onCreate when
 * saved state exists.
 */
package com.melterio.preview;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cloudboxshare.R;
import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.core.LeftLuggage;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class PreviewActivity extends MelterioActivity implements PreviewFlows.BuildPreviewListUIHandler, PreviewViewPagerSingleTapDetector.SingleTapHandler,
        ItemActionsContract.ViewHandler {

    /**
     * Intent extra key for the href of the item to show first; onCreate uses it only when there is
     * no saved state.
     */
    public final static String HREF = "href";
    public final static String DELETED_FILE = "deleted_file";
    /**
     * Intent extra flag; when true the link and delete buttons are hidden on create and again on
     * every page change or delete.
     */
    public static final String AVAILABLE_OFFLINE_ACTIVITY = "available_offline_activity";

    /**
     * Bundle key under which mCurrentHref is saved in onSaveInstanceState and read back by
     * onCreate's restore path.
     */
    private final static String CURRENT_HREF = "currentHref";

    private PreviewFlows mPreviewFlows;
    /**
     * Href of the page now shown; every button handler and denyOnlineActions looks the item up by
     * it, so it must be updated before they run.
     */
    private String mCurrentHref;
    private PreviewViewPagerAdapter mAdapter;

    private Toolbar mToolbar;
    private LinearLayout mBottomBar;
    private PreviewViewPager mViewPager;
    /**
     * True while the toolbar and bottom bar are on screen; setBarsVisibility flips it after
     * starting each animation.
     */
    private boolean barsVisible = true;
    private DefaultItemActionsListener mItemActionsListener;
    private Mapper mMapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);
        boolean isFromOfflineActivity = getIntent().getBooleanExtra(AVAILABLE_OFFLINE_ACTIVITY, false);
        mMapper = getMapper();

        mToolbar = (Toolbar) findViewById(R.id.previewToolbar);
        initToolBar();

        mBottomBar = (LinearLayout) findViewById(R.id.previewBottomBar);
        mItemActionsListener = new DefaultItemActionsListener(this, mMapper);

        mViewPager = (PreviewViewPager) findViewById(R.id.previewPagerView);
        initViewPager(mViewPager);

        // On restore the href comes from saved state and PreviewFlows from LeftLuggage; if nothing
        // was stored, the null check below creates a fresh instance.
        if (savedInstanceState != null) {
            mCurrentHref = savedInstanceState.getString(CURRENT_HREF);

            LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
            mPreviewFlows = (PreviewFlows) leftLuggage.retrieve(this, PreviewFlows.class);
        } else {
            // Only a fresh start clears the ResourceCache; a restore keeps what it holds.
            mCurrentHref = getIntent().getStringExtra(HREF);
            final ResourceCache resourceCache = (ResourceCache) mMapper.getValueForKey(ResourceCache.class);
            resourceCache.clear();
        }

        if (mPreviewFlows == null) {
            mPreviewFlows = new PreviewFlows(mMapper);
        }

        final ItemsBrowser browser = mMapper.getValueForKey(ItemsBrowser.class);

        final ItemInfo itemInfo = browser.getItemByHref(mCurrentHref);
        // An href the ItemsBrowser does not know is reported as FILE_NOT_FOUND and nothing else is
        // set up; the init methods below read itemInfo fields directly, so they must stay in the
        // else branch.
        if (itemInfo == null) {

            handleException(EpicException.EpicErrorCode.FILE_NOT_FOUND, "");
        } else {
            // The page list is delivered later through updateTypesAndStartPosition, which fills
            // mAdapter.
            mPreviewFlows.buildListOfAllFilesToPreviewInContainingFolder(mCurrentHref, PreviewActivity.this);
            initOpenInButton();
            initDeleteButton();
            initPublicLinkButton();
            initUndeleteButton();
            if (isFromOfflineActivity || !isNetworkAvailable()) {
                denyOnlineActions(true);
            }

            updateTitle(mCurrentHref);
        }


    }

    /**
     * Reports the screen as ready to the test idling resource each time it resumes.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    protected void onResume() {
        super.onResume();
        ((IdlingResourceTestsSync) getMapper().getValueForKey(IdlingResourceTestsSync.class)).resourceIsReady("PreviewActivity");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(CURRENT_HREF, mCurrentHref);
    }

    /**
     * Stores PreviewFlows only when the activity is being destroyed for recreation, not when it is
     * finishing, so onCreate's restore path can retrieve it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
            leftLuggage.store(this, mPreviewFlows);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The info action needs a position, so the current href is turned into its index in
            // the ItemsBrowser before calling the listener.
            case R.id.action_info: {
                ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
                int itemPosition = itemsBrowser.getPositionByHref(mCurrentHref);
                mItemActionsListener.itemInfoClick(itemPosition);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Hands both lists to the adapter, moves the pager to startPosition, then notifies; the
     * adapter's page titles are later read back as hrefs.
     */
    @Override
    public void updateTypesAndStartPosition(List<PreviewFlows.FORMAT_TYPE> listOfTypes, List<String> listOfHref, int startPosition) {
        mAdapter.setListsOfTypesAndHref(listOfTypes, listOfHref);
        mViewPager.setCurrentItem(startPosition);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showOpenInDialog(String itemHref) {

    }

    /**
     * Forwards to handleServerException with the same code and data.
     */
    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        handleServerException(errorCode, errorData);
    }

    @Override
    public void onSingleTap() {
        setBarsVisibility();
    }

    public PreviewFlows getPreviewFlows() {
        return mPreviewFlows;
    }

    private void initToolBar() {
        mToolbar.setNavigationContentDescription("up");
        setSupportActionBar(mToolbar);
        setActionBarBackButton(this, true);
    }

    /**
     * Hiding moves the toolbar up by its bottom edge and the bottom bar down by the same distance;
     * e.g. with the toolbar's bottom at 56 px, the toolbar goes to -56 and the bottom bar to +56.
     * Showing returns both to 0.
     */
    private void setBarsVisibility() {
        if (barsVisible) {
            mToolbar.animate().translationY(-mToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            mBottomBar.animate().translationY(mToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } else {
            mToolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
            mBottomBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        }
        barsVisible = !barsVisible;
    }

    /**
     * Taps reach the detector twice: through setGestureDetector on the pager and through the touch
     * listener below.
     */
    private void initViewPager(final PreviewViewPager viewPager) {
        final GestureDetector gestureDetector = new GestureDetector(this, new PreviewViewPagerSingleTapDetector(this));
        viewPager.setGestureDetector(gestureDetector);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the pager still handles swipes
                // after the detector has seen it.
                return false;
            }
        });

        mAdapter = new PreviewViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The page title is the page's href; the title and the delete, undelete and
                // online-action states are then rebuilt for the new item.
                mCurrentHref = mAdapter.getPageTitle(position).toString();
                updateTitle(mCurrentHref);
                initDeleteButton();
                initUndeleteButton();
                denyOnlineActions(getIntent().getBooleanExtra(AVAILABLE_OFFLINE_ACTIVITY, false) || !isNetworkAvailable());

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing

            }
        });
    }

    /**
     * Uses the part after the last '/', passed through StringUtils.decodeString; e.g.
     * "/docs/a.pdf" gives "a.pdf". Because split drops trailing empty strings, "/docs/" gives
     * "docs".
     */
    private void updateTitle(String href) {
        String[] parts = href.split("/");
        String hrefTitle = StringUtils.decodeString(parts[parts.length - 1]);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(hrefTitle);
    }

    private void initOpenInButton() {
        ImageButton openIn = (ImageButton) findViewById(R.id.previewOpenIn);
        if (openIn != null) {
            openIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new open-in flow starts only when no OpenInFlowsUIHandler is registered
                    // for this href, so a click while one exists does nothing.
                    if (OpenInFlowsUIHandler.getByHref(mCurrentHref) == null) {
                        OpenInFlows openInFlows = new OpenInFlows(mMapper);
                        OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(PreviewActivity.this, mMapper);
                        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(getApplicationContext());
                        openInFlows.openInFile(mCurrentHref, openInUiHandler, backgroundDownloadHandler);
                    }
                }
            });
        }
    }

    /**
     * Three states: hidden for ReadOnly or PreviewOnly items, a previous-versions button for
     * deleted items, otherwise a delete button. The last two branches leave visibility to
     * denyOnlineActions.
     */
    private void initDeleteButton() {
        final ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        final ItemInfo itemInfo = itemsBrowser.getItemByHref(mCurrentHref);
        ImageButton delete = (ImageButton) findViewById(R.id.previewDelete);
        if ((delete != null) && ((itemInfo.permission == ItemInfo.Permission.ReadOnly) || (itemInfo.permission == ItemInfo.Permission.PreviewOnly))) {
            delete.setVisibility(View.GONE);
        } else if (itemInfo.isDeleted && delete != null) {
            delete.setImageResource(R.drawable.versions_white);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemActionsListener.viewPreviousVersions(itemInfo);
                }
            });
        } else if (delete != null) {
            delete.setImageResource(R.drawable.delete_white);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken at click time, so the success handler removes the page
                    // that was shown when delete was pressed.
                    final int itemToDeletePosition = mViewPager.getCurrentItem();
                    DefaultDeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(PreviewActivity.this);
                    deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
                        @Override
                        public void onSuccess() {
                            // If this was the only page the activity finishes. If the deleted page
                            // was the last index, the pager first steps back one; e.g. with 5
                            // pages, deleting index 4 moves to 3 before index 4 is removed.
                            // Deleting index 1 of 5 stays at 1, which then shows the old index 2.
                            int numberOfItems = mAdapter.getCount();
                            if (1 == numberOfItems) {
                                finish();
                            } else {
                                if (itemToDeletePosition >= numberOfItems - 1) {
                                    mViewPager.setCurrentItem(itemToDeletePosition - 1);
                                }
                                mAdapter.removeItem(itemToDeletePosition);
                                // Change mode is on only around this one notifyDataSetChanged
                                // call.
                                mAdapter.setChangeMode(true);
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setChangeMode(false);
                                // Re-reads the href from the pager's new current page and
                                // refreshes title and buttons as a page change would.
                                mCurrentHref = mAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
                                updateTitle(mCurrentHref);
                                initDeleteButton();
                                initUndeleteButton();
                                denyOnlineActions(getIntent().getBooleanExtra(AVAILABLE_OFFLINE_ACTIVITY, false) || !isNetworkAvailable());
                            }
                        }
                    });

                    // DeleteUIFlow reports through DeleteViewHandler to the proxy, so the proxy's
                    // success listener must be set before the flow starts; onItemDeleteClick then
                    // starts it with the href and its file name.
                    DeleteContract.DeleteActionListener deleteActionListener = new DeleteUIFlow(getMapper(), new DeleteViewHandler(deleteViewFragmentProxy), new BackgroundTaskMonitor());
                    deleteViewFragmentProxy.setActionListener(deleteActionListener);
                    deleteActionListener.onItemDeleteClick(mCurrentHref, StringUtils.hrefToFileName(mCurrentHref));

                }
            });
        }
    }

    /**
     * Only hides: the link is removed when the item may not get a public link or is deleted.
     * denyOnlineActions calls this after setting visibility, so these checks override it.
     */
    private void initPublicLinkButton() {
        ImageButton link = ((ImageButton) findViewById(R.id.previewLink));
        final ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);

        final ItemInfo itemInfo = itemsBrowser.getItemByHref(mCurrentHref);
        if (!itemInfo.actionsAllowed.createPublicLink || itemInfo.isDeleted) {
            link.setVisibility(View.GONE);
        } else {
            if (link != null) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemActionsListener.itemPublicLinksClick(itemInfo);
                    }
                });
            }
        }
    }

    /**
     * Used only for deleted items: it builds a restore flow and shows the button unless the item
     * is ReadOnly or PreviewOnly; non-deleted items always get the button hidden.
     */
    private void initUndeleteButton() {
        final ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        final ItemInfo itemInfo = itemsBrowser.getItemByHref(mCurrentHref);
        if (itemInfo.isDeleted) {
            DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(this);
            deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
                @Override
                public void onSuccess() {

                }
            });

            final DeleteContract.DeleteActionListener deletedRestoreActionListener = new DeleteUIFlow(getMapper(), new DeleteViewHandler(deleteViewFragmentProxy), new BackgroundTaskMonitor());
            ImageButton undeleteButton = (ImageButton) findViewById(R.id.previewUndelete);

            if ((undeleteButton != null) && ((itemInfo.permission == ItemInfo.Permission.ReadOnly) || (itemInfo.permission == ItemInfo.Permission.PreviewOnly))) {
                undeleteButton.setVisibility(View.GONE);
            } else if (undeleteButton != null) {
                undeleteButton.setVisibility(View.VISIBLE);
                undeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The restore request holds only mCurrentHref as read at click time and
                        // isFolder false, not the itemInfo looked up above.
                        ItemInfo itemInfo = new ItemInfo();
                        itemInfo.href = mCurrentHref;
                        itemInfo.isFolder = false;
                        deletedRestoreActionListener.itemUndeleteClick(itemInfo);

                    }
                });
            }
        } else {
            findViewById(R.id.previewUndelete).setVisibility(View.GONE);
        }
    }


    /**
     * A missing item is treated as read-only, so delete stays hidden. The link button follows
     * shouldHide and, when the item is known, is then re-checked by initPublicLinkButton.
     */
    private void denyOnlineActions(final boolean shouldHide) {
        ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        ItemInfo itemInfo = itemsBrowser.getItemByHref(mCurrentHref);
        boolean isReadonly;
        if (itemInfo != null) {
            isReadonly = ((itemInfo.permission == ItemInfo.Permission.ReadOnly) || (itemInfo.permission == ItemInfo.Permission.PreviewOnly));
        } else {
            isReadonly = true;
        }

        // The link follows shouldHide alone, while delete is also hidden for read-only items; e.g.
        // shouldHide false with a ReadOnly item shows the link (then re-checked below) and hides
        // delete.
        mBottomBar.findViewById(R.id.previewLink).setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        mBottomBar.findViewById(R.id.previewDelete).setVisibility(shouldHide || isReadonly ? View.GONE : View.VISIBLE);

        if (itemInfo != null) {
            initPublicLinkButton();
        }
    }

    /**
     * Here disabling means hiding (true) or showing (false) the link and delete buttons through
     * denyOnlineActions.
     */
    @Override
    protected void disableActionBarItems(final boolean shouldDisable) {
        denyOnlineActions(shouldDisable);
    }


}
