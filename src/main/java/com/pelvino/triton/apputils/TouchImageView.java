/*
 * Zoom state lives in imageMatrix and scale. zoomBy switches the view from FIT_CENTER to MATRIX on
 * the first zoom and scales by the ratio of the new scale to the old one, while resetZoom returns
 * to FIT_CENTER. Every touch goes to both a ScaleGestureDetector and a GestureDetector. Pinch and
 * double tap call zoomBy, drags pan only while zoomed, flings report swipes only while unzoomed,
 * and taps act in either state.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelvino.triton.DocShareFragment;
import com.pelvino.triton.MediaViewerFragment;

/**
 * An image that zooms with a pinch or a double tap (up to 4x) and pans while zoomed. Unzoomed, a
 * horizontal fling is reported to the swipe listener as "toleft" or "toright", and a tap toggles
 * the slide preview or the media info, as GifImageView does.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Upper bound of scale: zoomBy clamps every zoom to between 1 and this value, so a double tap
     * at 3x goes to 4x, not 6x.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Adds nothing to GifImageView.OnSwipeListener; onFling calls its onSwipe with "toleft" or
     * "toright".
     */
    public interface SwipeListener extends GifImageView.OnSwipeListener {
    }

    // Static like GifImageView's: the last listener set serves every instance.
    private static SwipeListener swipeListener;

    /**
     * Working zoom-and-pan matrix. It is shown only while the scale type is MATRIX, and zoomBy
     * reloads it from the fitted matrix whenever a zoom starts unzoomed.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public static void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        // The detector reports a factor per step, so repeated onScale calls multiply into scale.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom: when zoomed it goes back to fit, and when
                // unzoomed it doubles around the tapped point.
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps act whether zoomed or not. The performClick below then lets any click
                // listener and accessibility see the tap.
                if (DocShareFragment.isActiveFor(null)) {
                    DocShareFragment.getActiveFragment().toggleSlidePreview();
                } else if (MediaViewerFragment.isActive()) {
                    MediaViewerFragment.getInstance().toggleInfoHolder();
                }
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY run from the new point back to the old one, hence the
                // negated translation, so the image follows the finger.
                if (isZoomed()) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(imageMatrix);
                }
                return isZoomed();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling whose down event is null is ignored, as is any fling while zoomed.
                if (isZoomed() || swipeListener == null || e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Example: a drag 150 px left and 40 px down at 800 px/s reports "toleft". A
                // mainly vertical drag, or one under 100 px or under 100 px/s, reports nothing.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    swipeListener.onSwipe(diffX > 0 ? "toright" : "toleft");
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isZoomed() {
        // The small margin over 1 keeps float error after pinching back near 1 from counting as
        // zoomed.
        return scale > 1.01f;
    }

    public void resetZoom() {
        // FIT_CENTER makes the view compute its fitted matrix again, so the stale imageMatrix has
        // no effect until the next zoom reloads it.
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        if (!isZoomed()) {
            // start from the fitted image
            imageMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // Example: scale 3 and factor 2 give a target of 4, so the matrix is post-scaled by 4/3
        // around the focus point.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Reaching 1 falls back to the fitted layout rather than keeping a scaled matrix, which
        // also drops any pan.
        if (target == 1f) {
            resetZoom();
            return;
        }
        imageMatrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
