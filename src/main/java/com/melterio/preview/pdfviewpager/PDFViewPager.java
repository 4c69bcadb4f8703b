/*
 * ViewPager that shows PDF pages through a PDFPagerAdapter built from a file path and a Mapper.
 * setTapListener has to be called before init, because initAdapter passes the current listener to
 * the builder. Each init call installs a new adapter, and closeAdapter closes the current one.
 * Touch interception ignores IllegalArgumentException from the base class.
 */
package com.melterio.preview.pdfviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melterio.basic.Mapper;
import com.melterio.preview.pdfviewpager.adapter.PDFPagerAdapter;

public class PDFViewPager extends ViewPager {
    protected Context context;
    private View.OnClickListener clickListener;

    public void setTapListener(View.OnClickListener listener){
        clickListener = listener;
    }

    /**
     * This constructor sets no adapter; nothing is shown until init is called.
     */
    public PDFViewPager(Context context, String pdfPath) {
        super(context);
        this.context = context;
    }

    public PDFViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public void init(String resourcePath, Mapper mapper){
        initAdapter(context, resourcePath, mapper);
    }

    /**
     * Empty hook for subclasses, called from the XML constructor.
     */
    protected void init(AttributeSet attrs) {
    }

    protected void initAdapter(Context context, String resourcePath, Mapper mapper) {
        // The adapter's off-screen size is taken from this pager's off-screen page limit.
        setAdapter(new PDFPagerAdapter.Builder(context)
                .setPdfPath(resourcePath)
                .setMapper(mapper)
                .setOnPageClickListener(clickListener)
                .setOffScreenSize(getOffscreenPageLimit())
                .create());
    }

    public void closeAdapter() {
        // The cast assumes the adapter was installed by initAdapter.
        PDFPagerAdapter pdfPagerAdapter = (PDFPagerAdapter) getAdapter();
        if(pdfPagerAdapter != null){
            pdfPagerAdapter.close();
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return false;
    }
}
