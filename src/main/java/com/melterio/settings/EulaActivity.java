/*
 * Shows the end-user licence text from a bundled HTML asset in a WebView, under a toolbar whose Up
 * arrow behaves like the Back button.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.cloudboxshare.R;
import com.melterio.core.BaseMelterioActivity;
import com.melterio.core.MelterioActivity;

public class EulaActivity extends MelterioActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        BaseMelterioActivity.setActionBarBackButton(this, true);

        final WebView eulaTextDisplay = (WebView)findViewById(R.id.eulaTextDisplay);
        // The android_asset URL path reads eula.html from the APK's assets folder, so no network
        // is needed.
        eulaTextDisplay.loadUrl("file:///android_asset/eula.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up is handled as a back press and consumed; other items go to the superclass.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
