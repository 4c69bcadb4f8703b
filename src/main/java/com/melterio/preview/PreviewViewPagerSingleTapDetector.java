package com.melterio.preview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports a confirmed single tap (not the first tap of a double tap) to its handler.
 */
public class PreviewViewPagerSingleTapDetector extends GestureDetector.SimpleOnGestureListener {

    private final SingleTapHandler mSingleTapHandler;

    public PreviewViewPagerSingleTapDetector(SingleTapHandler singleTapHandler) {
        mSingleTapHandler = singleTapHandler;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mSingleTapHandler.onSingleTap();
        return true;
    }

    /**
     * Receives the single taps on the pager.
     */
    public interface SingleTapHandler {
        void onSingleTap();
    }
}
