/*
 * Confirms a forgotten-passcode alert by handing control to the hosting activity. Attaching casts
 * that activity to the nested handler interface, and the button click calls its logout callback.
 */
package com.melterio.views.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melterio.views.MelterioAlertDialog;

public class ForgotPasscodeAlertDialog extends MelterioAlertDialog{

    ForgotPasscodeAlertActionsHandler mActionsHandler;

    @Override
    public void onAttach(Activity theActivity) {
        super.onAttach(theActivity);
        mActionsHandler = (ForgotPasscodeAlertActionsHandler)theActivity;
    }

    public interface ForgotPasscodeAlertActionsHandler{
        void onLogoutHandler(Intent resultData);
    }
    
    @Override
    public View.OnClickListener getButtonClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The click leaves dismissal to the activity and passes null as the result Intent.
                mActionsHandler.onLogoutHandler(null);
            }
        };
    }
}
