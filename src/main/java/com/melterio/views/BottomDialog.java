/*
 * Bottom-sheet dialog fragment that shows a layout inflated from the resource ID stored in its
 * arguments under LAYOUT_ID, and opens in the collapsed state.
 */
package com.melterio.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

public class BottomDialog extends BottomSheetDialogFragment {
    public static final String LAYOUT_ID = "layoutId";

    private View mContentView;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The arguments must be set, with LAYOUT_ID, before the dialog is set up.
        int layoutId = getArguments().getInt(LAYOUT_ID);
        mContentView = View.inflate(getContext(), layoutId, null);
        dialog.setContentView(mContentView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // The sheet's behavior is looked up from the content view's parent, and the state
                // is forced to collapsed each time the dialog is shown.
                BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) mContentView.getParent());
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    /**
     * Null until setupDialog has run.
     */
    public View getContentView() {
        return mContentView;
    }
}
