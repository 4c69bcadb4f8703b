/*
 * Shows a progress dialog that cannot be cancelled, with its message taken from the
 * PROGRESS_DIALOG_TITLE argument and the window title bar removed.
 */
package com.melterio.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cloudboxshare.R;

public class ProgressDialog extends DialogFragment{
    public static final String PROGRESS_DIALOG_TITLE = "PROGRESS_DIALOG_TITLE";
    protected View mDialogView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.background_task_progress_dialog,
                null);
        // Because it cannot be cancelled, back presses and touches outside do not close it; the
        // caller has to dismiss it.
        setCancelable(false);

        String message = getArguments().getString(PROGRESS_DIALOG_TITLE);


        TextView tvMessage = (TextView)mDialogView.findViewById(R.id.backgroundTaskProgressMessage);
        tvMessage.setText(message);

        return mDialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the dialog's content is set, which is why it is called
        // here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
