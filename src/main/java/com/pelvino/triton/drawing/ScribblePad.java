/*
 * A touch view with two modes that share one backing bitmap. In drawing mode a finger stroke is
 * smoothed into a path, burned into the bitmap, handed to the ShapeStore as a pen shape and also
 * recorded as raw points for replay. In selection mode touches pick a stored image shape and move,
 * resize, rotate, flip or delete it through handles at its corners, and the bitmap is repainted
 * from the store after each change. Replay redraws the recorded points one step every 10 ms
 * through a Handler. The bitmap exists only after the first positive size, so painting before
 * layout waits for onSizeChanged.
 */
package com.pelvino.triton.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ScribblePad extends View {
    /**
     * True only while a bitmap of positive size exists; canPlay checks it.
     */
    private boolean ready = false;
    private boolean replaying = false;

    /**
     * Points of the stroke under the finger; copied into strokes when it ends.
     */
    private final List<ScribblePoint> currentPoints = new ArrayList<>();
    /**
     * One list of points per finished stroke, in drawing order; emptied by clear(true) and
     * stopReplay.
     */
    private final List<List<ScribblePoint>> strokes = new ArrayList<>();
    private final Path replayPath = new Path();

    private boolean hasOffset = false;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;

    private final ReplayTask replayTask = new ReplayTask();

    /**
     * Half the side of each square hit box and the radius of each drawn handle.
     */
    protected static float handleRadius = ScreenUtils.dpToPx(20);

    private Bitmap bitmap;
    private Canvas canvas;

    private String selectedId = null;
    private boolean selectionMode = false;
    private boolean resizing = false;
    private boolean rotating = false;
    private boolean flipping = false;
    private boolean deleting = false;
    /**
     * 0 when no flip is pending; taps on the top-right handle cycle it 1, 2, 3, 1.
     */
    private int flipMode = 0;
    private float lastX;
    private float lastY;
    private ShapeStore shapeStore = new ShapeStore();
    private final Path strokePath = new Path();
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Paint strokePaint;
    private final Paint handlePaint = new Paint();
    private final Paint shapePaint = new Paint();
    private final Handler handler = new Handler();
    private final Path overlayPath = new Path();
    private final RectF topLeftRect = new RectF();
    private final RectF topRightRect = new RectF();
    private final RectF bottomRightRect = new RectF();
    private final RectF bottomLeftRect = new RectF();

    public ScribblePad(Context context) {
        super(context);
        Paint p = handlePaint;
        setDefaultPaint(p);
        p.setColor(Color.RED);
        p.setStrokeWidth(3);

        p = strokePaint = new Paint();
        setDefaultPaint(p);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            if (w > 0 && h > 0) {
                // A resize throws away the old pixels; the shapes are then repainted from the
                // store at the new size.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                shapeStore.setCanvasSize(w, h);
                redrawShapes(false);
                ready = true;
            } else {
                ready = false;
            }
        } catch (Exception e) {
            // A failed allocation leaves the view not ready, so canPlay reports false.
            ready = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // During replay the replay path is drawn over the bitmap with shapePaint instead of the
        // live stroke.
        if (replaying) {
            if (hasOffset)
                canvas.translate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(replayPath, shapePaint);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;

            case MotionEvent.ACTION_UP:
                finishStroke();
                break;

            // Other actions, such as cancel or extra pointers, are consumed without any redraw.
            default:
                return true;
        }

        // In selection mode a repaint from the store is needed only while a shape is selected;
        // with nothing selected, touches repaint nothing beyond what startStroke did.
        if (selectionMode) {
            if (selectedId != null)
                redrawShapes(false);
        } else {
            invalidate();
        }
        return true;
    }

    /*************************** SUPPORT FUNCTIONS ***************************/

    private void redrawShapes(boolean wipe) {
        List<Shape> shapes = shapeStore.getShapes();

        // The overlay and handle boxes are cleared only when there is something to redraw or a
        // wipe is asked for, so an empty store keeps the last boxes.
        if (shapes.size() != 0 || wipe) {
            overlayPath.reset();
            topLeftRect.setEmpty();
            topRightRect.setEmpty();
            bottomRightRect.setEmpty();
            bottomLeftRect.setEmpty();
        }

        // Before the first positive size there is no bitmap yet. onSizeChanged paints the stored
        // shapes once it is created.
        if (bitmap == null)
            return;

        if (shapes.size() == 0) {
            // With no shapes the bitmap is blackened only on a wipe, as after deleting the last
            // shape.
            if (wipe) {
                bitmap.eraseColor(Color.BLACK);
                invalidate();
            }
            return;
        }

        bitmap.eraseColor(Color.BLACK);
        // Walks back from the newest shape; the first background colour or image found is painted
        // and i = -1 ends the loop, so only the latest background counts and the fallback is
        // black.
        for (int i = shapes.size() - 1; i >= 0; --i) {
            Shape shape = shapes.get(i);
            switch (shape.type) {
                case BgColor:
                    if (bitmap != null)
                        bitmap.eraseColor(shape.color);
                    i = -1;
                    break;
                case BgImage:
                    if (bitmap != null)
                        canvas.drawBitmap(shape.bitmap, null, shape.rect, null);
                    i = -1;
                    break;
            }
        }

        // Draws in store order, so later shapes cover earlier ones; only Image and Pen shapes are
        // painted here.
        for (Shape shape : shapes) {
            setDefaultPaint(shapePaint);
            switch (shape.type) {
                case Image:
                    canvas.drawBitmap(shape.bitmap, null, shape.rect, null);
                    // Handles and hit boxes are built for shapes whose selected flag is set. If
                    // several qualify, the last one drawn owns the boxes.
                    if (shape.selected) {
                        canvas.drawRect(shape.rect, handlePaint);
                        canvas.drawCircle(shape.rect.left, shape.rect.top, handleRadius, handlePaint);
                        canvas.drawCircle(shape.rect.right, shape.rect.top, handleRadius, handlePaint);
                        canvas.drawCircle(shape.rect.left, shape.rect.bottom, handleRadius, handlePaint);
                        canvas.drawCircle(shape.rect.right, shape.rect.bottom, handleRadius, handlePaint);

                        // Each box is centred on a corner of the image rectangle, so a touch
                        // within handleRadius of that corner on both axes hits it.
                        topLeftRect.set(
                                shape.rect.left + -handleRadius, shape.rect.top + -handleRadius,
                                shape.rect.left + handleRadius, shape.rect.top + handleRadius);

                        topRightRect.set(
                                shape.rect.right + -handleRadius, shape.rect.top + -handleRadius,
                                shape.rect.right + handleRadius, shape.rect.top + handleRadius);

                        bottomRightRect.set(
                                shape.rect.right + -handleRadius, shape.rect.bottom + -handleRadius,
                                shape.rect.right + handleRadius, shape.rect.bottom + handleRadius);

                        bottomLeftRect.set(
                                shape.rect.left + -handleRadius, shape.rect.bottom + -handleRadius,
                                shape.rect.left + handleRadius, shape.rect.bottom + handleRadius);

                    }
                    break;
                case Pen:
                    applyShapeStyle(shapePaint, shape);
                    canvas.drawPath(shape.path, shapePaint);
                    break;
            }
        }
        if (!overlayPath.isEmpty())
            canvas.drawPath(overlayPath, handlePaint);
        // invalidate is needed because the bitmap was changed outside onDraw.
        invalidate();
    }

    private void applyShapeStyle(Paint p, Shape shape) {
        p.setColor(shape.color);
        p.setStrokeWidth(shape.strokeWidth);
        // shapePaint is reset before each shape, so a missing xfermode falls back to none instead
        // of keeping the previous shape's.
        if (shape.xfermode != null)
            p.setXfermode(shape.xfermode);
    }

    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are ignored and lastX/lastY stay put, so small jitter adds
        // up until it crosses the threshold.
        if (dx >= 4 || dy >= 4) {
            if (selectionMode) {
                if (selectedId != null)
                    shapeStore.moveOrResize(selectedId, resizing, x - lastX, y - lastY);
            } else {
                // Smooths by curving to the midpoint with the previous point as control: from
                // (10,10) to (20,14) the curve ends at (15,12).
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                currentPoints.add(new ScribblePoint((int)x, (int)y));
            }
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        if (selectionMode) {
            resizing = false;
            flipping = false;
            rotating = false;
            deleting = false;

            if (selectedId != null) {
                // Where boxes overlap on a small image, the order decides: resize wins, then
                // rotate, flip and delete.
                if (bottomRightRect.contains(x, y)) {
                    resizing = true;
                    flipMode = 0;
                } else if (bottomLeftRect.contains(x, y)) {
                    rotating = true;
                    flipMode = 0;
                } else if (topRightRect.contains(x, y)) {
                    flipping = true;
                    // Repeated taps on the flip handle step the mode, e.g. 3 goes to 4 and wraps
                    // to 1.
                    ++flipMode;
                    if (flipMode == 4)
                        flipMode = 1;
                } else if (topLeftRect.contains(x, y)) {
                    deleting = true;
                    flipMode = 0;
                }
            }

            if (!resizing && !rotating && !flipping && !deleting) {
                // A tap away from the handles selects whatever the store finds at the point, or
                // clears the selection; only the cleared case repaints at once.
                selectedId = shapeStore.selectAt(x, y);
                if (selectedId == null) {
                    flipMode = 0;
                    redrawShapes(false);
                }
            }
        } else {
            strokePath.reset();
            strokePath.moveTo(x, y);
            // Starting a stroke switches onDraw back to the live stroke.
            replaying = false;

            currentPoints.clear();
            ScribblePoint point = new ScribblePoint((int)x, (int)y);
            currentPoints.add(point);
        }
        lastX = x;
        lastY = y;
    }

    private void finishStroke() {
        if (selectionMode) {
            // Rotate, flip and delete act once, on lift; a resize was already applied during the
            // moves.
            if (rotating)
                shapeStore.rotateImage(selectedId, 90);
            else if (flipping)
                shapeStore.flipImage(selectedId, flipMode);
            else if (deleting) {
            	shapeStore.removeShape(selectedId);
            	selectedId = null;
            }

            if (resizing || rotating || flipping || deleting) {
                resizing = false;
                rotating = false;
                flipping = false;
                // The wipe flag is true for a delete so that removing the last shape still
                // blackens the bitmap, which is why deleting is reset only after this call.
                redrawShapes(deleting);
                deleting = false;
            }
        } else {
            // Ends the path at the last accepted point, which the midpoint curves stop short of.
            strokePath.lineTo(lastX, lastY);
            currentPoints.add(new ScribblePoint((int)lastX, (int)lastY));
            strokes.add(new ArrayList<>(currentPoints));

            // Burns the stroke into the bitmap with the current paint, erase mode included, then
            // clears the live path so onDraw does not draw it twice.
            canvas.drawPath(strokePath, strokePaint);
            shapeStore.addPenStroke(strokePath, strokePaint);
            strokePath.reset();
        }
    }

    private void replayStep(int strokeIndex, int pointIndex) {
        // Replay ends when the stroke index runs past the list; the last posted task calls in here
        // and returns without posting again.
        if (strokes.size() <= strokeIndex)
            return;
        List<ScribblePoint> points = strokes.get(strokeIndex);
        if (points.size() <= pointIndex) {
            // Past a stroke's last point the walk moves on to the next stroke; empty strokes are
            // skipped the same way.
            replayStep(strokeIndex + 1, 0);
            return;
        }
        ScribblePoint point = points.get(pointIndex);
        if (pointIndex == 0) {
            // Each stroke starts a new subpath, so earlier strokes stay on the replay path.
            replayPath.moveTo(point.x, point.y);
            lastX = point.x;
            lastY = point.y;
        } else {
            float dx = Math.abs(point.x - lastX);
            float dy = Math.abs(point.y - lastY);
            // Applies the same 4 px threshold and midpoint curve as continueStroke.
            if (dx >= 4 || dy >= 4) {
                replayPath.quadTo(lastX, lastY, (point.x + lastX) / 2, (point.y + lastY) / 2);
                lastX = point.x;
                lastY = point.y;
            }
        }
        invalidate();

        if (replaying) {
            // The task reads these and asks for pointIndex + 1 next, so the walk advances one
            // point per post.
            replayTask.strokeIndex = strokeIndex;
            replayTask.pointIndex = pointIndex;
            handler.postDelayed(replayTask, 10);
        } else {
            handler.removeCallbacks(replayTask);
        }
    }

    private void setDefaultPaint(Paint p) {
        // reset clears every earlier setting, xfermode included, before the defaults are set.
        p.reset();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(3);
    }

    // ************************  PUBLIC FUNCTIONS  ********************************

    public void addImage(Bitmap src) {
        if (src != null) {
            shapeStore.addImage(src);
            redrawShapes(false);
        }
    }

    public void clear(boolean clearList) {
        if (bitmap != null) {
            // Erases to transparent, while redrawShapes fills with black; shapes stay in the store
            // unless clearList is true.
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        if (clearList) {
            strokes.clear();
            shapeStore.clear();
            replaying = false;
        }

        invalidate();
        System.gc();
    }

    public boolean hasOnlyPenShapes() {
        // An empty store counts as false, and any background or image shape makes it false.
        if (shapeStore.getCount() != 0) {
            for (Shape sh : shapeStore.getShapes()) {
                switch (sh.type) {
                    case BgColor:
                    case BgImage:
                    case Image:
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean canPlay() {
        // Needs both a sized bitmap and at least one recorded stroke.
        return ready && !strokes.isEmpty();
    }

    /**
     * Redraws the recorded strokes point by point.
     */
    public void play() {
        replayPath.reset();
        // replaying must be set before the first step, since replayStep posts the next step only
        // while it is true.
        replaying = true;
        replayStep(0, 0);
    }

    public List<List<ScribblePoint>> getReplayListPoints() {
        List<List<ScribblePoint>> result = new ArrayList<>();
        for (List<ScribblePoint> list : strokes) {
            if (list != null) {
                // The outer and inner lists are new, but the point objects are shared with the
                // recording.
                List<ScribblePoint> l = new ArrayList<>(list);
                result.add(l);
            }
        }
        return result;
    }

    public ShapeStore getShapesManager() {
        return shapeStore;
    }

    public int getSize() {
        return shapeStore.getCount();
    }

    public void setCanvasSize(int w, int h) {
        // The cast requires the view to sit in a RelativeLayout; the new size reaches
        // onSizeChanged after layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = w;
        params.height = h;
        setLayoutParams(params);
        invalidate();
    }

    public void stopReplay() {
        replaying = false;
        handler.removeCallbacks(replayTask);
        // Drops the recording too, so canPlay is false until new strokes are drawn.
        strokes.clear();
    }

    public void setBackground(int color) {
        shapeStore.addBackgroundColor(color);
        redrawShapes(false);
    }

    public void setBackground(Bitmap src) {
        if (src != null) {
            shapeStore.addBackgroundImage(src);
            redrawShapes(false);
        }
    }

    public void setEraseMode(boolean onOff) {
        Paint p = strokePaint;
        // CLEAR makes later strokes remove pixels from the bitmap instead of painting them.
        if (onOff)
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            p.setXfermode(null);
    }

    public void setSelectionMode(boolean on) {
        // Switching modes drops any selection and its handles; setting the same mode again changes
        // nothing.
        if (selectionMode != on) {
            shapeStore.clearSelection();
            selectedId = null;
            flipMode = 0;
            redrawShapes(false);
        }
        selectionMode = on;
    }

    public void setShapesManager(ShapeStore store) {
        // The new store is not sized or repainted here.
        shapeStore = store;
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    @SuppressWarnings("SameParameterValue")
    public void setStrokeWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    // *********************************  HELPERS  ***********************************

    private class ReplayTask implements Runnable {
        /**
         * -1 before any step is scheduled. run() always asks for the point after pointIndex.
         */
        private int strokeIndex = -1;
        private int pointIndex = -1;

        @Override
        public void run() {
            ScribblePad.this.replayStep(strokeIndex, pointIndex + 1);
        }
    }
}
