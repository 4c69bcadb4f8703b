/*
 * Dialog fragment that shows download progress for one href. newInstance stores the href in the
 * fragment arguments. onCreateDialog builds the views and restores the saved bar value, and
 * onActivityCreated creates a presenter and looks up the OpenInFlowsUIHandler registered for the
 * href. onStart fills in name, size and icon and attaches to that handler, dismissing when the
 * item or handler is missing. Progress arrives through onProgress and is applied on the UI thread;
 * cancelling stops the download through the handler, and onStop detaches from it.
 */
package com.melterio.openIn;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.views.CustomToast;

public class OpenInProgressDialog extends DialogFragment {

    private static final String FILE_HREF = "fileHref";
    /**
     * Key for the bar value saved across re-creation; the detail text is rebuilt at 0 bytes in
     * onStart.
     */
    private static final String FILE_PROGRESS = "fileProgress";
    private String mFileHref;
    private ProgressBar mProgressBar;
    private TextView mFileNameTextView;
    private TextView mDetailTextView;
    private ImageView mIcon;
    private OpenInPresenter mPresenter;
    private OpenInFlowsUIHandler mOpenInFlowsUIHandler;
    private Mapper mMapper;

    public static OpenInProgressDialog newInstance(String fileHref) {
        OpenInProgressDialog fragment = new OpenInProgressDialog();
        Bundle args = new Bundle();
        args.putString(FILE_HREF, fileHref);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileHref = getArguments().getString(FILE_HREF);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Dialog dialog = buildDialog();
        dialog.setContentView(R.layout.progress_dialog);
        // On first creation there is no saved state, so the bar starts at 0.
        int progress = savedInstance != null ? savedInstance.getInt(FILE_PROGRESS) : 0;
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressDialogProgressBar);
        mProgressBar.setProgress(progress);
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.quota_progress));
        mFileNameTextView = (TextView) dialog.findViewById(R.id.progressDialogFileName);
        mDetailTextView = (TextView) dialog.findViewById(R.id.progressDialogDetail);
        mIcon = (ImageView) dialog.findViewById(R.id.progressDialogIcon);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelterioActivity activity = (MelterioActivity) getActivity();
        mMapper = activity.getMapper();
        mPresenter = new OpenInPresenter(activity, mMapper);
        // Null when the href is no longer registered, for example after closeProgressDialog
        // removed it; onStart then dismisses the dialog.
        mOpenInFlowsUIHandler = OpenInFlowsUIHandler.getByHref(mFileHref);
    }

    @Override
    public void onStart() {
        super.onStart();
        String fileName = mPresenter.getName(mFileHref);
        // A null name means the ItemsBrowser has no item for this href.
        if (fileName == null) {
            CustomToast customToast = new CustomToast(getActivity(), getString(R.string.fileNotFoundErrorMessage), Toast.LENGTH_LONG);
            customToast.show();
            dismiss();
        } else {
            mFileNameTextView.setText(fileName);
            // Shows 0 bytes of the item's full size until the first onProgress call.
            mDetailTextView.setText(mPresenter.getDetail(0L, mPresenter.getSize(mFileHref)));
            mIcon.setImageResource(mPresenter.getIcon(mFileHref));
            if (mOpenInFlowsUIHandler != null) {
                // Attaching lets updateProgress reach this dialog; if the flow already closed, the
                // handler dismisses it instead.
                mOpenInFlowsUIHandler.setOpenInProgressDialog(this);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOpenInFlowsUIHandler != null) {
            // Detaching clears the handler's weak reference, so downloadEnd returns false and the
            // chooser is not opened for a dialog no longer on screen.
            mOpenInFlowsUIHandler.removeOpenInProgressDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreateDialog having created the bar.
        int progress = mProgressBar.getProgress();
        outState.putInt(FILE_PROGRESS, progress);
    }

    @NonNull
    private Dialog buildDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside and pressing back both cancel, which runs the listener that stops the
        // download.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOpenInFlowsUIHandler != null) {
                    mOpenInFlowsUIHandler.stopDownloadFile(mFileHref);
                }
                dismiss();
            }
        });
        return dialog;
    }

    public void onProgress(final Long totalBytesToDownload, final Long readBytes) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Views are updated only through runOnUiThread. Example: 300 of 1200 bytes
                    // gives 30000.0 / 1200 = 25, and the detail text is rebuilt with the same
                    // numbers.
                    int progress = (int) ((readBytes * 100.0f) / totalBytesToDownload);
                    mProgressBar.setProgress(progress);
                    mDetailTextView.setText(mPresenter.getDetail(readBytes, totalBytesToDownload));
                }
            });
        }
    }

}
