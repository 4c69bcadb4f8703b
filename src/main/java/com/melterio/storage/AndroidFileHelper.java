/*
 * Maps paths between the app's private storage and the cloud file tree, and reports free space on
 * a path. Cloud-folder local paths are the files dir plus a folder name read from a string
 * resource: localPath prepends that prefix and remotePath strips it. Security and settings paths
 * sit under fixed "sec" and "sharedPref" subfolders of the files dir, and external paths under the
 * app's external files dir. Free space comes from StatFs, with the API chosen by SDK level.
 */
package com.melterio.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.File;

public class AndroidFileHelper implements FileHelper
{
    private final Context mContext;

    public AndroidFileHelper(Context context)
    {
        mContext = context;
    }

    /**
     * The prefix is rebuilt from resources and getFilesDir on every call, with nothing cached; for
     * example, files dir "/data/x/files" and resource "cloud" give "/data/x/files/cloud".
     */
    private String getLocalPathPrefix()
    {
        String melterioRoot = mContext.getResources().getString(R.string.localFilesCloudFolderRoot);
        String localRootFolder =  mContext.getFilesDir().getPath();

        String baseLocalPath = localRootFolder + "/" + melterioRoot;
        return baseLocalPath;
    }


    @Override
    public String remotePath(String localPath) throws Exception
    {
        // Only paths under the cloud prefix are accepted, and anything else throws
        // IllegalArgumentException.
        if (!localPath.startsWith(getLocalPathPrefix()))
        {
            throw new IllegalArgumentException("localPath must be a cloud folder local path");
        }

        // Example: "/data/x/files/cloud/My Files/a.txt" becomes "/My Files/a.txt", keeping the
        // leading slash.
        return localPath.replaceFirst(getLocalPathPrefix(),"");
    }

    @Override
    public String localPath(String path)
    {
        // Hrefs come without a leading "/" ("My Files/a.txt"), the file provider's paths with one;
        // both land under the root folder (java.io.File folds a doubled separator).
        return getLocalPathPrefix() + "/" + path;
    }

    @Override
    public String securityPath(String path)
    {
        String localRootFolder =  mContext.getFilesDir().getPath();
        return localRootFolder +"/sec/"+path;
    }

    @Override
    public String settingsPath(String path)
    {
        String localRootFolder =  mContext.getFilesDir().getPath();
        return localRootFolder +"/sharedPref/"+path;
    }

    @Override
    public String externalPath(String path)
    {
        File root = mContext.getExternalFilesDir(null);
        String externalRootFolder =  root.getPath();
        return externalRootFolder +"/"+path;
    }

    @Override
    public long getAvailableBytesInPath(String path) throws EpicException
    {
        // The long literal keeps 4 * 1024^3 = 4,294,967,296 from overflowing int; this value is
        // returned whenever StatFs fails.
        long availableBytes = 4l * 1024 * 1024 * 1024; // 4G default

        try
        {
            StatFs statFs = new StatFs(path);

            // getAvailableBytes exists only from API 18; older levels multiply block count by
            // block size.
            if (Build.VERSION.SDK_INT < 18)
            {
                availableBytes = getAvailableBytesBelowApi18(statFs);
            }
            else
            {
                availableBytes = getAvailableBytesApi18AnAbove(statFs);
            }
        }
        catch (Exception e)
        {
            // Keep the default when the space can't be queried.
        }

        return availableBytes;
    }

    private long getAvailableBytesBelowApi18(StatFs statFs)
    {
        long blockSize = statFs.getBlockSize();
        // blockSize is a long, so the int block count is promoted before multiplying; for example,
        // 1,000,000 blocks × 4096 = 4,096,000,000, which is past the int range.
        return statFs.getAvailableBlocks() * blockSize;
    }

    /**
     * The annotation only silences the API-level lint check, so callers must keep the SDK guard
     * above.
     */
    @TargetApi(18)
    private long getAvailableBytesApi18AnAbove(StatFs statFs)
    {
        return statFs.getAvailableBytes();
    }


}
