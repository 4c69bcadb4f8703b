/*
 * Creates File objects from a path, or from a path and a name, and opens output and input streams
 * on them; both stream openers declare FileNotFoundException.
 */
package com.melterio.pluginsInterfaces;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileInterface {
    File getNewFile(String pathname);
    File getNewFile(String pathname, String fileName);
    OutputStream getFileFileOutputStream(File file, String path) throws FileNotFoundException;
    InputStream getInputStream(String fileName) throws FileNotFoundException;
}
