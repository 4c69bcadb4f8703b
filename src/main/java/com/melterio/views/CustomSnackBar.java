/*
 * Wraps a support-library Snackbar so callers build it with a message and duration, optionally add
 * an action, and then show it with the app's colours, text size and padding. The parent is the
 * activity's file browser coordinator view when it exists, otherwise the activity's content view.
 */
package com.melterio.views;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cloudboxshare.R;

public class CustomSnackBar {

    private Snackbar mSnackbar;
    private Activity mActivity;

    /**
     * length goes straight to Snackbar.make, so it takes the Snackbar duration constants.
     */
    public CustomSnackBar(Activity activity, String message, int length) {

        mActivity = activity;
        View snackParentView = mActivity.findViewById(R.id.FileBrowserCoordinator);
        //if the activity has no coordinator layout - use content view
        if(snackParentView == null)
            snackParentView = mActivity.findViewById(android.R.id.content);

        mSnackbar = Snackbar
                .make(snackParentView, message, length);

    }

    public void setAction(String action, View.OnClickListener listener) {

        if (mSnackbar == null)
            throw new ExceptionInInitializerError();

        mSnackbar.setAction(action, listener);
    }

    public void show() {

        // Styling is applied again on every call to show. The padding values are raw pixels, so
        // they do not scale with screen density.
        mSnackbar.setActionTextColor(mActivity.getResources().getColor(R.color.mainColor));
        View snackbarView = mSnackbar.getView();
        snackbarView.setBackgroundColor(mActivity.getResources().getColor(R.color.navigationBackgroundColor));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        snackbarView.setPadding(25, 20, 24, 20);

        mSnackbar.show();
    }

    public void dismiss() {

        mSnackbar.dismiss();
    }
}
