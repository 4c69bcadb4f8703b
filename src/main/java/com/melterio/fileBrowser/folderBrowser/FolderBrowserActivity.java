/*
 * Lets the user pick a destination folder for an operation such as move or upload, hosting a
 * FileBrowserFragment and returning the chosen folder's href as the activity result. The static
 * builders pack the launch parameters into extras, and onCreate reads them back in
 * getParamsFromIntent before it builds the presenter and the views. The fragment calls back
 * through ActivityActionsHandler: onOpenFolder enables or dims the new-folder icon and the choose
 * button according to FolderBrowserIconsPresenter, and updateTitle shows the folder name. Choose
 * returns RESULT_OK with the current folder and echoed item parameters; cancel returns
 * RESULT_CANCELED.
 */
package com.melterio.fileBrowser.folderBrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.AndroidMapperReplacer;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserFragment;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.createNew.CreateNewContract;
import com.melterio.initializer.MainAppInitializer;

public class FolderBrowserActivity extends MelterioActivity implements FileBrowserFragment.ActivityActionsHandler {

    /**
     * Key under which the result intent carries the href of the folder that was open when the
     * choose button was pressed.
     */
    public static final String RESULT_FOLDER_HREF = "folderHref";

    // Input Params
    private static final String OPERATION = "operation";
    private static final String SHARED_TRANSITION_NAME = "sharedTransitionName";
    private static final String IS_EXTERNAL = "isExternal";
    private static final String FORBIDDEN_PARENT_FOLDER = "forbiddenParentFolder";
    private static final String FORBIDDEN_CHILD_FOLDERS = "forbiddenChildFolder";
    private static final String IS_FOLDER = "isFOlder";
    private static final String START_HREF = "startHref"; // Empty is root

    private static final String NUMBER_OF_ITEMS = "numberOfItems";
    private static final String SELECT_FOLDER_TEXT = "selectFolderText";
    private static final String IS_MULTIPLE = "isMultiple";

    // Output Params
    public static final String RESULT_PARAM_ITEM_HREF = "resultParamItemHref";
    /**
     * These keys are used both in the launching intent and in the result intent, and the activity
     * echoes their values back unchanged so the caller can tell which item and command the chosen
     * folder belongs to.
     */
    public static final String RESULT_PARAM_ITEM_NAME = "resultParamItemName";
    public static final String RESULT_PARAM_CMD_TYPE = "resultParamCmdType";

    // Member Variables
    private int mNumberOfItems;
    /**
     * Used both as the prefix of the action description and as the choose-button label when no
     * select-folder text was supplied.
     */
    private String mOperation;
    private String mSelectFolderText;
    private String mSharedTransitionName;
    private boolean mIsExternal;
    /**
     * Never null after getParamsFromIntent; an empty string means there is no forbidden parent.
     */
    private String mForbiddenParentHref;
    /**
     * Never null after getParamsFromIntent; defaults to a single empty entry.
     */
    private String[] mForbiddenChildHref;
    private boolean mIsFolder;
    private String mStartHref;

    private int mResultParmaCmdType;
    private String mResultParmaItemHref;
    private String mResultParmaItemName;

    // Member Objects
    private FolderBrowserIconsPresenter mFolderBrowserIconsPresenter;
    /**
     * Holds either the replaced mapper, for external launches, or the superclass mapper; it is
     * assigned during getParamsFromIntent.
     */
    private Mapper mMapper;

    // UI Components
    private ImageView mNewFolderImage;
    private TextView mCurrentFolderTextView;
    private Button mChooseFolderButton;
    private FileBrowserFragment mFileBrowserFragment;

    /**
     * Builds the launch for a single item; when resultParams is null, no result extras are put, so
     * the result carries null href and name and a command type of 0.
     */
    public static Intent buildIntent(Context context, String operation, String sharedTransitionName,
                                     String startHref, boolean isFolder, String forbiddenParentFolder,
                                     String[] forbiddenChildFolder, ItemInfo resultParams, int resultParamCmdType) {
        Intent intent = new Intent(context, FolderBrowserActivity.class);
        intent.putExtra(OPERATION, operation);
        intent.putExtra(SHARED_TRANSITION_NAME, sharedTransitionName);
        intent.putExtra(FORBIDDEN_PARENT_FOLDER, forbiddenParentFolder);
        intent.putExtra(FORBIDDEN_CHILD_FOLDERS, forbiddenChildFolder);
        intent.putExtra(IS_FOLDER, isFolder);
        intent.putExtra(START_HREF, startHref);
        intent.putExtra(IS_EXTERNAL, false);

        if (resultParams != null) {
            intent.putExtra(RESULT_PARAM_ITEM_HREF, resultParams.href);
            intent.putExtra(RESULT_PARAM_ITEM_NAME, resultParams.name);
            intent.putExtra(RESULT_PARAM_CMD_TYPE, resultParamCmdType);
        }

        return intent;
    }

    /**
     * Builds the launch for an external upload: no forbidden folders are passed, so both default
     * to empty; no folder flag, so file wording is used; the custom label overrides the button
     * text; and the external flag triggers mapper replacement and post-authorization init.
     */
    public static Intent buildIntentForExternalUpload(Context context, String operation, String selectFolderText, int numberOfItems,
                                                      String sharedTransitionName, String startHref) {
        Intent intent = new Intent(context, FolderBrowserActivity.class);
        intent.putExtra(OPERATION, operation);
        intent.putExtra(SELECT_FOLDER_TEXT, selectFolderText);
        intent.putExtra(NUMBER_OF_ITEMS, numberOfItems);
        intent.putExtra(SHARED_TRANSITION_NAME, sharedTransitionName);
        intent.putExtra(START_HREF, startHref);
        intent.putExtra(IS_EXTERNAL, true);

        return intent;
    }

    /**
     * Builds the launch for several items: the item count is resultParams.length and only the
     * command type is echoed, so the result's item href and name come back null.
     */
    public static Intent buildIntentForMultiple(Context context, String operation, String sharedTransitionName,
                                                String startHref, String forbiddenParentFolder,
                                                String[] forbiddenChildFoldersArray, ItemInfo[] resultParams,
                                                int resultParamCmdType) {
        Intent intent = new Intent(context, FolderBrowserActivity.class);
        intent.putExtra(OPERATION, operation);
        intent.putExtra(SHARED_TRANSITION_NAME, sharedTransitionName);
        intent.putExtra(FORBIDDEN_PARENT_FOLDER, forbiddenParentFolder);
        intent.putExtra(FORBIDDEN_CHILD_FOLDERS, forbiddenChildFoldersArray);
        intent.putExtra(IS_MULTIPLE, true);
        intent.putExtra(START_HREF, startHref);
        intent.putExtra(IS_EXTERNAL, false);

        if (resultParams != null) {
            intent.putExtra(NUMBER_OF_ITEMS, resultParams.length);
            intent.putExtra(RESULT_PARAM_CMD_TYPE, resultParamCmdType);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_browser_activity);

        // Must run first, because the presenter constructor needs the mapper and the forbidden
        // hrefs, and the choose button needs mSelectFolderText.
        getParamsFromIntent();
        mFolderBrowserIconsPresenter = new FolderBrowserIconsPresenter(this, getMapper(), mForbiddenParentHref, mForbiddenChildHref);
        initNewFolderImage();
        initCancelButton();
        initCurrentFolderText();
        initActionDescriptionText();
        initChooseFolderButton();
        initToolbar();

        // Started after every view is initialised, because the fragment's callbacks such as
        // onOpenFolder and updateTitle touch those views.
        startFileBrowserFragment(mStartHref);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, for example to go up one folder; only when it
        // declines does the activity close normally.
        boolean handled = mFileBrowserFragment.handleBackButtonClick();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onAuthorized() {
        // Only external launches run the app initialiser, and they pass it the replaced mapper.
        if (mIsExternal) {
            MainAppInitializer appInitializer = new MainAppInitializer();
            appInitializer.afterAuthorizedInit(this, mMapper);
        }
    }

    @Override
    public Mapper getMapper() {
        if (mMapper == null) {
            AndroidMapperReplacer mapper = new AndroidMapperReplacer(this);
            mMapper = mapper.getReplaceMapper(super.getMapper());
        }

        return mMapper;
    }

    /**
     * ActivityActionsHandler interface implementation
     */
    @Override
    public void toggleToolbarIcon(boolean isRoot) {
        ActionBar actionBar = getSupportActionBar();

        // The up arrow is shown only below the root folder.
        if (actionBar != null) {
            setActionBarBackButton(this, !isRoot);
        }
    }

    @Override
    public void updateTitle(String folderName) {
        mCurrentFolderTextView.setText(StringUtils.naiveEllipsize(folderName, 20, 10));
    }

    /**
     * These fragment callbacks are left empty, so the picker ignores them.
     */
    @Override
    public void enableShowDeleted(boolean showDeleted) {
    }

    @Override
    public void toggleActivityForMultiSelection() {
    }

    @Override
    public void updateSelectedTitle(int size) {
    }

    @Override
    public void modifyPermittedActions(int actions, boolean anyDeletedItems, boolean enableBackupRestore) {
    }

    @Override
    public void onOpenFolder(String folderHref) {
        // The new-folder icon follows the create-folder rule alone, while the choose button also
        // requires that the current path is not forbidden.
        if (mFolderBrowserIconsPresenter.shouldAllowCreateFolder()) {
            enableView(mNewFolderImage);
        } else {
            disableView(mNewFolderImage);
        }

        // A folder destination is gated on create-folder permission, and a file destination on
        // create-file permission. For example, when moving folder "a/b", which is listed as a
        // forbidden child, opening "a/b/c" disables choose because "a/b/" occurs in its href.
        if (mIsFolder) {
            if (mFolderBrowserIconsPresenter.shouldAllowCreateFolder() && !mFolderBrowserIconsPresenter.isForbiddenPath()) {
                enableView(mChooseFolderButton);
            } else {
                disableView(mChooseFolderButton);
            }
        } else {
            if (mFolderBrowserIconsPresenter.shouldAllowCreateFile() && !mFolderBrowserIconsPresenter.isForbiddenPath()) {
                enableView(mChooseFolderButton);
            } else {
                disableView(mChooseFolderButton);
            }
        }
    }

    @Override
    public FileBrowserIconsPresenter getFileBrowserPresenter() {
        return mFolderBrowserIconsPresenter;
    }

    private void startFileBrowserFragment(String startHref) {
        // The tag is the class name, so a fragment restored by the fragment manager is found and
        // reused instead of a second one being added.
        String FRAGMENT_TAG = FileBrowserFragment.class.getName();

        mFileBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFileBrowserFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFileBrowserFragment = FileBrowserFragment.newInstance(startHref, null);
            fragmentTransaction.replace(R.id.fileBrowserFragment, mFileBrowserFragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    private void closeActivityWithSceneTransitionAnimation() {
        // On Lollipop and later the exit plays the shared-element transition back; older versions
        // just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    private void enableView(View view) {
        view.setEnabled(true);
        view.animate().alpha(1f).start();
    }

    private void disableView(View view) {
        view.setEnabled(false);
        // Disabled views are dimmed to 0.2 alpha as well as made unclickable.
        view.animate().alpha(0.2f).start();
    }

    private void getParamsFromIntent() {
        Intent intent = getIntent();
        mOperation = intent.getStringExtra(OPERATION);
        mSelectFolderText = intent.getStringExtra(SELECT_FOLDER_TEXT);
        // Only the external-upload builder supplies a label; otherwise the button shows the
        // operation text.
        if (mSelectFolderText == null) {
            mSelectFolderText = mOperation;
        }
        // Defaults to 1 because buildIntent never puts a count, so a single-item launch reads as
        // "1".
        mNumberOfItems = intent.getIntExtra(NUMBER_OF_ITEMS, 1);
        mSharedTransitionName = intent.getStringExtra(SHARED_TRANSITION_NAME);
        mStartHref = intent.getStringExtra(START_HREF);
        mForbiddenParentHref = intent.getStringExtra(FORBIDDEN_PARENT_FOLDER);
        if (mForbiddenParentHref == null) {
            // Normalised to an empty string because the presenter calls length() and equals() on
            // it.
            mForbiddenParentHref = "";
        }
        mForbiddenChildHref = intent.getStringArrayExtra(FORBIDDEN_CHILD_FOLDERS);
        if (mForbiddenChildHref == null) {
            // A missing array becomes one empty entry, because the presenter feeds the array
            // straight into Collections.addAll; the prefix check skips empty entries.
            mForbiddenChildHref = new String[]{""};
        }
        mIsFolder = intent.getBooleanExtra(IS_FOLDER, false);
        mResultParmaItemHref = intent.getStringExtra(RESULT_PARAM_ITEM_HREF);
        mResultParmaItemName = intent.getStringExtra(RESULT_PARAM_ITEM_NAME);
        mResultParmaCmdType = intent.getIntExtra(RESULT_PARAM_CMD_TYPE, 0);

        mIsExternal = intent.getBooleanExtra(IS_EXTERNAL, false);
        if (mIsExternal) {
            // After this, getMapper returns the replaced mapper for the rest of the activity's
            // life.
            getMapper(); // this will init the variable
        } else {
            // Setting the plain mapper here makes the later getMapper call skip the replacement.
            mMapper = super.getMapper();
        }
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.folderBrowserToolbar);
        mToolbar.setNavigationContentDescription("up");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the system back button, the toolbar arrow ignores the return value, so at
                // the root it does nothing instead of closing the activity.
                mFileBrowserFragment.handleBackButtonClick();
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initChooseFolderButton() {
        mChooseFolderButton = (Button) findViewById(R.id.folderBrowserChooseFolder);
        mChooseFolderButton.setText(mSelectFolderText.toUpperCase());
        mChooseFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Read at click time, so the result is whatever folder is open at that moment.
                String href = mFolderBrowserIconsPresenter.getCurrentFolderHref();
                returnIntent.putExtra(RESULT_FOLDER_HREF, href);
                returnIntent.putExtra(RESULT_PARAM_ITEM_HREF, mResultParmaItemHref);
                returnIntent.putExtra(RESULT_PARAM_ITEM_NAME, mResultParmaItemName);
                returnIntent.putExtra(RESULT_PARAM_CMD_TYPE, mResultParmaCmdType);

                setResult(Activity.RESULT_OK, returnIntent);
                closeActivityWithSceneTransitionAnimation();
            }
        });
    }

    private void initActionDescriptionText() {
        TextView actionDescriptionText = (TextView) findViewById(R.id.folderBrowserActionDescription);
        String test;
        if (mIsFolder) {
            // Folder wording ignores the count. File wording picks the singular string only when
            // the count is exactly 1, so operation "Move" with 3 items gives "Move 3 " followed by
            // the plural files string.
            test = mOperation + " " + mNumberOfItems + " " + getString(R.string.folderBrowserFolderTo);
        } else {
            String thePart = (1 == mNumberOfItems) ? getString(R.string.folderBrowserFileTo) : getString(R.string.folderBrowserFilesTo);
            test = mOperation + " " + mNumberOfItems + " " + thePart;
        }
        actionDescriptionText.setText(test);
    }

    private void initCurrentFolderText() {
        mCurrentFolderTextView = (TextView) findViewById(R.id.folderBrowserFolderName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Matching the launcher's transition name lets the folder-name view animate as a
            // shared element.
            mCurrentFolderTextView.setTransitionName(mSharedTransitionName);
        }
    }

    private void initCancelButton() {
        Button cancelButton = (Button) findViewById(R.id.folderBrowserCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns no data intent.
                setResult(Activity.RESULT_CANCELED);
                closeActivityWithSceneTransitionAnimation();
            }
        });
    }

    private void initNewFolderImage() {
        mNewFolderImage = (ImageView) findViewById(R.id.folderBrowserNewFolder);
        mNewFolderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileBrowserFragment.showNewFolderNameDialog(CreateNewContract.ErrorType.OK, null);
            }
        });
    }
}
