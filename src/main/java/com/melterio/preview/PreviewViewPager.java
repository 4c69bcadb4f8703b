package com.melterio.preview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager that also shows the touches meant for its pages to a gesture detector, so a tap on a
 * page that handles touches itself (a zoomable image) still reaches the detector.
 */
public class PreviewViewPager extends ViewPager {

    private GestureDetector mGestureDetector;

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    /**
     * Touches the pager handles itself reach the detector through the activity's touch listener;
     * this sees the ones on their way to a page. An IllegalArgumentException from ViewPager (a
     * pointer index lost during a pinch on a page) is logged and the event is not intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return false;
    }
}
