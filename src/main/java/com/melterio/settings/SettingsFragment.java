/*
 * Manages the passcode preferences: a switch that turns the passcode on or off, and a
 * change-passcode entry that is visible only while the switch is on. Both start PasscodeActivity
 * for a result, and onActivityResult reconciles the switch and the entry's visibility with the
 * outcome. The preference tree is inflated in onCreatePreferences, which the base class runs from
 * super.onCreate, so findPreference works only after that call.
 */
package com.melterio.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.cloudboxshare.R;
import com.melterio.security.PasscodeActivity;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * These request codes let onActivityResult tell the two launches apart; only a cancelled
     * add/remove is rolled back.
     */
    public static final int PASSCODE_ADD_REMOVE_REQUEST_CODE = 1;
    public static final int PASSCODE_CHNAGE_REQUEST_CODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference requirePasscode = findPreference(getString(R.string.settingsRequirePasscodeKey));

        Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object valueObject) {
                // valueObject is the switch's proposed new state: true asks for a new passcode and
                // false for removing it.
                boolean value = (Boolean)valueObject;
                Intent intent = (value) ? PasscodeActivity.buildSetNewPasscodeIntent(getContext()) :
                        PasscodeActivity.buildDisablePasscodeIntent(getContext());
                startActivityForResult(intent, PASSCODE_ADD_REMOVE_REQUEST_CODE);
                // Returning true accepts the change at once, so the switch shows and stores the
                // new state before the passcode screen finishes; a cancel is undone later in
                // onActivityResult.
                return true;
            }
        };

        requirePasscode.setOnPreferenceChangeListener(onPreferenceChangeListener);

        Preference changePasscode = findPreference(getString(R.string.settingsChangePasscodeKey));
        changePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(PasscodeActivity.buildChangePasscodeIntent(getContext()),
                        PASSCODE_CHNAGE_REQUEST_CODE);
                return true;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored switch value, or false if it was never saved, sets the change entry's initial
        // visibility.
        boolean requirePasscodeValue = prefs.getBoolean(getString(R.string.settingsRequirePasscodeKey), false);
        updatePasscodeSettings(requirePasscodeValue);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SwitchPreferenceCompat requirePasscode = (SwitchPreferenceCompat)findPreference(getString(R.string.settingsRequirePasscodeKey));
        // The change was already accepted, so this is the state the user asked for, not the
        // earlier one.
        boolean isRequirePasscodeEnabled = requirePasscode.isChecked();

        if (resultCode == Activity.RESULT_CANCELED) {
            if (PASSCODE_ADD_REMOVE_REQUEST_CODE == requestCode) {
                // Example: the switch is turned on and the passcode screen is cancelled, so the
                // switch goes back to off and the change entry is hidden. setChecked does not call
                // the change listener, so no new passcode screen opens.
                requirePasscode.setChecked(!isRequirePasscodeEnabled);
                updatePasscodeSettings(!isRequirePasscodeEnabled);
            }
        } else {
            // Any result other than a cancel, for either request code, keeps the switch as it is
            // and syncs visibility to it; a cancelled change-passcode request alters nothing.
            updatePasscodeSettings(isRequirePasscodeEnabled);
        }
    }

    private void updatePasscodeSettings(boolean requirePasscode) {

        Preference preference = findPreference(getString(R.string.settingsChangePasscodeKey));

        if (!requirePasscode) {
            preference.setVisible(false);
        } else {
            preference.setVisible(true);
        }
    }


}
