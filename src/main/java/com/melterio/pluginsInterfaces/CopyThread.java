/*
 * Copies one InputStream to one OutputStream: a Factory builds the copier, optionally with a
 * handler that is given the copied byte count, and startCopy begins the copy.
 */
package com.melterio.pluginsInterfaces;

import java.io.InputStream;
import java.io.OutputStream;

public interface CopyThread {
    public interface CopyEndHandler{
        void onCopyEnd(long copiedBytes);
    }

    interface Factory{
        CopyThread createCopyThread(InputStream src, OutputStream dest);
        CopyThread createCopyThread(InputStream src, OutputStream dest, CopyEndHandler copyEndHandler);
    }

    void startCopy();
}
