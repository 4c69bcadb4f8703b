/*
 * Maps a file extension to its MIME type string.
 */
package com.melterio.pluginsInterfaces;

public interface MimeTypeResolver {
    String getMimeTypeFromExtension(String ext);
}
