/*
 * Position-indexed store of page bitmaps, with lookup, single removal and full clearing.
 */
package com.melterio.preview.pdfviewpager.adapter;

import android.graphics.Bitmap;

public interface BitmapContainer {
    Bitmap get(int position);

    void remove(int position);

    void clear();
}
