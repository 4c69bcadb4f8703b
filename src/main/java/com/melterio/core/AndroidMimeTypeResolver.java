/*
 * Maps a file extension to a MIME type by asking Android's shared MimeTypeMap singleton.
 */
package com.melterio.core;

import android.webkit.MimeTypeMap;

import com.melterio.pluginsInterfaces.MimeTypeResolver;

public class AndroidMimeTypeResolver implements MimeTypeResolver {

    @Override
    public String getMimeTypeFromExtension(String ext) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
