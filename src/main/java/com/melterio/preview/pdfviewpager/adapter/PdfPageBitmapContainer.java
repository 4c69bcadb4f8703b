package com.melterio.preview.pdfviewpager.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.SparseArray;

/**
 * Page bitmaps of one PDF, each rendered the first time it is asked for, at a fixed width.
 */
class PdfPageBitmapContainer implements BitmapContainer {

    private final PdfRenderer mRenderer;
    private final int mPageWidth;
    private final SparseArray<Bitmap> mBitmaps;

    /**
     * @param offScreenSize pages the pager keeps on each side of the shown one
     */
    PdfPageBitmapContainer(PdfRenderer renderer, int pageWidth, int offScreenSize) {
        mRenderer = renderer;
        mPageWidth = pageWidth;
        mBitmaps = new SparseArray<>(2 * offScreenSize + 1);
    }

    @Override
    public Bitmap get(int position) {
        Bitmap bitmap = mBitmaps.get(position);
        if (bitmap == null) {
            PdfRenderer.Page page = mRenderer.openPage(position);
            try {
                int height = Math.max(1, mPageWidth * page.getHeight() / page.getWidth());
                bitmap = Bitmap.createBitmap(mPageWidth, height, Bitmap.Config.ARGB_8888);
                // Pages have no background of their own.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                page.close();
            }
            mBitmaps.put(position, bitmap);
        }
        return bitmap;
    }

    @Override
    public void remove(int position) {
        Bitmap bitmap = mBitmaps.get(position);
        if (bitmap != null) {
            mBitmaps.remove(position);
            bitmap.recycle();
        }
    }

    @Override
    public void clear() {
        for (int i = 0; i < mBitmaps.size(); i++) {
            mBitmaps.valueAt(i).recycle();
        }
        mBitmaps.clear();
    }
}
