/*
 * Runs when a copy into the cloud file system finishes: it records the written byte count as the
 * file's size in its metadata, then hands the file to the background uploader. The file system
 * manager and upload handler are both looked up from the Mapper by class key at call time. The
 * metadata update always comes first; if it fails, the error is logged and the upload still
 * starts.
 */
package com.melterio.storage;

import android.support.annotation.NonNull;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.CopyThread;

public class CopyEndHandlerUploadFile implements CopyThread.CopyEndHandler
{
    private final Mapper mMapper;
    private final String mRelativePath;

    public CopyEndHandlerUploadFile(Mapper mapper, String relativePath)
    {
        mMapper = mapper;
        mRelativePath = relativePath;
    }

    @Override
    public void onCopyEnd(long totalWrittenBytes)
    {
        // The cast assumes the cloud file system id resolves to a CloudFileSystem.
        CloudFileSystem fileSystem = (CloudFileSystem) ((FileSystemManager) mMapper.getValueForKey(FileSystemManager.class)).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
        updateSizeInFileMetaData(totalWrittenBytes, fileSystem);
        uploadFile(mRelativePath);
    }

    private void updateSizeInFileMetaData(long totalWrittenBytes, CloudFileSystem fileSystem)
    {
        try
        {
            ItemInfo metaData = fileSystem.getFileMetaData(mRelativePath);

            // A file with no stored metadata gets a fresh entry rather than failing.
            metaData = updateFileMetaData(totalWrittenBytes, metaData);

            fileSystem.setFileMetaData(mRelativePath, metaData);
        }
        catch (EpicException e)
        {
            Logger.log(Logger.ERROR, "UploadContentParamsRetriever", "Failed to get content input stream " + e.getCause().toString());
        }
    }

    private void uploadFile(String sourcePath)
    {
        // The upload target drops one leading slash, so "/My Files/a.txt" becomes "My
        // Files/a.txt"; the source path is passed unchanged.
        String s = mRelativePath.startsWith("/") ? mRelativePath.substring(1) : mRelativePath;
        BackgroundUploadHandler backgroundUploadHandler = (BackgroundUploadHandler) mMapper.getValueForKey(BackgroundUploadHandler.class);
        backgroundUploadHandler.startUploadFile(sourcePath, s);
    }

    @NonNull
    private ItemInfo updateFileMetaData(long totalWrittenBytes, ItemInfo metaData)
    {
        // For a new entry, the name is the last path segment: "/My Files/a.txt" gives "a.txt".
        if (metaData == null)
        {
            metaData = new ItemInfo();
            metaData.isFolder = false;
            metaData.href = mRelativePath;

            String[] pathParts = mRelativePath.split("/");
            metaData.name = pathParts[pathParts.length - 1];
        }

        // Size is overwritten even on existing metadata, so it reflects the latest copy.
        metaData.size = totalWrittenBytes;
        return metaData;
    }
}
