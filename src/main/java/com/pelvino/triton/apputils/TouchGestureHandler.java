/*
 * Turns raw touch events into tap, swipe and pinch-scale callbacks for one owner id, which
 * subclasses receive through the three abstract methods. handleTouch feeds each event first to a
 * ScaleGestureDetector and then to a GestureDetector. The tap-and-fling listener and the scale
 * listener are inner classes that read the shared thresholds and the running scale factor.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class TouchGestureHandler {

    private String targetId;
    private final GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of pinch factors, kept for the handler's lifetime and clamped to the range
     * 0.1 to 25.
     */
    private float scaleFactor = 1.f;

    public abstract boolean onTap(String ownerId, String gesture, MotionEvent event);
    public abstract boolean onSwipe(String ownerId, String direction);
    public abstract boolean onScaleChanged(String actionElementId, float scaleFactor);

    /**
     * A quarter of the screen width, measured when the handler is created; on a 1080-pixel-wide
     * screen this is 270. It also serves as the minimum fling velocity in pixels per second.
     */
    private int minSwipeDistance = (int) (ScreenUtils.getScreenInfo().width * 0.25);
    private int minFlingDistance = minSwipeDistance;

    public TouchGestureHandler(Context context, String owner) {
        gestureDetector = new GestureDetector(context, new TapFlingListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        targetId = owner;
    }

    public boolean handleTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The scale detector's result is ignored; only the gesture detector decides the return
        // value.
        return gestureDetector.onTouchEvent(event);
    }

    private final class TapFlingListener extends GestureDetector.SimpleOnGestureListener {

        private PointF delta = new PointF();

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // onSingleTapConfirmed waits out the double-tap timeout, so a double tap is reported
            // once as double and not also as single.
            return onTap(targetId, "single", event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return onTap(targetId, "double", event);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1 == null || e2 == null) {
                    return false;
                }

                delta.x = e2.getX() - e1.getX();
                delta.y = e2.getY() - e1.getY();

                // A mostly horizontal fling is rejected when its vertical drift exceeds half the
                // swipe distance. With 270, that means more than 135 pixels; then dx must exceed
                // 270 pixels and the x velocity 270 per second.
                if (Math.abs(delta.y) < Math.abs(delta.x)) {
                    if (minSwipeDistance / 2 < Math.abs(delta.y)) {
                        return false;
                    }

                    if ((Math.abs(delta.x) > minFlingDistance) && (Math.abs(velocityX) > minSwipeDistance)) {
                        if (delta.x > 0) {
                            // The subclass's onSwipe result is ignored, so a recognised swipe
                            // always consumes the fling.
                            onSwipe(targetId, "right");
                        } else {
                            onSwipe(targetId, "left");
                        }
                        return true;
                    }
                } else if (Math.abs(delta.y) > minFlingDistance && Math.abs(velocityY) > minSwipeDistance) {
                    if (minSwipeDistance / 2 < Math.abs(delta.x)) {
                        return false;
                    }

                    if (delta.y > 0) {
                        onSwipe(targetId, "bottom");
                    } else {
                        onSwipe(targetId, "top");
                    }

                    return true;
                }
            } catch (Exception e) {
                throw e;
            }
            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 25.0f));

            // The value passed on is divided by 25, so it runs from 0.004 to 1; the starting scale
            // of 1 reports 0.04.
            onScaleChanged(targetId, scaleFactor / 25.0f);
            return true;
        }
    }
}
