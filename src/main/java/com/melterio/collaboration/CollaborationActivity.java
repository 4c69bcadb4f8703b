/*
 * Runs the screen for viewing and changing who an item is shared with: it lists current
 * collaborators, searches users or groups, adds people by email, opens one collaborator in an edit
 * fragment and sends the invitations. onCreate reads the item info from the launching intent and
 * finds the views. The first onResume then builds the control, both adapters and the view handler,
 * and asks the control to load the item's collaborations. Focus on the search field switches the
 * recycler view to search results and attaches a delayed-search watcher; losing focus or pressing
 * back switches it back. The flags mInEditMode, mInSearchMode and mActionDoneWasClicked are shared
 * by the listeners, and back presses unwind edit mode first, then search mode, then hand off to
 * the control.
 */
package com.melterio.collaboration;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.CollaborationSearchType;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;

import java.lang.ref.WeakReference;

public class CollaborationActivity extends MelterioActivity implements CollaborationEditFragment.ActionsHandler {
    protected static final int EDIT_COLLABORATOR_CODE = 0;
    private static final String ITEM_INFO = "itemInfo";

    /**
     * Milliseconds a pause in typing must last before a search is sent; typing "ann" quickly sends
     * one search 700 ms after the last "n".
     */
    private static final int TEXT_CHANGED_DELAY = 700;
    private ImageView mClearSearchImg;
    private ImageView mSendInvitation;
    private EditText mSearchCollaborator;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private CollaborationAdapter mCollaborationAdapter;
    private SearchCollaboratorsAdapter mSearchAdapter;
    private TextWatcher mSearchTextWatcher;
    private String mItemName;          // Collaboration Item Name
    private String mItemUid;          // Collaboration Item UID
    private String mItemHref;          // Collaboration Item Href
    private ItemInfo mItemInfo;          // Collaboration Item Info
    /**
     * Search type of the selected tab: USERS from onResume, GROUPS when tab 1 is selected.
     */
    private CollaborationSearchType mCollaborationSearchType;
    private Handler mTextChangedHandler;
    private CollaborationViewHandler mViewHandler;
    private CollaborationContract.UserActionListener mCollaborationControl;
    /**
     * Set by the keyboard Done action so the focus loss that follows keeps search mode open; the
     * focus listener clears it again on that loss.
     */
    private boolean mActionDoneWasClicked = false;
    /**
     * Set once instance state is saved and cleared in onResume; doExit checks it so the default
     * back handling does not run after state was saved.
     */
    private boolean mOnSavedWasCalled = false;
    private Button mAddByEmailButton;
    private CollaborationEditFragment mEditFragment;
    private LinearLayout mSearchCollaboratorLayout;
    private boolean mInSearchMode;
    private boolean mInEditMode;

    /**
     * The item info travels as an extra under ITEM_INFO, and onCreate reads it back with
     * getSerializableExtra.
     */
    public static Intent buildIntent(MelterioActivity context, ItemInfo itemInfo) {
        Intent intent = new Intent(context, CollaborationActivity.class);
        intent.putExtra(ITEM_INFO, itemInfo);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collaboration_frame);
        Toolbar toolbar = (Toolbar) findViewById(R.id.collaborationToolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
        // The item info is required: the next lines read its name, href and cloudFolderInfo with
        // no null check.
        mItemInfo = (ItemInfo) getIntent().getSerializableExtra(ITEM_INFO);
        // The display name is shortened by naiveEllipsize with the arguments 23 and 10; the
        // shortened form also goes to the view handler.
        mItemName = StringUtils.naiveEllipsize(mItemInfo.name, 23, 10);
        mItemHref = mItemInfo.href;
        mItemUid = mItemInfo.cloudFolderInfo.uid;
        ((TextView) findViewById(R.id.itemName)).setText(mItemName);
        setTabs();
        mSearchCollaborator = (EditText) findViewById(R.id.searchCollaborator);
        mProgressBar = (ProgressBar) findViewById(R.id.collaborationProgressBar);
        mAddByEmailButton = (Button) findViewById(R.id.add_by_mail_btn);
        mSearchCollaboratorLayout = (LinearLayout) findViewById(R.id.search_collaborator_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.shared_with_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // One fragment instance is reused for every edit; openCollaborationEdit gives it fresh
        // params before each replace.
        mEditFragment = new CollaborationEditFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOnSavedWasCalled = false;

        // A null control means this is the first resume of this instance, so later resumes keep
        // the existing adapters, listeners and loaded data instead of reloading.
        if (mCollaborationControl == null) {
            mTextChangedHandler = new Handler();
            mCollaborationControl = new CollaborationControl(getMapper(), mItemInfo);
            mSearchAdapter = new SearchCollaboratorsAdapter(getMapper(), mCollaborationControl);
            mCollaborationAdapter = new CollaborationAdapter(getMapper(), mCollaborationControl, this, mItemInfo);
            mRecyclerView.setAdapter(mCollaborationAdapter);
            mViewHandler = new CollaborationViewHandler(this, mCollaborationAdapter, mSearchAdapter, mProgressBar, mItemName);
            // The control gets only a weak reference, so the mViewHandler field is what keeps the
            // view handler reachable.
            mCollaborationControl.setViewHandler(new WeakReference<CollaborationContract.ViewHandler>(mViewHandler));
            mClearSearchImg = (ImageView) findViewById(R.id.clearSearch);
            mSendInvitation = (ImageView) findViewById(R.id.sendInvitation);
            // The send icon starts half transparent; enableTheSendButton restores full opacity.
            mSendInvitation.setAlpha(0.5f);
            mCollaborationControl.openCollaborationView(mItemHref);
            mSearchCollaborator.setOnFocusChangeListener(getOnFocusChangeListener());
            mSearchCollaborator.setOnEditorActionListener(getKeyboardDoneHandler());
            mSearchTextWatcher = getSearchTextWatcher();
            mInSearchMode = false;
            mCollaborationSearchType = CollaborationSearchType.USERS;

            mClearSearchImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher if search mode attached it, which
                    // schedules a search for "" after the delay.
                    mViewHandler.cleanSearchResults();
                    mSearchCollaborator.setText("");
                }
            });
            mAddByEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current search text is handed over as the email to add.
                    mCollaborationControl.onAddByEmailClick(mSearchCollaborator.getText().toString());
                }
            });

            mSendInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the full share list and the newly added shares are taken from the
                    // adapter at the moment of the click.
                    mCollaborationControl.onSaveCollaboration(mCollaborationAdapter.getListShare(), mCollaborationAdapter.getNewlyAddedCollaboratorShares());
                }
            });
            showSharedWith();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mOnSavedWasCalled = true;
    }

    /**
     * The guard stops a second replace while an edit is open; back press or exitFromEditMode
     * clears the flag.
     */
    public void openCollaborationEdit(Share collaboratorShare, Collaborator owner, boolean newlyAdded) {
        if (!mInEditMode) {
            mInEditMode = true;
            mEditFragment.setParams(collaboratorShare, owner, mItemInfo.actionsAllowed, mCollaborationControl, newlyAdded);
            getSupportFragmentManager().beginTransaction().replace(R.id.collaboration_frame, mEditFragment).commit();
        }
    }

    public void enableTheSendButton() {
        mSendInvitation.setAlpha(1.0f);
    }

    public void exitFromSearchMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSearchCollaboratorLayout.setElevation(0);
        }
        mInSearchMode = false;
        // The watcher is removed before the text is cleared, so emptying the field here schedules
        // no search.
        mSearchCollaborator.removeTextChangedListener(mSearchTextWatcher);
        mViewHandler.showSearchCollaboratorsResults(null, false);
        mSearchCollaborator.setText("");
        mClearSearchImg.setVisibility(View.GONE);
        hideSoftKeyboard();
        mSearchCollaborator.clearFocus();
        findViewById(R.id.searchTextFrame).setVisibility(View.GONE);
        findViewById(R.id.collaborationListFrame).setPadding(0, 0, 0, 0);
        // Puts the shared-with adapter back in place of the search adapter.
        mRecyclerView.setAdapter(mCollaborationAdapter);
    }

    public void enterSearchMode(boolean doInitialSearch) {
        findViewById(R.id.searchTextFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.collaborationListFrame).setPadding(0,
                (int) getResources().getDimension(R.dimen.collaboration_list_margin), 0, 0);
        mSearchCollaborator.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchCollaborator, InputMethodManager.SHOW_IMPLICIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSearchCollaboratorLayout.setElevation(1);
            findViewById(R.id.searchTextFrame).setElevation(1);
        }
        mInSearchMode = true;
        // The watcher is removed before it is added on each entry and removed on each exit, so it
        // is attached at most once at a time.
        mSearchCollaborator.removeTextChangedListener(mSearchTextWatcher);
        mSearchCollaborator.addTextChangedListener(mSearchTextWatcher);
        mRecyclerView.setAdapter(mSearchAdapter);
        mViewHandler.cleanSearchResults();
        // This search is sent at once, without the delay; with "ann" in the field, switching tabs
        // re-runs it for the new search type.
        if (doInitialSearch || mSearchCollaborator.getText().toString().length() > 0) {
            mCollaborationControl.onSearchTextChanged(mSearchCollaborator.getText().toString(), mCollaborationSearchType, mItemUid);
        }
    }

    @NonNull
    private View.OnFocusChangeListener getOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus is what puts the screen into search mode.
                if (hasFocus) {
                    enterSearchMode(false);
                } else {
                    // A Done press keeps search mode open through this one focus loss; any other
                    // loss leaves it.
                    if (!mActionDoneWasClicked) {
                        exitFromSearchMode();
                    }
                    mActionDoneWasClicked = false;
                }
            }
        };
    }

    public TextView.OnEditorActionListener getKeyboardDoneHandler() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the field's default handling of the action run after the
                // flag is set.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mActionDoneWasClicked = true;
                }
                return false;
            }
        };
    }

    @NonNull
    private TextWatcher getSearchTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The clear icon shows only while the field has text.
                if (mSearchCollaborator.getText().toString().length() > 0) {
                    mClearSearchImg.setVisibility(View.VISIBLE);
                } else {
                    mClearSearchImg.setVisibility(View.GONE);
                }
                if (mTextChangedHandler != null) {
                    // Pending searches are cancelled first, so only the last edit within 700 ms
                    // triggers one: typing "a", "n", "n" 200 ms apart sends one search for "ann".
                    mTextChangedHandler.removeCallbacksAndMessages(null);
                }
                // mTextChangedHandler is created in onResume before the focus listener that
                // attaches this watcher, so it is set here.
                mTextChangedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The search type and text are read when the runnable runs, not when it
                        // was posted.
                        mCollaborationControl.onSearchTextChanged(s.toString(), mCollaborationSearchType, mItemUid);
                    }
                }, TEXT_CHANGED_DELAY);
            }

        };
    }

    /**
     * Clears the flag only; unlike onBackPressed it does not remove the fragment.
     */
    public void exitFromEditMode() {
        mInEditMode = false;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in order: close the editor, then leave search mode, then let the control
        // decide.
        if (mInEditMode) {
            getSupportFragmentManager().beginTransaction().remove(mEditFragment).commit();
            // Redraws the shared-with rows once the editor is gone.
            mCollaborationAdapter.notifyDataSetChanged();
            mInEditMode = false;
        } else if (mInSearchMode) {
            exitFromSearchMode();
        } else {
            mCollaborationControl.onBackClicked();
        }
    }

    public void doExit() {
        // Leaves through the default back handling only if state was not saved since the last
        // onResume.
        if (!mOnSavedWasCalled) {
            super.onBackPressed();
        }
    }

    public CollaborationContract.UserActionListener getCollaborationUserActionListener() {
        return mCollaborationControl;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // The press is consumed with no action here; sending runs from the click listener set
            // in onResume.
            case R.id.sendInvitation:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setTabs() {
        final TabLayout tabs = (TabLayout) findViewById(R.id.searchTabs);
        // The order of addTab sets the positions the switch below relies on: 0 for users, 1 for
        // groups.
        tabs.addTab(tabs.newTab().setText(R.string.search_users));
        tabs.addTab(tabs.newTab().setText(R.string.search_groups));
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        mCollaborationSearchType = CollaborationSearchType.USERS;
                        mSearchCollaborator.setHint(R.string.invite_by_name_or_email);
                        break;
                    case 1:
                        mCollaborationSearchType = CollaborationSearchType.GROUPS;
                        mSearchCollaborator.setHint(R.string.invite_by_group_or_email);
                        break;
                }
                // Selecting a tab enters search mode, which re-runs the search for any typed text
                // with the new type.
                enterSearchMode(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The ActionsHandler callbacks from the edit fragment are passed unchanged to the control.
     */
    @Override
    public void onResendCollaborator(Share collaboratorShare) {
        mCollaborationControl.onResendCollaboration(collaboratorShare);
    }

    @Override
    public void onRemoveCollaborator(Collaborator collaborator) {
        mCollaborationControl.onRemoveCollaborator(collaborator);
    }

    @Override
    public void onConfirmRemoveCollaborator(Collaborator collaborator) {
        mCollaborationControl.onRemoveCollaboratorConfirmed(collaborator);
    }

    @Override
    public void setItemWasChanged() {
        mCollaborationControl.setItemWasChanged();
    }

    /**
     * Ids with no view in the layout are ignored.
     */
    private void changeVisibleState(int viewId, boolean isVisible) {
        int visibleState = isVisible ? View.VISIBLE : View.GONE;
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibleState);
        }
    }

    /**
     * The three content panes are exclusive: each show method hides all of them, then reveals one.
     */
    private void hideAll() {
        changeVisibleState(R.id.no_match_layout, false);
        changeVisibleState(R.id.shared_with_recycler_view, false);
        changeVisibleState(R.id.collaborator_email_layout, false);
    }

    public void showAddByEmail() {
        hideAll();
        changeVisibleState(R.id.collaborator_email_layout, true);
    }

    public void showSharedWith() {
        hideAll();
        changeVisibleState(R.id.shared_with_recycler_view, true);
    }

    public void showNoMatch() {
        // showImage is always false, so the no-match image stays hidden.
        boolean showImage = false;
        ImageView noMatchImg = (ImageView) findViewById(R.id.no_match_img);
        noMatchImg.setVisibility(showImage ? View.VISIBLE : View.GONE);
        hideAll();
        changeVisibleState(R.id.no_match_layout, true);
    }

    public void removeActivity() {
        // Shows the edit fragment with the params it last received, leaving mInEditMode unchanged.
        getSupportFragmentManager().beginTransaction().replace(R.id.collaboration_frame, mEditFragment).commit();
    }
}
