/*
 * Collects a name for a new folder inside the parent folder given in the arguments, and hands the
 * folder and the name to the create-new listener. onCreateView prefills the field with the last
 * name used, or with a default name from resources, and then attaches a text watcher and a
 * keyboard Done handler. The watcher checks every edit and switches the error text and the right
 * alert button on or off. The click handler and the Done handler both end in onDoneHandler, which
 * dismisses the dialog and forwards the typed name.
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
import com.melterio.fileBrowser.createNew.CreateNewContract;

public class NewFolderInputDialog extends InputDialog {
  private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;
  /**
   * Read from ARG_PARENT_FOLDER in onCreateView and passed on unchanged; it is null when the
   * argument is absent.
   */
  private String mParentFolder;

  /******************************************************************
   * ****************************************************************
   *                   PUBLIC METHODS
   * ***************************************************************
   * ***************************************************************/


  public void setCreateNewActionsListener(CreateNewContract.CreateNewActionsListener createNewActionsListener){
    // Must be set before the user confirms, because onDoneHandler calls this listener without a
    // null check.
    this.mCreateNewActionsListener = createNewActionsListener;
  }

  public static final String ARG_PARENT_FOLDER = "paretnFolder";
  public static final String ARG_LAST_FOLDER_NAME = "lastFolderName";

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mParentFolder = getArguments().getString(ARG_PARENT_FOLDER, null);
    String lastFolderName = getArguments().getString(ARG_LAST_FOLDER_NAME, null);

    mInputText.setHint(getActivity().getResources().getText(R.string.newFolderDefaultName));

    // A previous name is restored with the cursor at its end, while the default name is fully
    // selected so that typing replaces it; mIgnoreTextChange is raised only on the restore path.
    if (lastFolderName != null) {
      mIgnoreTextChange = true;
      mInputText.setText(lastFolderName, TextView.BufferType.EDITABLE);
      mInputText.setSelection(lastFolderName.length());
    } else {
      mInputText.setText(getActivity().getResources().getText(R.string.newFolderDefaultName), TextView.BufferType.EDITABLE);
      mInputText.selectAll();
    }

    // The listeners are attached after the prefill, so setting the initial text is not checked by
    // this watcher.
    mInputText.addTextChangedListener(getInputTextWatcher());
    mInputText.setOnEditorActionListener(getKeyboardDoneHandler());

    return mDialogView;
  }

  /******************************************************************
   * ****************************************************************
   *                    WIDGET BEHAVIOR
   * ***************************************************************
   * ***************************************************************/
  private boolean inputIsValid(String textValue)
  {
    // A name is accepted only if it is non-empty, contains none of \ / : ? * < > " |, and is not
    // all spaces; "Photos" passes, while "a/b" and "   " fail.
    Boolean inputIsValid = false;

    if((textValue.length() != 0) &&
            (!textValue.toString().matches(".*[\\\\/:?*<>\"|].*")) &&
            (textValue.replace(" ","").length() != 0))
    {
      inputIsValid = true;
    }

    return inputIsValid;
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
        // Invalid text shows the error and disables and grays the right button. Valid text hides
        // the error, and the button's enabled state and its color both follow okButtonStatus, so
        // the two stay in step.
        if (!inputIsValid(s.toString())) {
          mErrorTextView.setText(getActivity().getResources().getText(R.string.invalidFileName));
          mErrorTextView.setVisibility(View.VISIBLE);
          mInputText.setErrorState(true);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setEnabled(false);
          ((Button) mDialogView.findViewById(R.id.alertRightButton))
                  .setTextColor(getResources().getColor(R.color.disabled));
        } else {
          mInputText.setErrorState(false);
          mErrorTextView.setVisibility(View.GONE);
          Button okButton = ((Button) mDialogView.findViewById(R.id.alertRightButton));
          okButton.setEnabled(okButtonStatus(s));

          if (okButtonStatus(s)) {
            okButton.setTextColor(getResources().getColor(R.color.mainColor));
          } else {
            okButton.setTextColor(getResources().getColor(R.color.disabled));
          }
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
        // button while the text is invalid.
        onDoneHandler(NewFolderInputDialog.this);
      }
    };
  }

  public TextView.OnEditorActionListener getKeyboardDoneHandler() {
    return new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

          // The Done key is checked against inputIsValid here because the watcher only disables
          // the button, not the keyboard action; returning true on invalid input consumes the
          // event, so the editor skips its default Done handling.
          if(inputIsValid(v.getText().toString())) {
            onDoneHandler(NewFolderInputDialog.this);
          }else{
            return true;
          }
        }

        return false;
      }
    };
  }


  private void onDoneHandler(DialogFragment dialogFragment) {
    // The dialog is dismissed first, then the current text is read and sent to the listener
    // together with mParentFolder.
    dialogFragment.dismiss();

    String s = getInputTextView().getText().toString();
    mCreateNewActionsListener.createNewFolderDo(mParentFolder, s);
  }

}
