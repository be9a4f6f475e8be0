package com.teltano.esouvenirs.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-size picture that can be zoomed by pinching or by a double tap (a second double tap zooms
 * back out) and moved with a finger while zoomed. A single tap is a click.
 *
 * At zoom 1 the picture is fitted and centred in the view (what FIT_CENTER asks); setScaleType puts
 * the picture back to that state, as do a new picture and a new view size. The view draws through
 * its own matrix.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix matrix;
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        // The view always draws through the matrix; zooming and scrolling only work in this mode.
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 counts as zoomed in, so the next double tap goes back to the
                // fitted picture.
                if (zoom > 1f) {
                    fitPicture();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Moves only a zoomed picture. During a pinch the scale detector already moves it,
                // so a scroll then would move it twice.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    // The distances are the old position minus the new one, hence the minus signs.
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepPictureInView();
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    /**
     * Puts the picture back to zoom 1, fitted and centred; the view keeps drawing through its own
     * matrix whatever type is given.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
        // Also called by ImageView's constructor, before this class is set up.
        if (matrix != null) {
            fitPicture();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while ImageView's constructor runs, which can set a drawable from the layout
        // attributes.
        if (matrix != null) {
            fitPicture();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fitted scale, so any zoom is dropped.
        fitPicture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so both detectors see every gesture from its down to its up.
        return true;
    }

    private void fitPicture() {
        zoom = 1f;
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a picture size or a view size there is nothing to fit; the identity matrix draws
        // the picture at its own size.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            matrix.reset();
        } else {
            // Keeps the aspect ratio: a 2000x1000 picture in a 1000x800 area gets scale 0.5, with
            // 150 pixels left above and below.
            matrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Zooms around (focusX, focusY), staying between zoom 1 and MAX_ZOOM. */
    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the total zoom, and the next line turns it back into the step still allowed: at
        // zoom 3, a factor of 2 gives 4, so the step is 4/3.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        // The matrix works inside the padding while the focus is in view coordinates, hence the
        // padding is subtracted.
        matrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        keepPictureInView();
        setImageMatrix(matrix);
    }

    /**
     * Centres the picture on a side where it is smaller than the view, and otherwise leaves no
     * empty band between its edge and the view's edge.
     */
    private void keepPictureInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.postTranslate(shift(rect.left, rect.right, viewWidth), shift(rect.top, rect.bottom, viewHeight));
    }

    /**
     * Move along one axis. A picture from -50 to 150 in a 300 view fits, so it moves by 100, to
     * 50..250. A picture from 100 to 700 in a 500 view is larger, so it moves by -100.
     */
    private static float shift(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
