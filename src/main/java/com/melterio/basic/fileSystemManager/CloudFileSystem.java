/*
 * Stores files under FileHelper's local path, encrypted through the inherited streams. Next to
 * each file it keeps a serialized ItemInfo in a sidecar named after the file with ".sne" appended.
 * setFileMetaData writes that sidecar through getFileOutputStream, and getFileMetaData reads it
 * back through getFileInputStream, so the sidecar is encrypted the same way as the file.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CloudFileSystem extends FileSystem
{
    private final FileHelper mFileHelper;
    public static final String META_DATA_FILE_EXTENSION = ".sne";

    public CloudFileSystem(FileHelper fileHelper, Mapper mapper)
    {
        super(fileHelper, mapper);
        mFileHelper = fileHelper;
    }

    @Override
    protected String getActualPath(String path)
    {
        // The path is first passed through StringUtils.toLowerFileExtension, and only that result
        // reaches localPath.
        String fileExtention = StringUtils.toLowerFileExtension(path);
        return mFileHelper.localPath(fileExtention);
    }

    public ItemInfo getFileMetaData(String filePath)
    {
        ItemInfo itemInfo = null;
        ObjectInputStream metaData;

        // For example, "docs/a.pdf" gets its metadata from "docs/a.pdf.sne".
        String metaDataFilePath = filePath + META_DATA_FILE_EXTENSION;

        try
        {
            InputStream is = getFileInputStream(metaDataFilePath);
            metaData = new ObjectInputStream(is);
            itemInfo = (ItemInfo)metaData.readObject();

            metaData.close();
        }
        catch (IOException | ClassNotFoundException | EpicException e)
        {
            // A missing sidecar, a read failure or an unknown class is logged as a warning, and
            // the method returns null rather than throwing.
            Logger.log(Logger.WARNING, getClass().getSimpleName(), "getFileMetaData: catch exception " + e.toString());
        }

        return itemInfo;
    }

    /**
     * EpicException from opening the sidecar propagates to the caller. IOException during
     * serialization is only logged.
     */
    public void setFileMetaData(String filePath, ItemInfo fileMetaData) throws EpicException
    {

        ObjectOutputStream oos = null;
        String metaDataFilePath = filePath + META_DATA_FILE_EXTENSION;

        try
        {
            OutputStream o = getFileOutputStream(metaDataFilePath);
            oos = new ObjectOutputStream(o);
            oos.writeObject(fileMetaData);
        }
        catch (IOException e)
        {
            Logger.log(Logger.WARNING, getClass().getSimpleName(), "setFileMetaData1: catch exception " + e.toString());
        }
        finally
        {
            try
            {
                if (oos != null)
                {
                    // Flushing and closing in finally writes out the buffered object data and
                    // closes the underlying encrypted stream, even after a write error.
                    oos.flush();
                    oos.close();
                }
            }
            catch (IOException e)
            {
                Logger.log(Logger.WARNING, getClass().getSimpleName(), "setFileMetaData2: catch exception " + e.toString());
            }
        }
    }
}
