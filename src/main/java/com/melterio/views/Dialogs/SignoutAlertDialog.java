/*
 * Confirms signing out by delegating to the hosting activity, which onAttach casts to the nested
 * handler interface. The confirm button calls its logout callback.
 */
package com.melterio.views.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melterio.views.MelterioAlertDialog;

public class SignoutAlertDialog extends MelterioAlertDialog {

    SignoutAlertActionsHandler mActionsHandler;

    @Override
    public void onAttach(Activity theActivity) {
        super.onAttach(theActivity);
        mActionsHandler = (SignoutAlertActionsHandler) theActivity;
    }

    @Override
    public View.OnClickListener getButtonClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Passes null as the result Intent and leaves dismissal to the activity.
                mActionsHandler.onLogoutHandler(null);
            }
        };

    }

    public interface SignoutAlertActionsHandler {

        void onLogoutHandler(Intent resultData);
    }
}
