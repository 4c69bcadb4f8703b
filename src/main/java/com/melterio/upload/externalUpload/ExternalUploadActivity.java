/*
 * Receives files shared from other apps through SEND or SEND_MULTIPLE intents and uploads them to
 * a chosen remote folder. For one file, onResume builds a form with an editable name, the target
 * folder, and upload, cancel and change-folder buttons. The folder picker's result arrives in
 * onActivityResult, which runs before the next onResume calls init again. For several files, init
 * opens the folder browser directly, and onActivityResult uploads each URI under its content name
 * and then finishes. Each upload goes through ExternalUploadFlows, which may ask for storage
 * permission first; the grant comes back through onRequestPermissionsResult to the handler kept in
 * mStoragePermissionHandler.
 */
package com.melterio.upload.externalUpload;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;

public class ExternalUploadActivity extends MelterioActivity implements ExternalUploadFlows.UIActionsHandler {
    /**
     * Bundle key that keeps mAlreadyHandleMultiple across recreation, so the multi-file folder
     * browser is not opened a second time.
     */
    public static final String ALREADY_HANDLE_MULTIPLE = "alreadyHandleMultiple";
    /**
     * The request codes tell onActivityResult whether the folder was picked for the single-file
     * form or for a batch of shared files.
     */
    private static final int CHOOSE_FOLDER_SINGLE_REQUEST_CODE = 1;
    private static final int CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE = 2;
    private static final String TRANSITION_NAME = "externalUploadToFolderBrowser";

    private Mapper mMapper;
    /**
     * Href of the target folder. It is null until init loads the home folder or a folder is
     * picked, and "" when there is no home folder, which keeps upload disabled.
     */
    private String mHref;
    private EditText mFileNameView;
    private TextSwitcher mCurrentFolderTextView;
    private Button mUploadButton;
    /**
     * Name typed for, or derived from, the single file. onPause and the change-folder click copy
     * the field into it, so the next onResume restores that text instead of the content name.
     */
    private String mFileName;
    private MelterioStoragePermissionHandler mStoragePermissionHandler;
    private boolean mAlreadyHandleMultiple;
    private ArrayList<Uri> mFileUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_upload_activity);

        if (isAuthorized()) {
            if (savedInstanceState == null) {
                mAlreadyHandleMultiple = false;
            } else {
                mAlreadyHandleMultiple = savedInstanceState.getBoolean(ALREADY_HANDLE_MULTIPLE, false);
            }
            // An empty name tells init to take the shared content's own name.
            mFileName = "";

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isAuthorized()) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAuthorized()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Any other action, or a share without EXTRA_STREAM, gets a toast and the activity
            // closes.
            if (action != null && (action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SEND))
                    && intent.hasExtra(Intent.EXTRA_STREAM)) {
                init(intent, action);
                // Runs on every resume, so coming back from the folder picker refills the field
                // from mFileName.
                if (mFileName != null) {
                    initFileNameText(mFileName);
                }
            } else {
                String message = getString(R.string.canNotHandleContent);
                showToastMessage(message);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mFileNameView stays null until onResume has built the form, so a pause before that
        // leaves mFileName unchanged.
        if (null != mFileNameView) {
            mFileName = mFileNameView.getText().toString();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending message that the external-services listener holds for the
        // file-transfer service once the activity is destroyed.
        Logger.log(Logger.DEBUG, "GDTransferFileService", "onDestroy ExternalUploadActivity removePendingMessage");
        ((ExternalServicesListener) getMapper().getValueForKey(ExternalServicesListener.class)).removePendingMessage("com.good.gdservice.transfer-file");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ALREADY_HANDLE_MULTIPLE, mAlreadyHandleMultiple);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MelterioStoragePermissionHandler.STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mStoragePermissionHandler.onPermissionAcquired();
                } else {
                    String noPermission = getString(R.string.storagePermissionNoPermission);
                    showToastMessage(noPermission);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (CHOOSE_FOLDER_SINGLE_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The picker returns the chosen folder under "folderHref". The upload button
                // exists only on the single-file form, so it is null-checked.
                mHref = data.getStringExtra("folderHref");
                if (null != mUploadButton) {
                    mUploadButton.setEnabled(true);
                    // Raises the alpha that init dimmed to 0.2 when no folder was known.
                    mUploadButton.animate().alphaBy(1).start();
                    String folderName = StringUtils.hrefToFileName(mHref);
                    mCurrentFolderTextView.setText(StringUtils.naiveEllipsize(folderName, 25, 10));
                }
            }
        } else if (CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // mMapper is fetched here because init does not set it on the multi-file path.
                mMapper = getMapper();
                mHref = data.getStringExtra("folderHref");
                // After recreation mFileUris is null when this runs, so the list is read again
                // from the launching intent.
                if (null == mFileUris) {
                    mFileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
                // Every URI goes to the same folder, under the name its retriever reports.
                for (Uri uri : mFileUris) {
                    UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory =
                            (UploadContentParamsRetriever.Factory) mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
                    UploadContentParamsRetriever uploadContentParamsRetriever =
                            uploadContentParamsRetrieverFactory.createNewInstance(uri.toString());
                    uploadFile(uri.toString(), uploadContentParamsRetriever.getContentName());
                }
            }
            // Finishes whether or not a folder was chosen, so cancelling the picker ends the whole
            // share.
            finish();
        }
    }

    @Override
    public void close() {
        // Called by ExternalUploadFlows once the upload has been handed to the background handler.
        onBackPressed();
    }

    private void initChangeFolderButton() {
        Button changeFolder = (Button) findViewById(R.id.extUpSelectFolder);
        changeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the typed name so that init, which runs again on resume, does not replace
                // it with the content name.
                mFileName = mFileNameView.getText().toString();
                String operation = getString(R.string.extUpUpload);
                String selectFolderText = getString(R.string.extUpSelectFolder);
                int numberOfItems = 1;
                Intent intent = FolderBrowserActivity.buildIntentForExternalUpload(ExternalUploadActivity.this,
                        operation, selectFolderText, numberOfItems,
                        TRANSITION_NAME, mHref);
                // On Lollipop and later a shared-element transition carries the folder text into
                // the browser, using the transition name that initCurrentFolderText sets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(ExternalUploadActivity.this,
                                    mCurrentFolderTextView,
                                    TRANSITION_NAME);
                    startActivityForResult(intent, CHOOSE_FOLDER_SINGLE_REQUEST_CODE, options.toBundle());
                } else {
                    startActivityForResult(intent, CHOOSE_FOLDER_SINGLE_REQUEST_CODE);
                }
            }
        });
    }

    private void initFileNameText(String fileName) {
        mFileNameView = (EditText) findViewById(R.id.extUpFileName);
        mFileNameView.setText(fileName);
        // For "report.pdf" lastDotIndex is 6, so "report" is selected; a name without a dot is
        // selected whole.
        int lastDotIndex = fileName.lastIndexOf('.');
        // select the name without its extension
        mFileNameView.setSelection(0, (-1 == lastDotIndex) ? fileName.length() : lastDotIndex);
        mFileNameView.clearFocus();
    }

    private void initCurrentFolderText() {
        // The setup runs only once, so later resumes keep the switcher and the folder text that
        // onActivityResult set.
        if (null == mCurrentFolderTextView) {
            mCurrentFolderTextView = (TextSwitcher) findViewById(R.id.extUpCurentFolder);

            mCurrentFolderTextView.setInAnimation(this, android.R.anim.slide_in_left);
            mCurrentFolderTextView.setOutAnimation(this, android.R.anim.slide_out_right);

            // A TextSwitcher needs two child views to swap between with the slide animations.
            TextView child = new TextView(this);
            setTextAppearance(child, R.style.extUpFolderName);
            mCurrentFolderTextView.addView(child);

            child = new TextView(this);
            setTextAppearance(child, R.style.extUpFolderName);
            mCurrentFolderTextView.addView(child);

            FileBrowserIconsPresenter fileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, mMapper);
            mCurrentFolderTextView.setCurrentText(fileBrowserIconsPresenter.getFolderNameFromHref(mHref));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCurrentFolderTextView.setTransitionName(TRANSITION_NAME);
            }
        }
    }

    /**
     * The listener captures contentPath, while the file name is read from the field at click time.
     */
    private void initUploadButton(final String contentPath) {
        mUploadButton = (Button) findViewById(R.id.extUpUpload);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = mFileNameView.getText().toString();
                uploadFile(contentPath, fileName);
            }
        });
    }

    private void uploadFile(final String contentPath, String fileName) {
        // A null content path starts no upload.
        if (null != contentPath) {
            ExternalUploadFlows externalUploadFlows = new ExternalUploadFlows();

            BackgroundUploadHandler backgroundUploadHandler =
                    (BackgroundUploadHandler) mMapper.getValueForKey(BackgroundUploadHandler.class);
            // Kept in a field so onRequestPermissionsResult can pass a grant to the handler of
            // this request.
            mStoragePermissionHandler = new MelterioStoragePermissionHandler(ExternalUploadActivity.this);
            // With a decoded href of "/Docs" and the name "a.txt", the target is "/Docs/a.txt".
            String targetPath = StringUtils.decodeString(mHref) + "/" + fileName;

            externalUploadFlows.startUploadFile(contentPath,
                    targetPath,
                    backgroundUploadHandler,
                    mStoragePermissionHandler, ExternalUploadActivity.this);
        }
    }

    private void initCancelButton() {
        Button cancel = (Button) findViewById(R.id.extUpCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the screen for the share in the intent. It is called from every onResume, so each
     * step has to cope with running again.
     */
    private void init(Intent intent, String action) {
        // skip handling while the pin code still has to be validated
        if (!shouldValidatePinCode()) {
            // handle a single file or multiple files
            if (action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
                mFileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                // The flag is saved across recreation and stops later resumes from opening the
                // folder browser again.
                if (!mAlreadyHandleMultiple) {
                    String operation = getString(R.string.extUpUpload);
                    String selectFolderText = getString(R.string.extUpSelectFolder);
                    int numberOfFilesToUpload = mFileUris.size();
                    Intent intentFolderBrowser = FolderBrowserActivity.buildIntentForExternalUpload(this,
                            operation, selectFolderText, numberOfFilesToUpload,
                            TRANSITION_NAME, mHref);
                    startActivityForResult(intentFolderBrowser, CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE);
                    mAlreadyHandleMultiple = true;
                }
            } else {
                Toolbar parent = (Toolbar) findViewById(R.id.extUpToolbar);
                setSupportActionBar(parent);
                String title = getString(R.string.extUpActivityTitle);
                getSupportActionBar().setTitle(title);

                mMapper = getMapper();
                UserParamsStorage userParamsStorage =
                        (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
                // An href already set, for example by the folder picker, is kept. Otherwise the
                // home folder is used, or "" when there is none.
                if (null == mHref) {
                    mHref = userParamsStorage.getHomeFolder();
                    if (null == mHref) {
                        mHref = "";
                    }
                }

                initCancelButton();
                String contentPath = "";

                if (action.equalsIgnoreCase(Intent.ACTION_SEND) &&
                        intent.hasExtra(Intent.EXTRA_STREAM)) {
                    // A stream extra that is not a Uri leaves contentPath empty.
                    if (intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
                        Parcelable parcelableExtra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        contentPath = ((Uri) parcelableExtra).toString();
                    }
                    UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory =
                            (UploadContentParamsRetriever.Factory) mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
                    UploadContentParamsRetriever uploadContentParamsRetriever =
                            uploadContentParamsRetrieverFactory.createNewInstance(contentPath);
                    // Only an empty name is replaced, so a name the user already edited survives.
                    if (mFileName.length() == 0) {
                        mFileName = uploadContentParamsRetriever.getContentName();
                    }
                }
                initUploadButton(contentPath);
                initCurrentFolderText();
                initChangeFolderButton();
                // With no folder, the upload button is disabled and dimmed until a folder is
                // picked.
                if (mHref.isEmpty()) {
                    mUploadButton.setEnabled(false);
                    mUploadButton.setAlpha(0.2f);
                }
            }
        }
    }
}
