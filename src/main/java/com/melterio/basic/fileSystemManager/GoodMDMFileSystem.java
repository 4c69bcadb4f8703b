package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoodMDMFileSystem extends FileSystem
{
    public GoodMDMFileSystem(FileHelper fileHelper, Mapper mapper)
    {
        super(fileHelper, mapper);
    }

    @Override
    protected String getActualPath(String path)
    {
        return path.replaceFirst("file://", "");
    }

    @Override
    public InputStream getFileInputStream(String filePath) throws EpicException
    {
        InputStream inputStream;
        try
        {
            newFile(filePath);
            inputStream = mFileInterface.getInputStream(getActualPath(filePath));
        }
        catch (FileNotFoundException e)
        {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
        }
        // Returned without the decryption wrapper the base class applies.
        return inputStream;
    }

    @Override
    public OutputStream getFileOutputStream(String filePath) throws EpicException
    {
        File localFile = create(filePath);
        OutputStream outputStream;

        try
        {
            outputStream = mFileInterface.getFileFileOutputStream(localFile, getActualPath(filePath));
        }
        catch (FileNotFoundException e)
        {
            // An "EACCES" text in the cause maps to PERMISSION_DENIED, and everything else to
            // FILE_NOT_FOUND.
            if ((e.getCause() != null && e.getCause().toString().contains("EACCES")))
            {
                throw new EpicException(EpicException.EpicErrorCode.PERMISSION_DENIED);
            }
            else
            {
                throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
            }
        }

        return outputStream;
    }
}
