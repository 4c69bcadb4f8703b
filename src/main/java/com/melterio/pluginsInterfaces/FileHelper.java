/*
 * Turns a file name into a path in the settings, security, local, external or remote location, and
 * reports the free bytes under a path; the remote variant can throw any Exception.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

public interface FileHelper {

    String settingsPath(String fileName);
    String securityPath(String fileName);
    String localPath(String fileName);
    String externalPath(String fileName);
    String remotePath(String fileName) throws Exception;

    long getAvailableBytesInPath(String path) throws EpicException;
}
