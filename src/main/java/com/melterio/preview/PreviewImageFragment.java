/*
 * Shows one image page of the preview. It takes the file href from its arguments and asks the
 * activity's shared PreviewFlows for the bitmap on every onResume, then reacts to the
 * GetResourceUIHandler callbacks. Download progress drives a progress bar whose value survives
 * recreation through the saved state. When the download ends, the bar is hidden and a spinner
 * appears after a delay until the bitmap or an error arrives. handleUIAfterRequestEnd switches
 * between the image, a no-network panel and a can't-preview panel.
 */
package com.melterio.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.views.TouchImageView;

public class PreviewImageFragment extends Fragment implements PreviewFlows.GetResourceUIHandler {

    private static final String FILE_HREF = "fileHref";
    private static final String PROGRESS_STATE = "progress";

    private TouchImageView mImage;
    private ProgressBar mSpinner;
    private Handler mShowSpinnerHandler;

    private PreviewActivity mPreviewActivity;
    private String mFileHref;
    private ProgressBar mProgressBar;
    private int mProgress;
    private PreviewFlows mPreviewFlows;

    /**
     * The href travels in the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static PreviewImageFragment newInstance(String fileHref) {
        PreviewImageFragment fragment = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putString(FILE_HREF, fileHref);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The version check keeps this older overload from setting up the activity on API 23 and
        // above, where the Context overload does it.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * mPreviewActivity is set only for a PreviewActivity host, and onActivityCreated and the
     * callbacks dereference it.
     */
    protected void onAttachToContext(Context context) {
        if(context instanceof PreviewActivity) {
            mPreviewActivity = (PreviewActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument yields an empty href rather than null.
        mFileHref = getArguments().getString(FILE_HREF, "");
        if (savedInstanceState != null) {
            mProgress = savedInstanceState.getInt(PROGRESS_STATE);
        }
        else{
            mProgress = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.preview_image, container, false);
        mImage = (TouchImageView) fragmentView.findViewById(R.id.previewImageView);
        mImage.setVisibility(View.VISIBLE);
        mSpinner = (ProgressBar) fragmentView.findViewById(R.id.previewSpinner);
        mSpinner.setVisibility(View.GONE);
        // The delayed spinner is posted here so handleUIAfterRequestEnd can remove it before it
        // fires.
        mShowSpinnerHandler = new Handler(Looper.getMainLooper());
        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.previewProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(mProgress);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreviewFlows = mPreviewActivity.getPreviewFlows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on every resume because onDestroyView pauses or stops the previous request; a
        // cache hit answers at once.
        mPreviewFlows.getResource(mFileHref, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS_STATE, mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any pending spinner and hides both indicators before deciding whether to cancel
        // or just unhook.
        handleUIAfterRequestEnd(true, PreviewFlows.ErrorType.OK);
        // A detached fragment will not come back, so its download is cancelled and progress reset.
        // Otherwise only the callbacks are removed and the download is left to continue.
        if(isDetached()) {
            mPreviewFlows.stopGetResource(mFileHref);
            mProgressBar.setProgress(0);
        }
        else{
            mPreviewFlows.pauseCallbacksOfGetResource(mFileHref);
        }
    }

    @Override
    public void onProgress(final int progress) {
        // Download callbacks can arrive off the main thread, so view updates are posted to it.
        mPreviewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress = progress;
                mProgressBar.setProgress(mProgress);
            }
        });
    }

    @Override
    public void onDownloadResourceEnd() {
        mPreviewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                // The spinner shows only if loading the downloaded file takes longer than the
                // delay.
                mShowSpinnerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSpinner.setVisibility(View.VISIBLE);
                    }
                }, Constants.START_SHOW_PROGRESS_DELAY);
            }
        });
    }

    @Override
    public void onRetrieveResource(Object resource, String resourceHref, PreviewFlows.ErrorType errorType) {
        // Any non-null resource counts as success, so a bitmap loaded locally while offline is
        // shown even though the error type is NO_CONNECTIVITY.
        handleUIAfterRequestEnd(null != resource, errorType);
        if(resource instanceof Bitmap) {
            mImage.setImageBitmap((Bitmap) resource);
        }
    }


    @Override
    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        // Treated as available only to clear the progress UI; the error itself is handed to the
        // activity.
        handleUIAfterRequestEnd(true, PreviewFlows.ErrorType.UNKNOWN);
        mPreviewActivity.handleException(errorCode, errorData);
    }

    private void handleUIAfterRequestEnd(boolean isResourceAvailable, PreviewFlows.ErrorType errorType) {
        if (isResourceAvailable) {
            mShowSpinnerHandler.removeCallbacksAndMessages(null);
            mSpinner.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else if (errorType == PreviewFlows.ErrorType.NO_CONNECTIVITY) {
            // The no-network panel replaces the normal preview and offers a button that opens the
            // offline files screen.
            LinearLayout noNetworkLayout = (LinearLayout) getView().findViewById(R.id.no_preview);
            noNetworkLayout.setVisibility(View.VISIBLE);
            LinearLayout previewLayout = (LinearLayout) getView().findViewById(R.id.normal_preview);
            previewLayout.setVisibility(View.GONE);
            Button offlineButton = (Button) noNetworkLayout.findViewById(R.id.open_offline_activity_button);
            offlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mPreviewActivity, AvailableOfflineActivity.class);
                    startActivity(intent);
                }
            });
        } else if (errorType == PreviewFlows.ErrorType.CANT_DISPLAY) {
            LinearLayout cantPreviewLayout = (LinearLayout) getView().findViewById(R.id.cant_preview);
            cantPreviewLayout.setVisibility(View.VISIBLE);
            LinearLayout previewLayout = (LinearLayout) getView().findViewById(R.id.normal_preview);
            previewLayout.setVisibility(View.GONE);
        }
    }
}
