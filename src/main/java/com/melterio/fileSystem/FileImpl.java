/*
 * Hands out java.io File objects and file streams from plain paths, behind the plugin file
 * interface, so callers never build them directly.
 */
package com.melterio.fileSystem;

import com.melterio.pluginsInterfaces.FileInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileImpl implements FileInterface {

    @Override
    public File getNewFile(String path) {
        return new File(path);
    }

    @Override
    public File getNewFile(String path, String name) {
        return new File(path, name);
    }

    @Override
    public OutputStream getFileFileOutputStream(File file, String targetFilePath) throws FileNotFoundException {
        return file != null ? new FileOutputStream(file) : new FileOutputStream(targetFilePath);
    }

    @Override
    public InputStream getInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

}
