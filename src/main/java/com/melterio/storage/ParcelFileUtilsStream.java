/*
 * Serves descriptors through an OS pipe instead of a file on disk. For reading, a CopyThread pumps
 * the cloud file's input stream into the pipe's write end and the caller gets the read end. For
 * writing, the roles reverse: the caller gets the write end, the copy drains the read end into the
 * cloud file, and CopyEndHandlerUploadFile then records the size and starts the upload. Both
 * methods fetch the cloud file system and CopyThread.Factory from the Mapper; errors are logged
 * and null is returned.
 */
package com.melterio.storage;

import android.os.ParcelFileDescriptor;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.CopyThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ParcelFileUtilsStream implements ParcelFileUtilsIfc
{
    /**
     * createPipe returns the read end at index 0 and the write end at index 1.
     */
    private final static int PIPE_READ_FILE_DESCRIPTOR_INDEX = 0;
    private final static int PIPE_WRITE_FILE_DESCRIPTOR_INDEX = 1;

    /**
     * Open ParcelFileDescriptor for reading
     *
     * @param relativePath - cloud file path
     * @param mapper - mapper holding the file system manager and copy thread factory
     * @return ParcelFileDescriptor object for reading
     */
    @Override
    public ParcelFileDescriptor getReadParcelFileDescriptor(String relativePath, Mapper mapper)
    {
        FileSystem fileSystem = getFileSystem(mapper);

        ParcelFileDescriptor readParcelFileDescriptor = null;
        CopyThread.Factory copyThreadFactory = (CopyThread.Factory) mapper.getValueForKey(CopyThread.Factory.class);
        try
        {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            InputStream fileInputStream = fileSystem.getFileInputStream(relativePath);
            // Closing this stream also closes the pipe's write end, which is what gives the reader
            // end-of-stream once the copy finishes.
            OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[PIPE_WRITE_FILE_DESCRIPTOR_INDEX]);
            CopyThread copyThread = copyThreadFactory.createCopyThread(fileInputStream, outputStream);
            // The copy is started before the read end is handed back; the caller then reads
            // whatever the copy pushes into the pipe.
            copyThread.startCopy();
            readParcelFileDescriptor = pipe[PIPE_READ_FILE_DESCRIPTOR_INDEX];
        }
        catch (IOException | EpicException e)
        {
            Logger.log(Logger.ERROR, "getReadParcelFileDescriptor", e.toString());
        }

        return readParcelFileDescriptor;
    }

    /**
     * Open ParcelFileDescriptor for writing
     *
     * @param relativePath - cloud file path
     * @param mapper - mapper holding the file system manager and copy thread factory
     * @return ParcelFileDescriptor object for writing
     */
    @Override
    public ParcelFileDescriptor getWriteParcelFileDescriptor(String relativePath, Mapper mapper)
    {
        FileSystem fileSystem = getFileSystem(mapper);
        ParcelFileDescriptor writeParcelFileDescriptor = null;
        CopyThread.Factory copyThreadFactory = (CopyThread.Factory) mapper.getValueForKey(CopyThread.Factory.class);
        try
        {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            OutputStream fileOutputStream = fileSystem.getFileOutputStream(relativePath);
            // When the caller closes its write end, reads on this stream hit end-of-stream, which
            // ends the copy and triggers the end handler.
            InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pipe[PIPE_READ_FILE_DESCRIPTOR_INDEX]);
            // The handler gets the same relative path, so the size update and upload target the
            // file just written.
            CopyThread.CopyEndHandler copyEndHandler = new CopyEndHandlerUploadFile(mapper, relativePath);
            CopyThread copyThread = copyThreadFactory.createCopyThread(inputStream, fileOutputStream, copyEndHandler);
            copyThread.startCopy();
            // The caller writes file content into this end.
            writeParcelFileDescriptor = pipe[PIPE_WRITE_FILE_DESCRIPTOR_INDEX];
        }
        catch (IOException | EpicException e)
        {
            Logger.log(Logger.ERROR, "getWriteParcelFileDescriptor", e.toString());
        }
        return writeParcelFileDescriptor;
    }

    private FileSystem getFileSystem(Mapper mapper)
    {
        FileSystemManager fileSystemManager = (FileSystemManager) mapper.getValueForKey(FileSystemManager.class);
        return fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
    }
}
