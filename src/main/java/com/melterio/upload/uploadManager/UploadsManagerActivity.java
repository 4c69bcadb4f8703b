/*
 * Shows the uploads manager screen with three lists (uploading, recent and failed) and a
 * no-uploads message, and forwards row button taps to a presenter. On every resume a fresh
 * presenter is built with a weak reference to this activity and asked to load the files. From then
 * on it drives the screen through the View methods below. Each View method that touches widgets
 * wraps its work in runOnUiThread, so the presenter can call it from any thread. Rows take the
 * upload id as their view id, which is how later updates and removals find them.
 */
package com.melterio.upload.uploadManager;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;

import java.lang.ref.WeakReference;

/**
 * Uploads manager activity
 * Manage uploading files
 */
public class UploadsManagerActivity extends MelterioActivity implements UploadsManagerContract.View {

    /**
     * Replaced on each onResume; click listeners read this field when tapped, so they reach the
     * newest presenter.
     */
    private UploadsManagerContract.UserActionsListener mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to contain the three section ids and their list ids that the methods
        // below look up.
        setContentView(R.layout.upload_manager_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow arrives as android.R.id.home in onOptionsItemSelected.
        setActionBarBackButton(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Mapper mapper = getMapper();
        // Built in onResume rather than onCreate, so every return to the screen gets a new
        // presenter and a full reload.
        mPresenter = getUploadsManagerActionsListener(mapper);
        mPresenter.loadUploadingFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key.
                onBackPressed();
                toReturn = true;
                break;

            default:
                toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    @NonNull
    private UploadsManagerContract.UserActionsListener getUploadsManagerActionsListener(Mapper mapper) {
        // The factory gets the application context, and the activity is handed over only as a weak
        // reference.
        UploadsManagerActionsListenerFactory factory = new UploadsManagerActionsListenerFactory(getApplicationContext());
        return factory.createNewInstance(new WeakReference<UploadsManagerContract.View>(this), mapper);
    }

    @Override
    public void showNoUploads() {
        // Visibility changes go through setViewVisibility, which posts them to the UI thread.
        setViewVisibility(R.id.uploadsManagerNoUploads, View.VISIBLE);
    }

    @Override
    public void hideNoUploads() {
        setViewVisibility(R.id.uploadsManagerNoUploads, View.GONE);
    }

    @Override
    public void showUploading() {
        setViewVisibility(R.id.uploadsManagerUploading, View.VISIBLE);
    }

    @Override
    public void hideUploading() {
        setViewVisibility(R.id.uploadsManagerUploading, View.GONE);
    }

    @Override
    public void showRecentUploads() {
        setViewVisibility(R.id.uploadsManagerRecentUploads, View.VISIBLE);
    }

    @Override
    public void showFailedUploads() {
        // Each call also rebinds Clear all; setOnClickListener replaces the earlier listener, so
        // repeated calls leave a single one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup failedUploadsView = (ViewGroup) findViewById(R.id.uploadsManagerFailedUploads);
                failedUploadsView.setVisibility(View.VISIBLE);

                ImageButton clearAllFailedUploads = (ImageButton) failedUploadsView.findViewById(R.id.uploadsManagerFailedUploadsClearAll);

                clearAllFailedUploads.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPresenter.clearAllFailedUploads();
                    }
                });
            }
        });
    }

    @Override
    public void cleanUploadLists() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uploading upload list
                LinearLayout uploadingViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerUploading))
                                            .findViewById(R.id.uploadsManagerUploadingList);
                // The null and child-count guards make clearing a missing or already empty list do
                // nothing.
                if (uploadingViewList != null && uploadingViewList.getChildCount() > 0) {
                    uploadingViewList.removeAllViews();
                }

                // Recent upload list
                LinearLayout recentUploadingViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerRecentUploads))
                                            .findViewById(R.id.uploadsManagerRecentUploadsList);
                if (recentUploadingViewList != null && recentUploadingViewList.getChildCount() > 0) {
                    recentUploadingViewList.removeAllViews();
                }

                // Failed upload list
                LinearLayout failedUploadingViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerFailedUploads))
                                            .findViewById(R.id.uploadsManagerFailedUploadsList);
                if (failedUploadingViewList != null && failedUploadingViewList.getChildCount() > 0) {
                    failedUploadingViewList.removeAllViews();
                }
            }
        });
    }

    @Override
    public void hideFailedUploads() {
        setViewVisibility(R.id.uploadsManagerFailedUploads, View.GONE);
    }

    @Override
    public void showUploadingFile(final UploadingViewModel uploadingViewModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout uploadingViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerUploading))
                                                    .findViewById(R.id.uploadsManagerUploadingList);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without attaching, so the row takes its layout params from the list,
                // and then added explicitly below.
                View rowView = inflater.inflate(R.layout.uploads_manager_uploading_row, uploadingViewList, false);
                // Using the upload id as the view id lets removeUploadingFile and
                // updateUploadingFile find this row.
                rowView.setId(uploadingViewModel.id);

                TextView fileNameTextView = (TextView) rowView.findViewById(R.id.uploadsManagerUploadingFileName);
                fileNameTextView.setText(uploadingViewModel.fileName);

                TextView fileDetailsTextView = (TextView) rowView.findViewById(R.id.uploadsManagerUploadingFileDetails);
                fileDetailsTextView.setText(uploadingViewModel.fileDetails);

                ProgressBar fileProgress = (ProgressBar) rowView.findViewById(R.id.uploadsManagerUploadingProgress);
                fileProgress.setProgress(uploadingViewModel.progress);

                ImageView icon = (ImageView) rowView.findViewById(R.id.uploadsManagerUploadingFileIcon);
                icon.setImageResource(uploadingViewModel.iconResourceId);

                ImageButton cancel = (ImageButton)rowView.findViewById(R.id.uploadsManagerUploadingCancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is captured from the model, so the tap cancels this row's own
                        // upload.
                        mPresenter.cancelUpload(uploadingViewModel.id);
                    }
                });

                uploadingViewList.addView(rowView);
            }
        });

    }

    @Override
    public void removeUploadingFile(final int uploadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup uploadingViewList = (ViewGroup) ((ViewGroup) findViewById(R.id.uploadsManagerUploading))
                                                    .findViewById(R.id.uploadsManagerUploadingList);
                // A row that is not found, for example one already removed, is skipped.
                View rowView = uploadingViewList.findViewById(uploadId);
                if (rowView != null) {
                    uploadingViewList.removeView(rowView);
                }
            }
        });
    }

    @Override
    public void updateUploadingFile(final UploadingViewModel uploadingViewModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup uploadingViewList = (ViewGroup) ((ViewGroup) findViewById(R.id.uploadsManagerUploading))
                                                    .findViewById(R.id.uploadsManagerUploadingList);
                // Only details and progress change here; name, icon and cancel button keep what
                // showUploadingFile set.
                View rowView = uploadingViewList.findViewById(uploadingViewModel.id);
                if (rowView != null) {
                    TextView fileDetailsTextView = (TextView) rowView.findViewById(R.id.uploadsManagerUploadingFileDetails);
                    fileDetailsTextView.setText(uploadingViewModel.fileDetails);

                    ProgressBar fileProgress = (ProgressBar) rowView.findViewById(R.id.uploadsManagerUploadingProgress);
                    fileProgress.setProgress(uploadingViewModel.progress);
                }
            }
        });
    }

    @Override
    public void showRecentUploadFile(final UploadViewModel uploadViewModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout recentUploadsViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerRecentUploads))
                                                    .findViewById(R.id.uploadsManagerRecentUploadsList);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View rowView = inflater.inflate(R.layout.uploads_manager_recent_uploads_row, recentUploadsViewList, false);
                // Recent rows get the id too, but they carry no button.
                rowView.setId(uploadViewModel.id);

                TextView fileNameTextView = (TextView) rowView.findViewById(R.id.uploadsManagerRecentUploadsFileName);
                fileNameTextView.setText(uploadViewModel.fileName);

                TextView fileDetailsTextView = (TextView) rowView.findViewById(R.id.uploadsManagerRecentUploadsFileDetails);
                fileDetailsTextView.setText(uploadViewModel.fileDetails);

                ImageView icon = (ImageView) rowView.findViewById(R.id.uploadsManagerRecentUploadsFileIcon);
                icon.setImageResource(uploadViewModel.iconResourceId);

                recentUploadsViewList.addView(rowView);
            }
        });
    }

    @Override
    public void showFailedUploadFile(final UploadViewModel uploadViewModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout failedUploadsViewList = (LinearLayout) ((ViewGroup) findViewById(R.id.uploadsManagerFailedUploads))
                                                    .findViewById(R.id.uploadsManagerFailedUploadsList);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View rowView = inflater.inflate(R.layout.uploads_manager_failed_uploads_row, failedUploadsViewList, false);
                // The id lets removeFailedUploadFile find this row later.
                rowView.setId(uploadViewModel.id);

                TextView fileNameTextView = (TextView) rowView.findViewById(R.id.uploadsManagerFailedUploadsFileName);
                fileNameTextView.setText(uploadViewModel.fileName);

                TextView fileDetailsTextView = (TextView) rowView.findViewById(R.id.uploadsManagerFailedUploadsFileDetails);
                fileDetailsTextView.setText(uploadViewModel.fileDetails);

                ImageView icon = (ImageView) rowView.findViewById(R.id.uploadsManagerFailedUploadsFileIcon);
                icon.setImageResource(uploadViewModel.iconResourceId);

                ImageButton retry = (ImageButton)rowView.findViewById(R.id.uploadsManagerFailedUploadsRetry);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap retries only this row's upload, through whichever presenter is
                        // current.
                        mPresenter.retryFailedUpload(uploadViewModel.id);
                    }
                });

                failedUploadsViewList.addView(rowView);
            }
        });
    }

    @Override
    public void removeFailedUploadFile(final int uploadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup failedUploadsViewList = (ViewGroup) ((ViewGroup) findViewById(R.id.uploadsManagerFailedUploads))
                                                    .findViewById(R.id.uploadsManagerFailedUploadsList);
                // A row that is not found is skipped, so repeated removals are harmless.
                View rowView = failedUploadsViewList.findViewById(uploadId);
                if (rowView != null) {
                    failedUploadsViewList.removeView(rowView);
                }
            }
        });
    }

    @Override
    public void showUploadCanceledToast(String fileName) {
        String uploadCanceledToast = getString(R.string.toastUploadCanceled);
        // The file name fills the placeholder in the toast text.
        String message = String.format(uploadCanceledToast, fileName);
        showToastMessage(message);
    }

    /**
     * Posts the change to the UI thread; the id has to name a ViewGroup in the layout, or the cast
     * fails.
     */
    protected void setViewVisibility(final int uploadsManagerViewResourceId, final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup noUploadsView = (ViewGroup) findViewById(uploadsManagerViewResourceId);
                noUploadsView.setVisibility(visibility);
            }
        });
    }
}
