/*
 * Shows a titled list of single-choice options and reports the chosen position to a listener.
 * setButtonsValues must supply the labels before onCreateView runs, since the list is iterated
 * without a null check. setRadioButtonDialogListener must be called before Done is pressed.
 * onCreateView builds one radio button per label and checks the one at the SELECTED_VALUE
 * position; the Done button dismisses the dialog and passes the checked button's index back.
 */
package com.melterio.views;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cloudboxshare.R;

import java.util.ArrayList;

public class RadioButtonsDialog extends MelterioAlertDialog {
  public static String DIALOG_TITLE = "dialog_title";
  public static String SELECTED_VALUE = "selected_value";
  private ArrayList<String> mDialogValues;
  private RadioButtonDialogListener mActionListener;
  public interface RadioButtonDialogListener {
    void onDoneClicked(int selectedIndex);
  }

  /******************************************************************
   * ****************************************************************
   *                   PUBLIC METHODS
   * ***************************************************************
   * ***************************************************************/

  public void setRadioButtonDialogListener(RadioButtonDialogListener actionListener){
    this.mActionListener = actionListener;
  }

  public void setButtonsValues(ArrayList<String> titlesAndValues){
    this.mDialogValues = titlesAndValues;
  }

  /******************************************************************
   * ****************************************************************
   *                   LIFECYCLE
   * ***************************************************************
   * ***************************************************************/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
    String title = getArguments().getString(DIALOG_TITLE);
    tvTitle.setText(title);
    tvTitle.setVisibility(View.VISIBLE);

    final RadioGroup radioGroup = (RadioGroup) mDialogView.findViewById(R.id.radio_group);
    ContextThemeWrapper contextThemeWrapper;
    RadioButton radioButton;
    RadioGroup.LayoutParams params;
    // Each button gets a themed context wrapping sortRadioButtonStyle and a 24-pixel top margin.
    // Buttons are added in list order, so a child's index equals the position of its label.
    for (String value: mDialogValues) {
      contextThemeWrapper = new ContextThemeWrapper(mDialogView.getContext(), R.style.sortRadioButtonStyle);
      radioButton = new RadioButton(contextThemeWrapper);
      params = new RadioGroup.LayoutParams(mDialogView.getContext(), null);
      params.setMargins(0, 24, 0, 0);
      radioButton.setLayoutParams(params);
      radioButton.setText(value);
      radioGroup.addView(radioButton);
    }
    // getInt returns 0 when the argument is absent, so the first option is checked by default. The
    // value must be a valid index, because getChildAt returns null otherwise.
    int selectedValue = getArguments().getInt(SELECTED_VALUE);
    RadioButton selectedButton = (RadioButton) radioGroup.getChildAt(selectedValue);
    selectedButton.setChecked(true);

    Button done = (Button) mDialogView.findViewById(R.id.alertRightButton);
    done.setText(getString(R.string.done));
    done.setEnabled(true);
    done.setVisibility(View.VISIBLE);

    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        // The checked button's id is mapped back to its position; with the labels Name, Date and
        // Size, and Size checked, the listener receives 2.
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonId);
        int index = radioGroup.indexOfChild(radioButton);
        mActionListener.onDoneClicked(index);
      }
    });

    return mDialogView;
  }



}
