/*
 * Downloads one file through the host activity's PreviewFlows and shows it as a PDF in a
 * PDFViewPager, with a progress bar during the download and a delayed spinner afterwards. The href
 * comes from the arguments, the activity from onAttach, and the PreviewFlows from
 * onActivityCreated. onResume starts the request with this fragment as the UI handler. The flow
 * reports progress, the end of the download, and then either a local path or an error, and both
 * outcomes go through handleUIAfterRequestEnd. The progress value survives recreation through the
 * saved instance state.
 */
package com.melterio.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.preview.pdfviewpager.PDFViewPager;
import com.melterio.views.CustomToast;

/**
 * Implementing GetResourceUIHandler lets PreviewFlows call back into this fragment with progress,
 * the end of the download, the result and errors.
 */
public class PreviewPdfFragment extends Fragment implements PreviewFlows.GetResourceUIHandler {

    /**
     * Key for the href in the arguments bundle; PROGRESS_STATE is the key for the progress in the
     * saved state.
     */
    private static final String FILE_HREF = "fileHref";
    private static final String PROGRESS_STATE = "progress";

    /**
     * Set only when the host is a PreviewActivity; later lifecycle methods and callbacks
     * dereference it without a check, so the host must be one.
     */
    private PreviewActivity mPreviewActivity;
    private String mFileHref;
    private Handler mShowSpinnerHandler;
    private PreviewFlows mPreviewFlows;

    private PDFViewPager mPdf;
    private ProgressBar mSpinner;
    private ProgressBar mProgressBar;
    /**
     * Last progress reported by the flow; it is restored in onCreate and applied to the bar in
     * onCreateView.
     */
    private int mProgress;

    public static PreviewPdfFragment newInstance(String fileHref) {
        PreviewPdfFragment fragment = new PreviewPdfFragment();
        Bundle args = new Bundle();
        args.putString(FILE_HREF, fileHref);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On API 23 and later this overload records the host.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The SDK check stops API 23 and later from recording the host a second time, because
        // onAttach(Context) already does that there.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        if (context instanceof PreviewActivity) {
            mPreviewActivity = (PreviewActivity) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives an empty href instead of null.
        mFileHref = getArguments().getString(FILE_HREF,"");
        // After recreation the saved progress is restored, so the bar does not drop back to 0; a
        // fresh start begins at 0.
        if(null!=savedInstanceState){
            mProgress = savedInstanceState.getInt(PROGRESS_STATE);
        }else {
            mProgress = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.preview_image, container, false);
        mPdf = (PDFViewPager) rootView.findViewById(R.id.previewPdfView);

        mSpinner = (ProgressBar) rootView.findViewById(R.id.previewSpinner);
        mSpinner.setVisibility(View.GONE);
        // Main-looper handler that posts the delayed spinner; handleUIAfterRequestEnd clears it
        // with removeCallbacksAndMessages.
        mShowSpinnerHandler = new Handler(Looper.getMainLooper());

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.previewProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        mProgressBar.setProgress(mProgress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreviewFlows previewFlows = mPreviewActivity.getPreviewFlows();
        mPreviewFlows = previewFlows;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resource is requested on every resume, and results come back through the callbacks
        // below.
        mPreviewFlows.getResource(mFileHref, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS_STATE,mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Passing null switches the layout to the no-preview panel before the request is stopped
        // or paused.
        handleUIAfterRequestEnd(null);

        // A detached fragment stops its request and zeroes the bar. Otherwise only the view is
        // torn down, so callbacks are paused and the request is not stopped.
        if (isDetached()) {
            mPreviewFlows.stopGetResource(mFileHref);
            mProgressBar.setProgress(0); //In case preview went off and left our downloading in the background
        } else {
            mPreviewFlows.pauseCallbacksOfGetResource(mFileHref);
        }
    }

    @Override
    public void onProgress(final int progress) {
        // The callback can arrive off the main thread, so the field and the bar are updated inside
        // a runnable on the UI thread.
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
                // The spinner appears only if START_SHOW_PROGRESS_DELAY passes before a result
                // arrives, because handleUIAfterRequestEnd removes this pending post.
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
    public void onRetrieveResource(Object resource, String fileHref,
                                   PreviewFlows.ErrorType errorType) {
        // A non-null fileHref leads to rendering the PDF, and a null one leads to the no-preview
        // panel.
        handleUIAfterRequestEnd(fileHref);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        // The no-preview panel is shown first, and then the activity handles the error code.
        handleUIAfterRequestEnd(null);
        mPreviewActivity.handleException(errorCode, errorData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the PDF adapter; closeAdapter does nothing when init never set an adapter.
        mPdf.closeAdapter();
    }

    private void handleUIAfterRequestEnd(String fileHref) {
        if (fileHref != null) {
            // Cancels the spinner post from onDownloadResourceEnd, so the spinner cannot appear
            // over the rendered PDF.
            mShowSpinnerHandler.removeCallbacksAndMessages(null);
            mSpinner.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);

            // The tap listener has to be set before init, because initAdapter passes the listener
            // it holds at that moment into the adapter builder.
            mPdf.setTapListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPreviewActivity.onSingleTap();
                }
            });
            try {
                mPdf.init(fileHref, mPreviewActivity.getMapper());
                mPdf.setVisibility(View.VISIBLE);
            } catch (SecurityException e) {
                CustomToast toast = new CustomToast(mPreviewActivity,getString(R.string.encryptedPdfError), Toast.LENGTH_LONG);
                toast.show();
            }
        } else { //there is no network connection and the file is not downloaded.
            // Needs getView() to be non-null, so this branch only works while the fragment's view
            // exists.
            LinearLayout noPreviewLayout = (LinearLayout) getView().findViewById(R.id.no_preview);
            noPreviewLayout.setVisibility(View.VISIBLE);
            LinearLayout normalPreviewLayout = (LinearLayout) getView().findViewById(R.id.normal_preview);
            normalPreviewLayout.setVisibility(View.GONE);
            Button openOfflineActivity = (Button) noPreviewLayout.findViewById(R.id.open_offline_activity_button);
            openOfflineActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //go to AvailableOfflineActivity
                    Intent intent = new Intent(mPreviewActivity,AvailableOfflineActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

}
