/*
 * Decides whether an external app can view a local file, and launches that app with an ACTION_VIEW
 * intent. Both public methods store the activity context and build the intent through buildIntent.
 * buildIntent picks either the MDM-wrapped variant or the FileProvider variant with URI grants. If
 * the intent cannot be built, canOpenWithOtherApp returns false and openAppChooser returns without
 * starting anything. canOpenWithOtherApp asks the package manager for matching activities, so
 * callers can check before launching.
 */
package com.melterio.openIn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.melterio.basic.StringUtils;
import com.melterio.core.application.MelterioApplication;

import java.io.File;
import java.util.List;

public class OpenInExternalAppResolver implements OpenInFlows.ExternalAppResolver {

    /**
     * Set at the start of each public call and read by both intent builders, so those helpers must
     * run only after it is assigned.
     */
    private Context mContext;

    @Override
    public boolean canOpenWithOtherApp(Context activityContext, File file) {
        mContext = activityContext;
        Intent shareIntent;
        boolean canOpen = false;
        try {
            shareIntent = buildIntent(file);
        } catch (Exception e) {
            return canOpen;
        }
        // The only condition for true is at least one activity that resolves the intent.
        List<ResolveInfo> listOfActivitiesThatCanOpenThisFile = mContext.getPackageManager().
                queryIntentActivities(shareIntent, 0);
        if (listOfActivitiesThatCanOpenThisFile.size() > 0) {
            canOpen = true;
        }
        return canOpen;
    }

    @Override
    public void openAppChooser(Context activityContext, File file) {
        mContext = activityContext;
        Intent shareIntent;
        try {
            shareIntent = buildIntent(file);
        } catch (Exception e) {
            return;
        }
        mContext.startActivity(shareIntent);
    }

    @NonNull
    private Intent buildIntent(File file) throws Exception {
        Intent shareIntent;
        // When the app is MDM wrapped, a plain view intent is built with a separate provider
        // authority, without the new-task flag or URI grants.
        if (MelterioApplication.isMdmWrapped()) {
            shareIntent = buildSimpleIntent(file);
        } else {
            Uri fileUri;
            try {
                // getUriForFile throws when the file is outside the provider's configured paths.
                // That error becomes a plain Exception, which both callers treat as "cannot open".
                fileUri = FileProvider.getUriForFile(mContext, "com.cloudboxshare.fileProvider", file);
            } catch (Exception e) {
                throw new Exception();
            }
            String fileExtesion = StringUtils.getFileExtension(fileUri.toString());
            // The extension is lowercased so "PDF" and "pdf" map to the same type; an unknown
            // extension yields a null MIME type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtesion.toLowerCase());
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setDataAndType(fileUri, mimeType);
            // The grant flags give the receiving app read and write access to the content URI for
            // this intent.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        return shareIntent;
    }


    private Intent buildSimpleIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri selectedUri = FileProvider.getUriForFile(mContext, "com.cloudboxshare.mdmFileProvider", file);
        String fileExtension = StringUtils.getFileExtension(selectedUri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        intent.setDataAndType(selectedUri, mimeType);
        return intent;
    }
}
