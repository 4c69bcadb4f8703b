package com.melterio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view that zooms with a pinch or a double tap and pans with a drag. The image starts fitted
 * to the view and always stays within it when zoomed. While it is not zoomed a one-finger drag is
 * left to a parent ViewPager, so pages still swipe.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom is kept between these bounds; 1 is the image fitted to the view by fitImage.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mMatrix = new Matrix();
    private final PointF mLastTouch = new PointF();
    /** Zoom relative to the fitted image. */
    private float mScale = MIN_SCALE;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap at any zoom above fitted goes back to fitted, otherwise it goes to
                // 2.5. The factor is relative, so at scale 1 it is 2.5 / 1 = 2.5, and at scale 3
                // it is 1 / 3.
                float targetScale = mScale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE;
                zoom(targetScale / mScale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // A pinch belongs to the image even when it is not zoomed.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only happens with one finger and no pinch running. The last point is
                // still updated on every move, so the first drag after a pinch does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                    keepImageInView();
                }
                mLastTouch.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Every event is consumed, including ACTION_DOWN, so the view keeps getting the rest of
        // the gesture.
        return true;
    }

    /**
     * A zoomed image can be dragged toward a hidden edge; a ViewPager asks this before it takes
     * a drag for a page swipe.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = getImageBounds();
        if (mScale <= MIN_SCALE || bounds == null) {
            return false;
        }
        // A negative direction asks about the left edge. The one-pixel slack keeps float rounding
        // at an edge from holding a drag the pager should take.
        return direction < 0 ? bounds.left < -1 : bounds.right > getWidth() + 1;
    }

    private void zoom(float factor, float focusX, float focusY) {
        // The scale is clamped first and the factor is recomputed from it, so the matrix and
        // mScale agree. For example, at 3 a factor of 2 clamps to 4 and applies 4/3.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepImageInView();
    }

    /**
     * Fits the whole image in the view, centred, and drops any zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0, so nothing is fitted. onSizeChanged calls this again once
        // the size is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        mMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        // The matrix now holds only the fit, so scale 1 means fitted again.
        mScale = MIN_SCALE;
        setImageMatrix(mMatrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise moves it
     * back so no gap shows at an edge.
     */
    private void keepImageInView() {
        RectF bounds = getImageBounds();
        if (bounds == null) {
            return;
        }
        mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            // The image fits along this side, so it is centred. With a view of 1000, an image of
            // 600 starting at 100 moves by 400 / 2 - 100 = 100 and starts at 200.
            return (viewSize - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        // The image is larger than the view, so a gap at the start or at the end is closed. With a
        // view of 1000, an image from -500 to 900 moves by 100.
        return end < viewSize ? viewSize - end : 0;
    }

    private RectF getImageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The bounds are in view coordinates, after zoom and pan.
        mMatrix.mapRect(bounds);
        return bounds;
    }
}
