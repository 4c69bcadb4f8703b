/*
 * Shows the passcode settings layout beneath a toolbar with an Up arrow; the screen's own code
 * only wires that arrow to behave like Back.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cloudboxshare.R;
import com.melterio.core.MelterioActivity;

public class PasscodeSettingsActivity extends MelterioActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode_setting_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()){
            // Up finishes through onBackPressed and returns true so the event is consumed; any
            // other item falls to the superclass.
            case android.R.id.home : {
                onBackPressed();
                result = true;
                break;
            }
            default:{
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
}
