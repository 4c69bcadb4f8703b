/*
 * Lets the user edit the name of a file or folder and passes the result to the rename listener's
 * doSoftRename. It also passes the path, original name, extension, folder flag and parent href
 * read from the arguments. onCreateView prefills the name, preselects the part to be replaced and
 * shows any errorMsg argument. A text watcher then classifies every edit with validate; while the
 * text is bad it disables the right button and detaches the keyboard Done handler, and it
 * reattaches the handler once the text is valid. The click handler and the Done handler both lead
 * to onDoneHandler.
 */
package com.melterio.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.rename.RenameContract;

public class RenameDialog extends InputDialog {

  private boolean mResourceIsFolder;
  private String mResourcePath;
  private String mResourceName;
  private String mParentHref;
  private String mResourceExtension;
  private RenameContract.RenameActionListener mRenameActionListener;

  public static final String RESOURCE_IS_FOLDER = "RESOURCE_IS_FOLDER";
  public static final String RESOURCE_NAME = "RESOURCE_NAME";
  public static final String RESOURCE_EXTENSION = "RESOURCE_EXTENSION";
  public static final String RESOURCE_PATH = "RESOURCE_PATH";
  public static final String RESOURCE_PARENT_PATH = "RESOURCE_PARENT_PATH";

  public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener) {
    this.mRenameActionListener = renameActionListener;
  }

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);


    mParentHref = getArguments().getString(RESOURCE_PARENT_PATH);
    mResourcePath = getArguments().getString(RESOURCE_PATH);
    mResourceName = getArguments().getString(RESOURCE_NAME);
    mResourceExtension = getArguments().getString(RESOURCE_EXTENSION);
    mResourceIsFolder = getArguments().getBoolean(RESOURCE_IS_FOLDER);
    // errorMsg is a plain key, not one of the constants above; when it is absent, nothing is
    // shown.
    String errMsg = getArguments().getString("errorMsg", null);

    mInputText.setText(mResourceName);
    // Folders select the whole name, while files select only up to the last dot so the extension
    // survives typing. For report.final.pdf, lastIndexOf gives 12 and report.final is selected. A
    // name with no dot selects everything, and a name starting with a dot, such as .env, selects
    // nothing.
    if (mResourceIsFolder) {
      mInputText.setSelection(0, mResourceName.length());
    } else {
      int extensionIndex = mResourceName.lastIndexOf(".");
      if (extensionIndex < 0) {
        mInputText.setSelection(0, mResourceName.length());
      } else {
        mInputText.setSelection(0, extensionIndex);
      }
    }

    setErrorMsg(errMsg);

    // Attached after the prefill, so the starting name is not checked until the first edit, and
    // the Done handler starts out attached.
    mInputText.addTextChangedListener(getInputTextWatcher());
    mInputText.setOnEditorActionListener(getKeyboardDoneHandler());

    return mDialogView;
  }

  private void setErrorMsg(String errMsg) {
    if (errMsg != null) {
      mErrorTextView.setText(errMsg);
      mErrorTextView.setVisibility(View.VISIBLE);
    }
  }
  private enum InputStatus {
    OK,
    EMPTY,
    BAD_CHAR
  }
  protected InputStatus validate(String s) {
    InputStatus retVal;
    // The forbidden-character test runs first, so "a / " is BAD_CHAR rather than EMPTY; text made
    // only of spaces, such as "   ", counts as EMPTY, like the empty string.
    if (s.toString().matches(".*[\\\\/:?*<>\"|].*")) {
      retVal = InputStatus.BAD_CHAR;
    } else if (s.length() == 0) {
      retVal = InputStatus.EMPTY;
    } else if (s.replace(" ", "").length() == 0) {
      retVal = InputStatus.EMPTY;
    } else {
      retVal = InputStatus.OK;
    }

    return retVal;
  }


  @NonNull
  private TextWatcher getInputTextWatcher() {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Both error cases disable and gray the right button and detach the Done handler; they
        // differ only in the message shown.
        if (validate(s.toString()) == InputStatus.BAD_CHAR) {
          mErrorTextView.setText(getActivity().getResources().getText(R.string.invalidFileName));
          mErrorTextView.setVisibility(View.VISIBLE);
          mInputText.setErrorState(true);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setEnabled(false);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setTextColor(getResources().getColor(R.color.disabled));
          disableKeyboardActionDone();
        } else if (validate(s.toString()) == InputStatus.EMPTY) {
          mErrorTextView.setText(getActivity().getResources().getText(R.string.emptyFileName));
          mErrorTextView.setVisibility(View.VISIBLE);
          mInputText.setErrorState(true);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setEnabled(false);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setTextColor(getResources().getColor(R.color.disabled));
          disableKeyboardActionDone();
        } else {
          // In the OK case the button's enabled state follows okButtonStatus, but its color is
          // always set to mainColor.
          mInputText.setErrorState(false);
          mErrorTextView.setVisibility(View.GONE);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setEnabled(okButtonStatus(s));
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setTextColor(getResources().getColor(R.color.mainColor));
          enableKeyboardActionDone();
        }
      }
    };
  }

  @Override
  public View.OnClickListener getButtonClickHandler() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Confirms without checking the text again; it relies on the watcher having disabled the
        // button for bad input.
        onDoneHandler(RenameDialog.this);
      }
    };
  }


  private void disableKeyboardActionDone() {
    setKeyboardActionDone(false);
  }

  private void enableKeyboardActionDone() {
    setKeyboardActionDone(true);
  }

  private void setKeyboardActionDone(boolean isEnabled) {
    if (isEnabled) {
      mInputText.setOnEditorActionListener(getKeyboardDoneHandler());
    } else {
      // Passing null removes the editor-action listener, so the keyboard Done key does not confirm
      // while the text is invalid.
      mInputText.setOnEditorActionListener(null);
    }
  }

  private TextView.OnEditorActionListener getKeyboardDoneHandler() {
    return new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // No validation happens here. The watcher detaches this listener while the text is
          // invalid, so reaching this point means the last edit was accepted or no edit has
          // happened yet.
          onDoneHandler(RenameDialog.this);
        }

        // Returning false leaves the editor's default action handling in place.
        return false;
      }
    };
  }

  private void onDoneHandler(DialogFragment dialogFragment) {
    // Dismisses first, then reads the current text; mRenameActionListener must already be set,
    // because it is called without a null check.
    dialogFragment.dismiss();

    String newValue = getInputTextView().getText().toString();
    mRenameActionListener.doSoftRename(mResourcePath,mResourceName,mResourceExtension,mResourceIsFolder,mParentHref,newValue);

  }


}
