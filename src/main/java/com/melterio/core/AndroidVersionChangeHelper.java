/*
 * Reports the app's version name as the package manager records it for this package.
 */
package com.melterio.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melterio.pluginsInterfaces.VersionChangeHelper;

/**
 * Gives the installed app's version name from the package manager.
 */
public class AndroidVersionChangeHelper implements VersionChangeHelper {
    private final Context mContext;

    public AndroidVersionChangeHelper(Context context) {
        mContext = context;
    }

    @Override
    public String getCurrentVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null instead of an exception when the package lookup fails, so callers must accept
            // null.
            return null;
        }
    }
}
