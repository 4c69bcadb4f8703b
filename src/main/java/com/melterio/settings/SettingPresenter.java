/*
 * Supplies the display strings for the settings screen. User name, email, server address and
 * storage figures come from the UserParamsStorage fetched once from the Mapper in the constructor.
 * The version comes from the package manager and the passcode mode from the default shared
 * preferences.
 */
package com.melterio.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class SettingPresenter {
    private final Context mContext;
    private final UserParamsStorage mUserParamsStorage;


    public SettingPresenter(Context context, Mapper mapper) {
        mContext = context;
        mUserParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
    }

    public String getUserName(){
        String firstName = mUserParamsStorage.getUserFirstName();
        String lastName = mUserParamsStorage.getUserLastName();
        // Joined with one space; a null part appears as the text null through string
        // concatenation.
        String userName = firstName + " " + lastName;
        return userName;
    }

    public String getUserEmail(){
        return mUserParamsStorage.getUserEmail();
    }

    public String getServerAddress() {
        return mUserParamsStorage.getServerAddress().replace("https://", "");
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return version;
    }

    public String getStorageUsage(){
        Long quota = mUserParamsStorage.getStorageQuota();
        Long foldersSize = mUserParamsStorage.getFoldersSize();
        String sizeText = FileBrowserPresenter.bytesToTextUnits(foldersSize);
        // A Long compared with an int literal unboxes, so this is a numeric check; a quota of -1
        // shows only the used size, otherwise text like used of quota, joined by the localized
        // word for of.
        if(quota != -1) {
            String quotaText = FileBrowserPresenter.bytesToTextUnits(quota);
            sizeText += " " + mContext.getString(R.string.of) + " " + quotaText;
        }

        return sizeText;
    }

    public String getPasscodeMode(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean requirePasscode = prefs.getBoolean(mContext.getString(R.string.settingsRequirePasscodeKey), false);
       return requirePasscode ? mContext.getString(R.string.on) : mContext.getString(R.string.off);
    }
}
