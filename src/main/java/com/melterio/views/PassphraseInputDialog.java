/*
 * Asks for a passphrase for the resource named by the href argument. On confirmation it dismisses
 * the dialog and passes the typed text, together with that href, to the resolved-action callback.
 * The input is switched to a masked password field. setPassphraseResolvedAction must be called
 * before the click handler fires, because the callback is invoked without a null check.
 */
package com.melterio.views;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterio.fileBrowser.FileBrowserUIFlows;

public class PassphraseInputDialog extends InputDialog {
  private FileBrowserUIFlows.PassphraseResolvedAction mPassphraseResolvedAction;
  private String            mHref;

  public static final String ARG_HREF = "href";

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mHref = getArguments().getString(ARG_HREF);
    // Combining TYPE_CLASS_TEXT with the password variation makes the field hide characters as
    // they are typed.
    mInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    return mDialogView;
  }

  /******************************************************************
   * ****************************************************************
   *                    WIDGET BEHAVIOR
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View.OnClickListener getButtonClickHandler() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PassphraseInputDialog.this.dismiss();

        String s = getInputTextView().getText().toString();
        // The text is sent as typed, with no validation, so an empty passphrase also reaches the
        // callback.
        mPassphraseResolvedAction.onPassphraseResolved(s, mHref);
      }
    };
  }

  public void setPassphraseResolvedAction(FileBrowserUIFlows.PassphraseResolvedAction passphraseResolvedAction){
    this.mPassphraseResolvedAction = passphraseResolvedAction;
  }
}
