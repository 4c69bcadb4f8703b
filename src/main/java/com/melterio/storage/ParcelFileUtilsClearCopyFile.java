/*
 * Serves a read descriptor by copying the cloud file's content, as the cloud file system streams
 * it, into the clear-copy file system under the same relative path, then opening that copy
 * read-only. On KitKat and above, the descriptor carries a close listener that deletes the copy,
 * so the file lasts only while a reader holds it open. Any IOException or EpicException is logged
 * and null is returned.
 */
package com.melterio.storage;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ParcelFileUtilsClearCopyFile implements ParcelFileUtilsIfc
{
    /**
     * Each copy reads and writes in 64 KiB chunks.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private Context mContext;

    public ParcelFileUtilsClearCopyFile(Context context)
    {
        mContext = context;
    }

    @Override
    public ParcelFileDescriptor getReadParcelFileDescriptor(final String relativePath, Mapper mapper)
    {
        FileSystemManager fileSystemManager = (FileSystemManager) mapper.getValueForKey(FileSystemManager.class);
        FileSystem srcFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
        FileSystem clearFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLEAR_COPY_FILE_SYSTEM_ID);


        ParcelFileDescriptor readParcelFileDescriptor = null;
        try
        {
            InputStream encFileInputStream = srcFileSystem.getFileInputStream(relativePath);
            // The copy uses the same relative path in the clear-copy file system, so the close
            // listener can delete it by that path.
            String clearFilePath = relativePath;
            OutputStream clearFileOutputStream = clearFileSystem.getFileOutputStream(clearFilePath);


            // The whole copy finishes synchronously before the descriptor is opened, so the reader
            // sees the complete file, but a large file delays this call by the copy time.
            copyFile(encFileInputStream, clearFileOutputStream);

            readParcelFileDescriptor = getWatchedFileDescriptor(clearFileSystem,clearFilePath, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch (IOException | EpicException e)
        {
            Logger.log(Logger.ERROR, "ParcelFileUtilsClearCopyFile getReadParcelFileDescriptor", e.toString());
        }

        return readParcelFileDescriptor;
    }

    @Override
    public ParcelFileDescriptor getWriteParcelFileDescriptor(String relativePath, Mapper mapper)
    {
        return null;
    }

    private ParcelFileDescriptor getWatchedFileDescriptor(final FileSystem fileSystem,final String relativePath, int accessMode) throws IOException
    {
        File file = fileSystem.newFile(relativePath);
        ParcelFileDescriptor parcelFileDescriptor = null;
        // The handler binds to the main looper, so the close callback and its delete run on the
        // main thread.
        Handler handler = new Handler(mContext.getMainLooper());

        // The open overload with a handler and close listener needs KitKat; below it no descriptor
        // is opened and null comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            parcelFileDescriptor = ParcelFileDescriptor.open(file, accessMode, handler, new ParcelFileDescriptor.OnCloseListener()
            {
                @Override
                public void onClose(IOException e)
                {
                    Logger.log(Logger.ERROR, "ParcelFileUtilsClearCopyFile","File closed delete it "+relativePath);
                    // Removing the copy on close means a repeat open copies the file again.
                    fileSystem.delete(relativePath);
                }
            });
        }

        return parcelFileDescriptor;
    }

    private long copyFile(InputStream srcStream, OutputStream dstStream)
    {
        byte[] buf = new byte[BUFFER_SIZE];
        long totalWrittenBytes = 0;
        try
        {
            while (true)
            {
                // read returns -1 only at end of stream, so a 0-byte read just loops again.
                int readBytes = srcStream.read(buf);
                if (readBytes < 0)
                {
                    break;
                }
                dstStream.write(buf, 0, readBytes);
                totalWrittenBytes += readBytes;
            }
        }
        catch (IOException e)
        {
            // On a read or write error the bytes written so far are returned; the finally block
            // still runs first.
            return totalWrittenBytes;
        }
        finally
        {
            // Every close or flush is attempted even if an earlier one fails, and each error is
            // ignored; the output is flushed before it is closed.
            try { srcStream.close();  } catch (IOException e) { }
            try { dstStream.flush();  } catch (IOException e) { }
            try { dstStream.close();  } catch (IOException e) { }
        }

        return totalWrittenBytes;
    }

}
