package com.melterio.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.application.MelterioApplication;

import java.io.FileNotFoundException;

/**
 * Content provider that allows easy and secure sharing of files between applications.
 */
public class MelterioFileProvider extends FileProvider
{
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return getFileDescriptor(uri, mode, getContext());
    }

    /**
     * Returns the relative path from provider uri
     *
     * @param uri             -uri include cloud folder path and file path
     * @param melterioApplication application instance
     * @return a relative path - a path in file cloud file system
     */
    private static String getRelativePath(Uri uri, MelterioApplication melterioApplication)
    {
        String relativePath = uri.getPath();
        // Only a leading "/<cloud folder key>" segment is removed; other paths pass through
        // unchanged before decoding.
        String cloudFolderLabel = "/" + melterioApplication.getString(R.string.fileProviderCloudFoldersPathKey);
        if (relativePath.startsWith(cloudFolderLabel))
        {
            relativePath = relativePath.substring(cloudFolderLabel.length());
        }

        return StringUtils.decodeString(relativePath);
    }

    /**
     * Returns the ParcelFileDescriptor object for cloud file
     *
     * @param uri     -uri include cloud folder path and file path
     * @param mode    -define the operation mode:
     *                "r" - read
     *                "rw" -read-write
     * @param context application context
     * @return a ParcelFileDescriptor that represent the file
     * @throws FileNotFoundException
     */
    public static ParcelFileDescriptor getFileDescriptor(Uri uri, String mode, Context context) throws FileNotFoundException
    {
        MelterioApplication melterioApplication = (MelterioApplication) context.getApplicationContext();
        Mapper mapper = melterioApplication.getMapper();

        String relativePath = getRelativePath(uri, melterioApplication);
        // Checked after decoding, so encoded ".." segments are rejected as well as literal ones.
        if (containsParentSegment(relativePath))
        {
            throw new FileNotFoundException("Invalid path: " + uri.getPath());
        }

        // The extension comes from the whole URI string, not the decoded path.
        String fileExtension = StringUtils.getFileExtension(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

        ParcelFileUtilsIfc parcelFileUtils;

        // On KitKat and later, unknown types and images use a decrypted temporary copy for any
        // mode; video, audio and PDF use it only for "r". Everything else streams through a pipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (mimeType == null || mimeType.contains("image") || (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("pdf")) && mode.equals("r")))
        {
            parcelFileUtils = new ParcelFileUtilsClearCopyFile(context);
        }
        else
        {
            parcelFileUtils = new ParcelFileUtilsStream();
        }

        // Any mode other than exactly "r", such as "rw" or "w", takes the write path.
        return mode.equals("r") ? parcelFileUtils.getReadParcelFileDescriptor(relativePath, mapper)
                : parcelFileUtils.getWriteParcelFileDescriptor(relativePath, mapper);
    }

    private static boolean containsParentSegment(String path)
    {
        // Splits on both "/" and "\" so either separator isolates a ".." segment.
        for (String segment : path.split("[/\\\\]"))
        {
            if (segment.equals(".."))
            {
                return true;
            }
        }
        return false;
    }


}
