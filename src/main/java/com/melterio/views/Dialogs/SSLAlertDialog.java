/*
 * Shows an SSL alert whose confirm and cancel buttons both report to the hosting activity.
 * onAttach stores the activity as the handler, and each click handler passes the tapped button's
 * view id to the same callback and then dismisses the dialog. The activity can tell the buttons
 * apart only by that id.
 */
package com.melterio.views.Dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import com.melterio.views.MelterioAlertDialog;

public class SSLAlertDialog extends MelterioAlertDialog{

    SSLAlertActionsHandler mActionsHandler;
    
    @Override
    public void onAttach(Activity theActivity) {
        super.onAttach(theActivity);
        // The hosting activity must implement SSLAlertActionsHandler, or attaching throws
        // ClassCastException.
        mActionsHandler = (SSLAlertActionsHandler)theActivity;
    }

    public interface SSLAlertActionsHandler {
        void onSslAlertDialogButtonClick(int id);
    }
    
    @Override
    public View.OnClickListener getButtonClickHandler() {
        // Held in a local so the anonymous listener can dismiss this fragment after notifying the
        // activity.
        DialogFragment dialog = this;
    	return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                mActionsHandler.onSslAlertDialogButtonClick(button.getId());
                dialog.dismiss();
            }
        };
    }
    
    @Override
    public View.OnClickListener getCancelButtonClickHandler() {
        DialogFragment dialog = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                mActionsHandler.onSslAlertDialogButtonClick(button.getId());
                dialog.dismiss();
            }
        };
    }
}
