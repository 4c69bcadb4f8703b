/*
 * Drives the settings screen. onCreate inflates the layout, builds a SettingPresenter from the
 * activity's Mapper, and wires click handlers that open the EULA, passcode, offline-access and
 * help screens, the sign-out dialog and the toolbar back button. onResume fills the account,
 * version, storage and passcode-mode text from the presenter each time the screen comes back to
 * the front, so values changed in the child screens it launches show on return. The presenter is
 * the one piece of shared state; it is created in onCreate, before any onResume or click. A
 * confirmed sign-out comes back through onLogoutHandler, which hands over to the base activity's
 * logout.
 */
package com.melterio.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.config.Config;
import com.melterio.core.MelterioActivity;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.Dialogs.SignoutAlertDialog;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends MelterioActivity implements SignoutAlertDialog.SignoutAlertActionsHandler {

    /**
     * Assigned once in onCreate, then read by every onResume text filler and by the help-link
     * click handler.
     */
    private SettingPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Mapper mapper = getMapper();
        // The presenter gets the application context rather than this activity, together with the
        // Mapper the base activity supplies.
        mPresenter = new SettingPresenter(getApplicationContext(), mapper);
        initEula();
        initOnlineHelp();
        initPasscode();
        initSignOut();
        initToolBar();

        initOfflineAccess();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUserName(mPresenter);
        initEmail(mPresenter);
        initServerAddress(mPresenter);
        initAppVersion(mPresenter);
        initStorageUsage(mPresenter);
        initPasscodeMode(mPresenter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in initToolBar, arrives as android.R.id.home and is
            // treated as Back; every other item goes to the base class.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow whose clicks onOptionsItemSelected turns into Back.
        setActionBarBackButton(this, true);
    }

    private void initSignOut() {
        Button signOut = (Button) findViewById(R.id.settingsAccountSignOut);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SignoutAlertDialog dialog = new SignoutAlertDialog();
                String alertTitle = getString(R.string.areYouSure);

                // This weird decleration is because we want to show the application's name in the typed exlpanation string.
                String alertMessage = String.format(getString(R.string.signOutMessage),
                                        getApplicationInfo().loadLabel(getPackageManager()).toString());

                String rightButtonText = getString(R.string.settingsSignout);
                String leftButtonText = getString(R.string.alertDialogCancel);
                // The right button carries the sign-out label and the left one the cancel label.
                MelterioAlertDialog.setupDialog(alertTitle, alertMessage, rightButtonText, leftButtonText, dialog);

                // This must run after setupDialog, because getArguments returns null on a fragment
                // that has no arguments bundle, and this line writes into the bundle that is
                // already attached.
                dialog.getArguments().putBoolean("cacnelOnRightButton", false);
                // A null tag adds the dialog fragment without a name to find it by later.
                dialog.show(getFragmentManager(), null);
            }
        });
    }

    private void initPasscode() {
        TextView passcode = (TextView) findViewById(R.id.settingsSecurityPasscode);
        passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PasscodeSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initEula() {
        TextView eula = (TextView) findViewById(R.id.settingsEula);
        eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The online help link is stored in a json file inside the app's configuration asset.
     * This method reads the json and returns the value of the field which we are looking for.
     * @return Can be null - in case the field can't be found or any other error.
     */
    private String getHelpLinkFromApplicationConfig(){
        String jsonInString;
        String result = null;
        try {
            // JSONObject.getString throws rather than returning null when the key is absent, so
            // the catch blocks below are what turn a missing asset, bad JSON or a missing key into
            // a null result.
            jsonInString = Config.readAssetsFile(this, "appConfig.json");
            JSONObject json = new JSONObject(jsonInString);
            String fieldName = "online-help-link";
            result = json.getString(fieldName);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return result;
    }

    private void initOnlineHelp() {
        // helpLink is final so that the click handler below can capture it.
        final String helpLink = getHelpLinkFromApplicationConfig();
        if (helpLink != null) {

            LinearLayout onlineHelpLayout = (LinearLayout) findViewById(R.id.settingsOnlineHelpLayout);
            TextView onlineHelp = (TextView) findViewById(R.id.settingsOnlineHelp);
            onlineHelpLayout.setVisibility(View.VISIBLE); // Only show the online help option if a valid link exist.
            onlineHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mPresenter is set in onCreate before this handler is wired, so the
                    // empty-string fallback only covers a null presenter.
                    String appVersion = (mPresenter != null) ? mPresenter.getAppVersion() : "";

                    // Example: with link L, an English locale and version 1.2, the result is
                    // L?language=en&version=1.2&platform=android; the values are appended without
                    // encoding.
                    String link = helpLink + "?language=" + Locale.getDefault().getLanguage() + "&" +
                            "version=" + appVersion + "&platform=android";

                    // With ACTION_VIEW on a web Uri, the system picks the app that opens it;
                    // startActivity throws ActivityNotFoundException if no app can.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                }
            });
        }
    }

    private void initPasscodeMode(SettingPresenter presenter) {
        TextView passcodeMode = (TextView) findViewById(R.id.settingsSecurityPasscodeMode);
        passcodeMode.setText(presenter.getPasscodeMode());
    }

    private void initStorageUsage(SettingPresenter presenter) {
        TextView storageUsage = (TextView) findViewById(R.id.settingsAccountStorageInfo);
        storageUsage.setText(presenter.getStorageUsage());
    }

    private void initAppVersion(SettingPresenter presenter) {
        TextView appVersion = (TextView) findViewById(R.id.settingsAboutAppVersion);
        appVersion.setText(presenter.getAppVersion());
    }

    private void initServerAddress(SettingPresenter presenter) {
        TextView serverAddress = (TextView) findViewById(R.id.settingsAccountServerAddress);
        // Only the text before the first colon is shown, so a port is dropped: name:8080 displays
        // as name. An address with no colon is shown whole.
        if (!presenter.getServerAddress().contains(":")) {
            serverAddress.setText(presenter.getServerAddress());
        } else {
            serverAddress.setText(presenter.getServerAddress().split(":")[0]);
        }
    }

    private void initEmail(SettingPresenter presenter) {
        TextView userEmail = (TextView) findViewById(R.id.settingsAccountEmail);
        userEmail.setText(presenter.getUserEmail());
    }

    private void initUserName(SettingPresenter presenter) {
        TextView userName = (TextView) findViewById(R.id.settingsAccountUserName);
        userName.setText(presenter.getUserName());
    }

    private void initOfflineAccess() {
        TextView offlineAccess = (TextView) findViewById(R.id.settingsOfflineAccess);
        offlineAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), OfflineAccessSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onLogoutHandler(Intent logoutExplanationIntent) {
        // Called through the SignoutAlertActionsHandler interface this activity implements; the
        // intent is passed on unchanged.
        logout(logoutExplanationIntent);
    }
}
