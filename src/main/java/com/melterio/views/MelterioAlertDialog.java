/*
 * DialogFragment that draws an alert from its arguments Bundle: title, message, right and left
 * button text, an optional layout id, and which side cancels. newInstance or setupDialog fill the
 * Bundle. onCreateView reads it, picks a layout, fills the views, and gives one button the cancel
 * handler and the other the action handler. Subclasses call super.onCreateView and then work with
 * mDialogView. Both default handlers only dismiss, and subclasses may override
 * getButtonClickHandler.
 */
package com.melterio.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;

public class MelterioAlertDialog extends DialogFragment {

    public static final String LEFT_BUTTON_TEXT = "leftButtonText";
    public static final String RIGHT_BUTTON_TEXT = "rightButtonText";
    public static final String ALERT_TITLE = "alertTitle";
    public static final String ALERT_MESSAGE = "alertMessage";
    public static final String CANCEL_ON_RIGHT_BUTTON = "cacnelOnRightButton";
    /**
     * Optional layout resource id. When it is absent, the layout depends on whether a title was
     * given.
     */
    public static final String LAYOUT_ID = "layoutId";
    private String mMessage;
    private String mTitle;
    protected String mRightButtonText;
    protected Boolean mCancelOnRightButton;
    protected View mDialogView;

    public static MelterioAlertDialog newInstance(String alertTitle, String alertMessage, String rightButtonText, String leftButtonText) {
        MelterioAlertDialog alertDialog = new MelterioAlertDialog();
        setupDialog(alertTitle, alertMessage, rightButtonText, leftButtonText, alertDialog);

        return alertDialog;
    }

    /**
     * Replaces any existing arguments with a new Bundle that holds only the four strings. A layout
     * id or cancel-side flag must be added to that Bundle afterwards. setArguments must run before
     * the fragment is added.
     */
    public static void setupDialog(String alertTitle, String alertMessage, String rightButtonText, String leftButtonText, MelterioAlertDialog alertDialog) {
        Bundle dialogArguments = new Bundle();

        dialogArguments.putString(ALERT_TITLE, alertTitle);
        dialogArguments.putString(ALERT_MESSAGE, alertMessage);
        dialogArguments.putString(RIGHT_BUTTON_TEXT, rightButtonText);
        dialogArguments.putString(LEFT_BUTTON_TEXT, leftButtonText);
        alertDialog.setArguments(dialogArguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must not be null here, or this line throws NullPointerException.
        mTitle = getArguments().getString(ALERT_TITLE, null);
        int layoutResourceId = getArguments().getInt(LAYOUT_ID, -1);

        // -1 means no layout id was given. Then a non-null title picks the header layout, and a
        // null title picks the no-header layout.
        if(-1 == layoutResourceId) {
            if(mTitle != null)
                layoutResourceId = R.layout.alert_dialog_with_header;
            else
                layoutResourceId = R.layout.alert_dialog_no_header;
        }

        mDialogView = inflater.inflate(layoutResourceId, container);

        mMessage = getArguments().getString(ALERT_MESSAGE);
        // Defaults to true: the right button cancels and the left button runs the action.
        mCancelOnRightButton = getArguments().getBoolean(CANCEL_ON_RIGHT_BUTTON, true);
        mRightButtonText = getArguments().getString(RIGHT_BUTTON_TEXT);
        String leftButtonText = getArguments().getString(LEFT_BUTTON_TEXT, null);

        // This works here because DialogFragment sets the dialog's content only after onCreateView
        // returns, and requestFeature fails once content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (mTitle != null) {
            TextView titleTextView = (TextView) mDialogView.findViewById(R.id.alertTitle);
            titleTextView.setText(mTitle);
        }

        TextView messageTextView = (TextView) mDialogView.findViewById(R.id.alertMessage);

        if (messageTextView != null) {
            messageTextView.setText(mMessage);
        }

        Button cancelButton;
        Button actionButton;

        if(mCancelOnRightButton) {
            cancelButton = (Button)mDialogView.findViewById(R.id.alertRightButton);
            actionButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
        }

        else {
            cancelButton = (Button)mDialogView.findViewById(R.id.alertLeftButton);
            actionButton = (Button)mDialogView.findViewById(R.id.alertRightButton);
        }

        ((Button)mDialogView.findViewById(R.id.alertRightButton)).setText(mRightButtonText);

        // A missing left text hides that button. With the default cancel side, only the right
        // cancel button is then visible.
        if(leftButtonText != null)
            ((Button)mDialogView.findViewById(R.id.alertLeftButton)).setText(leftButtonText);
        else
            mDialogView.findViewById(R.id.alertLeftButton).setVisibility(View.GONE);

        actionButton.setOnClickListener(getButtonClickHandler());
        cancelButton.setOnClickListener(getCancelButtonClickHandler());

        return mDialogView;
    }

    /**
     * Dismisses only. Subclasses that replace a button's listener after super.onCreateView bypass
     * this handler.
     */
    public View.OnClickListener getCancelButtonClickHandler() {
        final DialogFragment dialog = this;

        return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                dialog.dismiss();
            }
        };
    }

    /**
     * The default action handler also only dismisses. It is attached to the left button, or to the
     * right one when CANCEL_ON_RIGHT_BUTTON is false.
     */
    @NonNull
    public View.OnClickListener getButtonClickHandler() {
        final DialogFragment dialog = this;

        return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                dialog.dismiss();
            }
        };
    }
}
