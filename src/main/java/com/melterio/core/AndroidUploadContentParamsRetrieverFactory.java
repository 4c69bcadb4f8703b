/*
 * Turns an upload source string into an UploadContentParamsRetriever that reports the content's
 * size, name and input stream, choosing the implementation by the URI scheme. A string with no
 * scheme is treated as a cloud file-system path, which is opened and measured as the retriever is
 * built. A file URI is resolved to a local File through a file system taken from the Mapper. A
 * content URI is queried through the ContentResolver. The Mapper must hold a FileSystemManager for
 * the first two kinds, and any other scheme yields null, so callers must check the result.
 */
package com.melterio.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidUploadContentParamsRetrieverFactory implements UploadContentParamsRetriever.Factory {

    private final Context mContext;
    private final Mapper mMapper;

    public AndroidUploadContentParamsRetrieverFactory(Context theContext, Mapper theMapper) {
        mContext = theContext;
        mMapper = theMapper;
    }

    /**
     * A plain path such as /Docs/a.txt has a null scheme and goes to the cloud retriever; a
     * content: URI goes to the resolver-backed one and a file: URI to the local one; anything
     * else, such as http, leaves retVal null.
     */
    @Override
    public UploadContentParamsRetriever createNewInstance(String theUploadContent) {
        UploadContentParamsRetriever retVal = null;
        Uri url = Uri.parse(theUploadContent);
        String scheme = url.getScheme();
        if(scheme == null) {
            retVal = new NoSchemeUploadContentParamsRetriever(url, mMapper);
        } else if(scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            retVal = new ContentUploadContentParamsRetriever(mContext, url);
        } else if(scheme.equals(ContentResolver.SCHEME_FILE)) {
            retVal = new FileUploadContentParamsRetriever(url, mMapper);
        }
        return retVal;
    }

    /**
     * Holds a stream opened once at construction, together with the size and name read from the
     * cloud file system's metadata; nothing is looked up again afterwards.
     */
    private static class NoSchemeUploadContentParamsRetriever implements UploadContentParamsRetriever {
        private final long mContentSize;
        private final String mContentName;
        private InputStream mContentInputStream;

        public NoSchemeUploadContentParamsRetriever(Uri url, Mapper theMapper) {
            FileSystemManager fileSystemManager = (FileSystemManager)theMapper.getValueForKey(FileSystemManager.class);
            // file system id 0 is the cloud file system
            CloudFileSystem fileSystem = (CloudFileSystem)fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
            // For a string parsed without a scheme, toString gives the same text back, so the
            // cloud path is used exactly as the caller wrote it.
            String contentPath = url.toString();
            mContentInputStream = null;
            ItemInfo contentFile = null;
            try {
                // The stream is opened before the metadata is read, which gives null when the
                // file has none.
                mContentInputStream = fileSystem.getFileInputStream(contentPath);
                contentFile = fileSystem.getFileMetaData(contentPath);
            } catch (EpicException e) {
                Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get content input stream " + e.toString());
            }
            // Without the file or its metadata, contentFile is still null: a stream already opened
            // is closed, and the next line throws NullPointerException, so a failed lookup does not
            // yield a retriever.
            if (contentFile == null && mContentInputStream != null) {
                try {
                    mContentInputStream.close();
                } catch (IOException e) {
                    Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to close content input stream " + e.toString());
                }
            }
            mContentSize = contentFile.size;
            mContentName = contentFile.name;
        }

        @Override
        public long getContentSize() {
            return mContentSize;
        }

        @Override
        public String getContentName() {
            return mContentName;
        }

        /**
         * Returns the same stream object on every call and never reopens it, so only one consumer
         * can read it, and closing it is left to the caller.
         */
        @Override
        public InputStream getContentInputStream() {
            return mContentInputStream;
        }
    }

    /**
     * Wraps a local File built from the URI path; size and name are read from that File on each
     * call and a new stream is opened each time, so nothing is held open between calls.
     */
    private static class FileUploadContentParamsRetriever implements UploadContentParamsRetriever {

        private FileSystem mFlatFileSystem;
        private final File mLocalFile;

        public FileUploadContentParamsRetriever(Uri url, Mapper theMapper) {
            FileSystemManager fileSystemManager = (FileSystemManager)theMapper.getValueForKey(FileSystemManager.class);
            // file system id 5 is the flat local file system
            mFlatFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.GOODMDM_FILE_SYSTEM_ID);
            mLocalFile = mFlatFileSystem.newFile(url.getPath());
        }

        /**
         * java.io.File.length returns 0 for a file that does not exist, so a missing file reports
         * size 0 instead of failing.
         */
        @Override
        public long getContentSize() {
            return mLocalFile.length();
        }

        @Override
        public String getContentName() {
            return mLocalFile.getName();
        }

        /**
         * Opens a fresh stream through the same file system that created mLocalFile; on
         * EpicException it logs and returns null.
         */
        @Override
        public InputStream getContentInputStream() {
            InputStream retVal = null;
            try {
                retVal = mFlatFileSystem.getFileInputStream(mLocalFile.getPath());
            } catch (EpicException e) {
                Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get content input stream " + e.getCause().toString());
            }
            return retVal;
        }
    }

    /**
     * Resolves metadata for a content URI from the provider's cursor and corrects the size with
     * the file descriptor's stat size. Anything still unknown is filled lazily, where a size of -1
     * and a null name mean not yet known.
     */
    private static class ContentUploadContentParamsRetriever implements UploadContentParamsRetriever {
        private final Context mContext;
        private final Uri mContentUri;
        private long mContentSize;
        private String mContentName;

        public ContentUploadContentParamsRetriever(Context theContext, Uri theUrl) {
            mContext = theContext;
            mContentUri = theUrl;
            // A null projection asks the provider for all its columns; when the cursor itself is
            // null, both size and name stay unknown.
            Cursor returnCursor =
                    theContext.getContentResolver().query(theUrl, null, null, null, null);
            mContentSize = -1L;
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider has no SIZE column, which the check
                // below guards against before reading it.
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                if (returnCursor.moveToFirst()) {
                    mContentName = returnCursor.getString(nameIndex);
                    if (sizeIndex >= 0 && !returnCursor.isNull(sizeIndex)) {
                        mContentSize = returnCursor.getLong(sizeIndex);
                    }
                }
                // The descriptor's stat size overrides the cursor's. A cursor SIZE of 1000 and a
                // stat size of 1024 leave 1024 and log the mismatch. With no SIZE column the -1
                // also differs, so a stat size of 2048 is taken. getStatSize gives -1 when the
                // size is unknown, which sends getContentSize to its read-through fallback.
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor =
                            theContext.getContentResolver().openFileDescriptor(theUrl, "r");
                    long sizeCheck = parcelFileDescriptor.getStatSize();
                    if (mContentSize != sizeCheck) {
                        Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "sizes were different. orig: " + mContentSize + " parcel: " + sizeCheck);
                        mContentSize = sizeCheck;
                    }
                } catch (FileNotFoundException e) {
                    Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get parcelFileDescriptor for uploaded file: " + e.getMessage());
                }

                returnCursor.close();
            }
        }

        @Override
        public long getContentSize() {
            // Falls back to reading the content through when neither the cursor nor the descriptor
            // gave a size; this opens a fresh stream just to measure it, and on failure the size is
            // cached as 0.
            if (-1L == mContentSize) {
                InputStream contentStream = getContentInputStream();
                if (contentStream == null) {
                    mContentSize = 0L;
                } else {
                    try {
                        // Example: a 20000-byte stream reads as 8192, 8192 and 3616 bytes, giving
                        // 20000; the total is stored, so later calls do not read again.
                        long total = 0L;
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = contentStream.read(buffer)) != -1) {
                            total += count;
                        }
                        mContentSize = total;
                    } catch (IOException e) {
                        Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get content input stream available" + e.toString());
                        mContentSize = 0L;
                    } finally {
                        try {
                            contentStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            return mContentSize;
        }

        /**
         * Without a DISPLAY_NAME from the cursor, the name is derived from the URI text by
         * hrefToFileName and cached for later calls.
         */
        @Override
        public String getContentName() {
            if(mContentName == null) {
                mContentName = StringUtils.hrefToFileName(mContentUri.toString());
            }
            return mContentName;
        }

        /**
         * Each call asks the ContentResolver for a new stream, which lets getContentSize consume
         * one for measuring and still leave later callers a full stream; it returns null when the
         * provider cannot open the URI.
         */
        @Override
        public InputStream getContentInputStream() {
            InputStream retVal = null;
            try {
                retVal = mContext.getContentResolver().openInputStream(mContentUri);
            } catch (FileNotFoundException e) {
                Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get content input stream " + e.toString());
            }
            return retVal;
        }

    }
}
