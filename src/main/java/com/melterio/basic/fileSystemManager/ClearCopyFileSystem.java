/*
 * A file system that keeps plain copies: paths are resolved through FileHelper.securityPath. Its
 * streams are returned as opened, not wrapped by EncryptionUtils as the base class does. Creating
 * files and parent folders is inherited unchanged.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClearCopyFileSystem extends FileSystem
{
    private final FileHelper mFileHelper;

    public ClearCopyFileSystem(FileHelper fileHelper, Mapper mapper)
    {
        super(fileHelper, mapper);
        mFileHelper = fileHelper;
    }

    @Override
    protected String getActualPath(String path)
    {
        // Maps a logical path into the directory FileHelper.securityPath gives for it.
        return mFileHelper.securityPath(path);
    }

    @Override
    public InputStream getFileInputStream(String filePath) throws EpicException
    {
        InputStream inputStream;
        try
        {
            // The File returned by newFile is discarded; the stream is opened from the resolved
            // path. A missing file surfaces as FILE_NOT_FOUND.
            newFile(filePath);
            inputStream = mFileInterface.getInputStream(getActualPath(filePath));
        }
        catch (FileNotFoundException e)
        {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
        }
        return inputStream;
    }

    @Override
    public OutputStream getFileOutputStream(String filePath) throws EpicException
    {
        // create first makes parent folders and an empty file. A failure there raises
        // CANT_WRITE_TO_LOCAL_FILE_SYSTEM before any stream is opened.
        File localFile = create(filePath);
        OutputStream outputStream;

        try
        {
            outputStream = mFileInterface.getFileFileOutputStream(localFile, getActualPath(filePath));
        }
        catch (FileNotFoundException e)
        {
            // An "EACCES" text in the cause marks a permission error. Any other
            // FileNotFoundException, including one with no cause, maps to FILE_NOT_FOUND.
            if ((e.getCause() != null && e.getCause().toString().contains("EACCES")))
            {
                throw new EpicException(EpicException.EpicErrorCode.PERMISSION_DENIED);
            }
            else
            {
                throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
            }
        }

        // Returned without encryption, unlike the base implementation.
        return outputStream;
    }
}
