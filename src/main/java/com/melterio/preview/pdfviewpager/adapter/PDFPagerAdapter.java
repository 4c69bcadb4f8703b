package com.melterio.preview.pdfviewpager.adapter;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.storage.ParcelFileUtilsClearCopyFile;

import java.io.IOException;

/**
 * One page per PDF page, each an image of the rendered page. The PDF is a downloaded cloud file;
 * it is read through a decrypted copy that is deleted when the adapter is closed. A PDF that can't
 * be opened gives no pages; a password-protected one throws SecurityException from create().
 */
public class PDFPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final View.OnClickListener mPageClickListener;
    private PdfRenderer mRenderer;
    private BitmapContainer mBitmapContainer;
    private int mPageCount;

    private PDFPagerAdapter(Builder builder) {
        mContext = builder.mContext;
        mPageClickListener = builder.mPageClickListener;
        // Like every loader PreviewFlows calls, the cloud file system takes the decoded href.
        ParcelFileDescriptor descriptor = new ParcelFileUtilsClearCopyFile(mContext)
                .getReadParcelFileDescriptor(StringUtils.decodeString(builder.mPdfPath), builder.mMapper);
        if (descriptor != null) {
            try {
                mRenderer = new PdfRenderer(descriptor);
                mPageCount = mRenderer.getPageCount();
                int pageWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                mBitmapContainer = new PdfPageBitmapContainer(mRenderer, pageWidth, builder.mOffScreenSize);
            } catch (IOException e) {
                Logger.log(Logger.ERROR, "PDFPagerAdapter", "Can't open " + builder.mPdfPath + ": " + e);
            } finally {
                if (mRenderer == null) {
                    // Closing the descriptor deletes the decrypted copy.
                    try {
                        descriptor.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView pageView = new ImageView(mContext);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setImageBitmap(mBitmapContainer.get(position));
        pageView.setOnClickListener(mPageClickListener);
        pageView.setOnTouchListener(new TapOnPageListener());
        container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mBitmapContainer.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Frees the page bitmaps and the renderer; closing the renderer deletes the decrypted copy.
     */
    public void close() {
        if (mRenderer != null) {
            mBitmapContainer.clear();
            mRenderer.close();
            mRenderer = null;
        }
    }

    /**
     * Keeps a tap on a page away from the pagers around it, so the page click listener is the only
     * one to act on it (the preview pager also reports taps); a drag is handed back to them.
     */
    private class TapOnPageListener implements View.OnTouchListener {
        private final int mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        private float mDownX;
        private float mDownY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                mDownY = event.getY();
                view.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // The view still handles the touch, and so the click.
            return false;
        }
    }

    /**
     * Collects the adapter's settings; create() opens the PDF.
     */
    public static class Builder {
        private final Context mContext;
        private String mPdfPath;
        private Mapper mMapper;
        private View.OnClickListener mPageClickListener;
        private int mOffScreenSize;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * @param pdfPath the href of a downloaded cloud file
         */
        public Builder setPdfPath(String pdfPath) {
            mPdfPath = pdfPath;
            return this;
        }

        public Builder setMapper(Mapper mapper) {
            mMapper = mapper;
            return this;
        }

        public Builder setOnPageClickListener(View.OnClickListener pageClickListener) {
            mPageClickListener = pageClickListener;
            return this;
        }

        public Builder setOffScreenSize(int offScreenSize) {
            mOffScreenSize = offScreenSize;
            return this;
        }

        public PDFPagerAdapter create() {
            return new PDFPagerAdapter(this);
        }
    }
}
