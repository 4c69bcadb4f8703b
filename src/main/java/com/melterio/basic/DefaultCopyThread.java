/*
 * Copies an input stream to an output stream on its own thread in 64 KiB reads. It then closes
 * both streams and can report the byte count to an optional end handler.
 */
package com.melterio.basic;

import com.melterio.pluginsInterfaces.CopyThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCopyThread extends Thread implements CopyThread {
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private static final int BUFFER_SIZE = 64*1024;
    private final CopyEndHandler mCopyEndHandler;

    public static class Factory implements CopyThread.Factory {

        @Override
        public CopyThread createCopyThread(InputStream inputStream, OutputStream outputStream) {
            // The overload without a handler passes null, so the copy runs with no end
            // notification.
            return new DefaultCopyThread(inputStream, outputStream, null);
        }

        @Override
        public CopyThread createCopyThread(InputStream inputStream, OutputStream outputStream, CopyEndHandler copyEndHandler) {
            return new DefaultCopyThread(inputStream, outputStream, copyEndHandler);
        }

    }

    public DefaultCopyThread(InputStream inputStream, OutputStream outputStream, CopyEndHandler copyEndHandler) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mCopyEndHandler = copyEndHandler;
    }

    @Override
    public void startCopy() {
        // Thread.start may be called only once, so a second startCopy on the same object throws
        // IllegalThreadStateException.
        this.start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[BUFFER_SIZE];
        long totalWrittenBytes = 0;
        try {
            while (true) {
                int readBytes;
                // read returns -1 at end of stream, which ends the loop. A return of 0 writes
                // nothing and reads again.
                readBytes = mInputStream.read(buf);
                if (readBytes < 0)
                    break;
                mOutputStream.write(buf, 0, readBytes);
                // The count is a long, so a copy larger than 2 GiB does not overflow it. A
                // 150000-byte source reports 150000.
                totalWrittenBytes += readBytes;
            }
        }
        catch (IOException e) {
            return;
        }
        finally {
            // Each cleanup step has its own try, so if closing the input fails the output is still
            // flushed and closed.
            try {
                mInputStream.close();
            }
            catch (IOException e) {
            }
            try {
                mOutputStream.flush();
            }
            catch (IOException e) {
            }
            try {
                mOutputStream.close();
            }
            catch (IOException e) {
            }
        }
        // Empty copies never fire the end handler, nor does a copy that failed.
        if ( totalWrittenBytes > 0 && mCopyEndHandler!=null ) {
            mCopyEndHandler.onCopyEnd(totalWrittenBytes);
        }
    }
}
