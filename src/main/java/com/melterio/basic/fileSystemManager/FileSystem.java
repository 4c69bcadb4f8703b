/*
 * Base for each storage area. Subclasses supply getActualPath to turn logical paths into device
 * paths, and every operation goes through that mapping and through a FileInterface taken from the
 * Mapper. init must run before streams are used: it stores the EncryptionUtils that wraps streams
 * here and creates the root folder. By default, streams decrypt on read and encrypt on write;
 * subclasses override them to return plain streams.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileHelper;
import com.melterio.pluginsInterfaces.FileInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileSystem
{
    /**
     * Protected and not final, so a subclass can replace it after construction.
     */
    protected FileInterface mFileInterface;
    /**
     * Null until init; the stream methods here dereference it.
     */
    private EncryptionUtils mEncryptionUtils;
    private final FileHelper mFileHelper;

    protected abstract String getActualPath(String path);

    public FileSystem(FileHelper fileHelper, Mapper mapper)
    {
        mFileHelper = fileHelper;
        mFileInterface = mapper.getValueForKey(FileInterface.class);
    }

    /**
     * Delegates to FileHelper.remotePath directly, without going through getActualPath.
     */
    public String getRootPath(String localPath) throws Exception
    {
        return mFileHelper.remotePath(localPath);
    }

    public void init(EncryptionUtils encryptionUtils) throws EpicException
    {
        mEncryptionUtils = encryptionUtils;
        // An empty path resolves to this file system's root, so the root folder exists after init.
        createFolder("");
    }

    /**
     * Builds a File object only; nothing is created on disk.
     */
    public File newFile(String filePath)
    {
        return mFileInterface.getNewFile(getActualPath(filePath));
    }

    public Boolean exists(String filePath)
    {
        File file = newFile(filePath);
        return file.exists();
    }

    public File create(String filePath) throws EpicException
    {
        File file = newFile(filePath);
        // Missing parent folders are made first. An existing file is returned as is, without
        // truncation.
        createParentFolder(file);

        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
            }
        }

        return file;
    }

    public File createFolder(String folderPath) throws EpicException
    {
        File file = newFile(folderPath);
        createParentFolder(file);

        if (!file.exists())
        {
            // The result of mkdir is not checked. Only a failure to create parent folders raises
            // an exception here.
            file.mkdir();
        }

        return file;
    }

    public void delete(String filePath)
    {
        File file = newFile(filePath);
        file.delete();
    }

    public void renameFile(String fromPath, String toPath)
    {
        // Builds Files directly rather than through mFileInterface. Nothing happens when the
        // source is missing, and the result of renameTo is not checked.
        File from = new File(getActualPath(fromPath));
        File to = new File(getActualPath(toPath));

        if (from.exists())
        {
            from.renameTo(to);
        }
    }

    public void deleteFolder(String filePath)
    {
        File folder = newFile(filePath);
        deleteFolder(folder);
    }

    public void clear()
    {
        // Deletes the root folder itself. Later create or createFolder calls rebuild missing
        // parents through createParentFolder.
        deleteFolder("");
    }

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

        // Wraps the raw stream so callers read decrypted bytes.
        return mEncryptionUtils.getDecryptInputStream(inputStream);
    }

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
            if ((e.getCause() != null && e.getCause().toString().contains("EACCES")))
            {
                throw new EpicException(EpicException.EpicErrorCode.PERMISSION_DENIED);
            }
            else
            {
                throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
            }
        }

        return mEncryptionUtils.getEncryptOutputStream(outputStream);
    }

    public long getAvailableBytesForFile(String filePath) throws EpicException
    {
        // Space is measured for the parent, as given by StringUtils.getParentPath, of this file
        // system's root.
        File file = newFile("");
        String path = file.getPath();
        path = StringUtils.getParentPath(path);

        return mFileHelper.getAvailableBytesInPath(path);
    }

    private void deleteFolder(File folder)
    {
        // list returns null for a missing path or a plain file, and then nothing is deleted.
        // Children are removed depth-first before their folder, since deleting a non-empty
        // directory fails.
        String[] entries = folder.list();

        if (entries != null)
        {
            if (entries.length > 0)
            {
                for (String s : entries)
                {
                    File currentFile = mFileInterface.getNewFile(folder.getPath(), s);

                    if (currentFile.isDirectory())
                    {
                        deleteFolder(currentFile);
                    }
                    else
                    {
                        currentFile.delete();
                    }
                }

                folder.delete();
            }
            else
            {
                folder.delete();
            }
        }
    }

    private void createParentFolder(File file) throws EpicException
    {
        File parentFolder = file.getParentFile();

        if (parentFolder != null)
        {
            if (!parentFolder.exists())
            {
                // A false result from mkdirs means the folders could not be created, so writing is
                // refused.
                if (!parentFolder.mkdirs())
                {
                    throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
                }
            }
        }
    }
}
