/*
 * Gives an upload's content stream, size and name; Factory makes a new instance for each path.
 */
package com.melterio.pluginsInterfaces;

import java.io.InputStream;

public interface UploadContentParamsRetriever {
    public interface Factory{
        UploadContentParamsRetriever createNewInstance(String path);
    }

    InputStream getContentInputStream();
    long getContentSize();
    String getContentName();
}
