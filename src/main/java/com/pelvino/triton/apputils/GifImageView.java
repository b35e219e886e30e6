/*
 * Plays a GIF decoded with android.graphics.Movie, from a raw resource or an input stream,
 * redrawing itself once per animation frame while visible until its play count runs out. onMeasure
 * scales the movie to the measured size, onLayout centres it, and onDraw derives the play position
 * from uptime, draws it and schedules the next frame. Touches go through a GestureDetector:
 * confirmed single taps toggle UI in an active DocShareFragment or MediaViewerFragment, and
 * horizontal flings report a direction to one swipe listener held statically for all instances.
 */
package com.pelvino.triton.apputils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvino.triton.AttrIds;
import com.pelvino.triton.DocShareFragment;
import com.pelvino.triton.MediaViewerFragment;
import com.pelvino.triton.R;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class GifImageView extends View {

     // Sets default duration time
    private static final int DEFAULT_MOVIEW_DURATION = 1000;

    private int movieResourceId;
    private InputStream gifStream;
    private Movie movie;

    /**
     * Uptime in milliseconds of the first advanced frame; 0 means playback has not started yet.
     */
    private long movieStart;
    private int curAnimationDuration;

    /**
     * Read from styled attribute index 1; while true, onDraw redraws the current frame without
     * advancing it.
     */
    private volatile boolean paused;
    private boolean mVisible = true;

    /**
     * Offsets that centre the scaled movie, set in onLayout.
     */
    private float offsetX, offsetY;
    private int movieWidth, movieHeight;

    /**
     * Static, so one listener is shared by every GifImageView and each call to setOnSwipeListener
     * replaces it for all of them.
     */
    private static OnSwipeListener mOnSwipeListener;
    private GestureDetector gestureDetector;

    /**
     * Copied into mRemainingPlays only when a stream is decoded, so setPlayCount takes effect on
     * the next setGifStream.
     */
    private int playCount = 5;
    private int mRemainingPlays = 5;

    private int duration = 0;
    /**
     * Position of the previous frame, compared with the new one to detect that the loop wrapped.
     */
    private int prevPosition = 0;

    private OnPlayCompleteListener mOnPlayCompleteListener;
    private int position;

    /**
     * Scale factors from onMeasure; they stay 1 for an axis whose measure mode is UNSPECIFIED.
     */
    float scaleY = 1f;
    float scaleX = 1f;

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initListeners(context);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        initListeners(context);
    }

    private void drawFrame(Canvas canvas) {

        movie.setTime(position);
        canvas.save();
        canvas.scale(scaleX, scaleY);
        // The canvas is already scaled, so offsets are divided back into movie units; with offsetX
        // 20 and scaleX 2 the movie is drawn at 10, which lands at 20 pixels on screen.
        movie.draw(canvas, offsetX / scaleX, offsetY / scaleY);
        canvas.restore();
    }

    /**
     * Resets the play counters so a new stream starts at its first frame with the full play count,
     * then requests layout so onMeasure uses the new size.
     */
    private void decodeMovie() {

        mRemainingPlays = playCount;
        movieStart = 0;
        duration = 0;
        position = 0;
        prevPosition = 0;
        setFocusable(true);

        // If decoding yields null, onMeasure falls back to the suggested minimum size and onDraw
        // draws nothing.
        movie = Movie.decodeStream(gifStream);
        requestLayout();
    }

    @SuppressLint("NewApi")
    private void scheduleNextFrame() {
        // Only a visible view schedules frames; the visibility and screen-state callbacks call
        // this again to restart the loop.
        if (mVisible) {
            postInvalidateOnAnimation();
        }
    }

    private boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returns true so clicks and long clicks come only from the gesture detector.
        return true;
    }

    @SuppressLint("NewApi")
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.TwoAttrs,
                defStyle, R.style.Widget_GifView);

        // Attribute index 0 is the GIF resource; -1 means none was set, and a set resource is
        // decoded at once.
        movieResourceId = a.getResourceId(0, -1);
        paused = a.getBoolean(1, false);

        a.recycle();

        if (movieResourceId != -1) {
            movie = decodeRawResource(movieResourceId);
        }
    }

    private Movie decodeRawResource(int resourceId) {
        // The stream is closed in the finally block after decoding, and close failures are
        // ignored.
        InputStream is = getResources().openRawResource(resourceId);
        try {
            return Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void initListeners(Context context) {
        // Makes the view clickable so performClick and performLongClick from the gesture listener
        // take effect.
        super.setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
        setOnTouchListener(this::onTouch);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        mVisible = visibility == VISIBLE;
        scheduleNextFrame();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        scheduleNextFrame();
    }

    /**
     * Computes the play position as time since start modulo duration; with movieStart 5000,
     * duration 1000 and now 7300, position is 300, and if the previous position was 950 the loop
     * has wrapped and one play is counted.
     */
    private void advanceFrame() {
        final long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        if (duration == 0) {
            duration = movie.duration();
            // A movie reporting zero duration falls back to 1000 ms so the modulo below never
            // divides by zero.
            if (duration == 0) {
                duration = DEFAULT_MOVIEW_DURATION;
            }
        }

        prevPosition = position;
        position = (int) ((now - movieStart) % duration);
        if (prevPosition > position) {
            mRemainingPlays--;
            if (mOnPlayCompleteListener != null) {
                mOnPlayCompleteListener.onPlayEvent("complete", mRemainingPlays);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        mVisible = visibility == VISIBLE;
        scheduleNextFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // Once mRemainingPlays reaches 0 the position stops advancing and the last frame stays
            // on screen.
            if (!paused && mRemainingPlays > 0) {
                advanceFrame();
                drawFrame(canvas);
                // Drawing and then scheduling the next frame keeps the animation loop running only
                // while frames advance.
                scheduleNextFrame();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Each axis is scaled on its own, so the aspect ratio follows the measure specs; a
            // 200-pixel-wide movie given an exact width of 400 gets scaleX 2 and a measured width
            // of 400.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                scaleX = (float) maxWidth / (float) movieWidth;
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                scaleY = (float) maxHeight / (float) movieHeight;
            }
            this.movieWidth = (int) (movieWidth * scaleX);
            this.movieHeight = (int) (movieHeight * scaleY);
            setMeasuredDimension(this.movieWidth, this.movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled movie in the view; the offsets are 0 when the view keeps the measured
        // size.
        offsetX = (getWidth() - movieWidth) / 2f;
        offsetY = (getHeight() - movieHeight) / 2f;
        mVisible = getVisibility() == VISIBLE;
    }

    /**
     * set gif stream for display Stream assets
     *
     */
    public void setGifImageAssets(InputStream assets) {
        setGifStream(assets, null);
    }

    /**
     * set gif stream for display and the listener told when a play completes
     *
     */
    public void setGifStream(InputStream assets, OnPlayCompleteListener listener) {
        // Stores the stream and listener, then decodes immediately; the listener receives
        // "complete" with the remaining play count after each loop.
        try {
            this.mOnPlayCompleteListener = listener;
            this.gifStream = assets;
        } catch (Exception e) {
        }
        decodeMovie();
    }

    public static void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        GifImageView.mOnSwipeListener = onSwipeListener;
    }

    /**
     * set resource id of gif image for display
     *
     */
    public void setGifResource(int resourceId) {
        // Unlike setGifStream, this does not reset the play counters or the start time.
        this.movieResourceId = resourceId;
        movie = decodeRawResource(movieResourceId);
        requestLayout();
    }

    /**
     * get resource id of gif image that you're playing
     *
     */
    public int getGifResource() {
        return this.movieResourceId;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Fires only after the double-tap timeout passes; a share fragment, when active, takes
            // precedence over the media viewer.
            if (DocShareFragment.isActiveFor(null)) {
                DocShareFragment.getActiveFragment().toggleSlidePreview();
            } else if (MediaViewerFragment.isActive()) {
                MediaViewerFragment.getInstance().toggleInfoHolder();
            }
            return GifImageView.this.performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            GifImageView.this.performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // A swipe needs horizontal movement larger than vertical, and both distance and
            // horizontal velocity above 100; a drag of 150 across and 40 down at 300 per second
            // reports "toright".
            if (mOnSwipeListener != null) {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            mOnSwipeListener.onSwipe("toright");
                        } else {
                            mOnSwipeListener.onSwipe("toleft");
                        }
                    }
                }
            }
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    public interface OnSwipeListener {
        void onSwipe(final String direction);
    }

    public interface OnPlayCompleteListener {
        void onPlayEvent(final String event, int remaining);
    }
}
