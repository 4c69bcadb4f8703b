/*
 * Text-entry dialog on top of MelterioAlertDialog. Its layout must contain an ErrorStateEdit with
 * id inputText and may contain an errorMsg view. The right button stays disabled until
 * okButtonStatus accepts the text. An error passed in the arguments stays visible until the user
 * edits the text.
 */
package com.melterio.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cloudboxshare.R;

public class InputDialog extends MelterioAlertDialog {

    protected ErrorStateEdit mInputText;
    protected TextView mErrorTextView;
        /**
         * Argument key for an initial error message. When the message is present and the layout
         * has an errorMsg view, it is shown and the input starts in error state.
         */
        public static final String ERROR_MSG = "errorMsg";

    protected String mTextBeforeChange;
    protected  boolean mIgnoreTextChange = false;

    public InputDialog(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown whenever the dialog window gets focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mInputText = (ErrorStateEdit)mDialogView.findViewById(R.id.inputText);
        Button alertRightButton = (Button)mDialogView.findViewById(R.id.alertRightButton);
        // Starts disabled. The text watcher sets the button's enabled state after every text
        // change.
        alertRightButton.setEnabled(false);

        mInputText.addTextChangedListener(getInputTextWatcher());

        mErrorTextView = (TextView)mDialogView.findViewById(R.id.errorMsg);

        if(mErrorTextView != null){

            // Requires arguments to be set; the base onCreateView already reads them.
            String errMsg = getArguments().getString(ERROR_MSG);

            if(errMsg != null){
                mErrorTextView.setText(errMsg);
                mErrorTextView.setVisibility(View.VISIBLE);

                mInputText.setErrorState(true);
            }
        }

        return mDialogView;
    }

    /**
     * Subclasses can override this to add rules. By default, any non-empty text enables the right
     * button.
     */
    protected boolean okButtonStatus(Editable s){

        return s.length() > 0;
    }

    @NonNull
    private TextWatcher getInputTextWatcher() {

        return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saved so afterTextChanged can tell a real edit from a change that leaves the
                // text the same.
                mTextBeforeChange = s.toString();
			}
			@Override
			public void afterTextChanged(Editable s) {

                // mIgnoreTextChange lets code change the text once without clearing the error; it
                // resets after each change. The layout may have no errorMsg view.
                if (!mTextBeforeChange.equals(s.toString()) && !mIgnoreTextChange) {
                    if (mErrorTextView != null) {
                        mErrorTextView.setVisibility(View.GONE);
                    }
                    mInputText.setErrorState(false);
                }
                mIgnoreTextChange = false;
                ((Button)mDialogView.findViewById(R.id.alertRightButton)).setEnabled(okButtonStatus(s));


            }
		};
	}
    /**
     * Gives subclasses the input field typed as a plain EditText.
     */
    protected EditText getInputTextView() {
        return mInputText;
    }


}
