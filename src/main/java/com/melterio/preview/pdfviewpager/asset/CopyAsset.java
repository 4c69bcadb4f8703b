/*
 * Contract for copying a named asset to a destination path, with a listener that receives success
 * or the failing exception.
 */
package com.melterio.preview.pdfviewpager.asset;

public interface CopyAsset {
    void copy(String assetName, String destinationPath);

    public interface Listener {
        void success(String assetName, String destinationPath);
        void failure(Exception exception);
    }
}
