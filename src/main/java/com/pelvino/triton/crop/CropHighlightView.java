/*
 * setup copies the matrix, the image bounds and the window, and updateDrawRect maps the window to
 * the screen. getHit tells which edges, or the body, a screen point lands on. handleMotion turns
 * screen deltas into image units, then moves or resizes cropRect, derives drawRect again and
 * invalidates the view. draw shades everything outside drawRect while focused and always outlines
 * it, and getCropRect and getScaledCropRect hand the window out for cropping.
 */
package com.pelvino.triton.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * One crop window over a CropImageView. cropRect is in the coordinates of the rotated image,
 * drawRect is the same window on screen (cropRect mapped through matrix).
 */
public class CropHighlightView {

    /**
     * setMode redraws the owning view only when the mode actually changes.
     */
    public enum Mode { None, Move, Grow }

    // getHit results: 1 misses, 32 moves the window, the others are the edges touched.
    static final int HIT_NONE = 1;
    /**
     * The edge flags are separate bits, so a corner hit combines two of them, e.g. left and top
     * give 2 | 8 = 10.
     */
    static final int HIT_LEFT = 2;
    static final int HIT_RIGHT = 4;
    static final int HIT_TOP = 8;
    static final int HIT_BOTTOM = 16;
    static final int HIT_MOVE = 32;

    /**
     * Screen pixels on either side of an edge that still count as touching it.
     */
    private static final float HIT_SLOP = 40f;
    /**
     * Smallest width and height, in image units, that a resize may leave.
     */
    private static final float MIN_SIZE = 25f;

    /**
     * Maps image coordinates to the screen; updateDrawRect uses it to derive drawRect.
     */
    public Matrix matrix = new Matrix();
    public RectF cropRect = new RectF();
    public Rect drawRect = new Rect();

    private final CropImageView view;
    private final Paint outlinePaint = new Paint();
    private final Paint shadePaint = new Paint();
    /**
     * Image bounds in image coordinates: moves are clamped to them, and a resize must stay inside
     * them.
     */
    private RectF imageRect = new RectF();
    private boolean keepAspect;
    /**
     * Width over height of the window passed to setup; resizes keep it while keepAspect is set.
     */
    private float aspect;
    private boolean focused;
    private Mode mode = Mode.None;

    public CropHighlightView(CropImageView view) {
        this.view = view;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x88000000);
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean keepAspect) {
        // Copies are taken, so later changes to the caller's objects do not move this window.
        this.matrix = new Matrix(m);
        this.imageRect = new RectF(imageRect);
        this.cropRect = new RectF(cropRect);
        this.keepAspect = keepAspect;
        this.aspect = cropRect.width() / cropRect.height();
        updateDrawRect();
    }

    public void initialize(Matrix m, Rect imageRect, RectF cropRect, boolean keepAspect) {
        setup(m, imageRect, cropRect, keepAspect);
    }

    public void updateDrawRect() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        // Each edge is rounded to whole pixels on its own.
        drawRect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setFocus(boolean focus) {
        focused = focus;
    }

    public void setFocused(boolean focus) {
        setFocus(focus);
    }

    public void setMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            view.invalidate();
        }
    }

    /** The window in image coordinates, grown by padding on each side and kept on the image. */
    public Rect getCropRect(int padding) {
        // The edges are truncated to ints before the padding is added, and intersect then clips
        // the result to the image bounds.
        Rect r = new Rect((int) cropRect.left - padding, (int) cropRect.top - padding,
                (int) cropRect.right + padding, (int) cropRect.bottom + padding);
        r.intersect((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        return r;
    }

    /** The window in the coordinates of an image sampleSize times larger than the shown one. */
    public Rect getScaledCropRect(int sampleSize) {
        int s = Math.max(sampleSize, 1);
        // Each edge is truncated before multiplying, so fractions are lost: left 10.7 with
        // sampleSize 4 gives 40. A sampleSize below 1 counts as 1.
        return new Rect((int) cropRect.left * s, (int) cropRect.top * s, (int) cropRect.right * s, (int) cropRect.bottom * s);
    }

    public int getHit(float x, float y) {
        // These bands reach HIT_SLOP past the window on each side, so an edge is caught slightly
        // beyond its ends.
        boolean inY = y >= drawRect.top - HIT_SLOP && y < drawRect.bottom + HIT_SLOP;
        boolean inX = x >= drawRect.left - HIT_SLOP && x < drawRect.right + HIT_SLOP;
        int hit = HIT_NONE;
        if (inY && Math.abs(x - drawRect.left) < HIT_SLOP) hit |= HIT_LEFT;
        if (inY && Math.abs(x - drawRect.right) < HIT_SLOP) hit |= HIT_RIGHT;
        if (inX && Math.abs(y - drawRect.top) < HIT_SLOP) hit |= HIT_TOP;
        if (inX && Math.abs(y - drawRect.bottom) < HIT_SLOP) hit |= HIT_BOTTOM;
        // A point inside the window but away from every edge moves the window.
        if (hit == HIT_NONE && drawRect.contains((int) x, (int) y)) {
            return HIT_MOVE;
        }
        // Clears the HIT_NONE bit from an edge hit: left and top give 1 | 2 | 8 = 11, which is
        // returned as 10.
        return hit == HIT_NONE ? HIT_NONE : hit & ~HIT_NONE;
    }

    /** Moves the window (HIT_MOVE) or drags the touched edges by (dx, dy) screen pixels. */
    public void handleMotion(int edge, float dx, float dy) {
        // An empty on-screen window would mean dividing by zero below.
        if (drawRect.width() == 0 || drawRect.height() == 0) {
            return;
        }
        // Converts screen pixels to image units: for a window 200 units wide drawn 400 px wide, a
        // dx of 10 becomes 5.
        dx *= cropRect.width() / drawRect.width();
        dy *= cropRect.height() / drawRect.height();
        if (edge == HIT_MOVE) {
            cropRect.offset(dx, dy);
            // Pushes the window back inside the image, first at the left and top, then at the
            // right and bottom.
            cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
            cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        } else {
            RectF r = new RectF(cropRect);
            if ((edge & HIT_LEFT) != 0) r.left += dx;
            if ((edge & HIT_RIGHT) != 0) r.right += dx;
            if ((edge & HIT_TOP) != 0) r.top += dy;
            if ((edge & HIT_BOTTOM) != 0) r.bottom += dy;
            if (keepAspect) {
                // When only the top or bottom edge is dragged, the width follows the new height.
                // Otherwise the height follows the width, anchored at the bottom when the top edge
                // moves.
                if ((edge & (HIT_LEFT | HIT_RIGHT)) == 0) {
                    r.right = r.left + r.height() * aspect;
                } else {
                    float h = r.width() / aspect;
                    if ((edge & HIT_TOP) != 0) r.top = r.bottom - h; else r.bottom = r.top + h;
                }
            }
            // A step that would make the window too small or take it off the image is dropped
            // whole, and the window keeps its last valid size.
            if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || !imageRect.contains(r)) {
                return;
            }
            cropRect.set(r);
        }
        updateDrawRect();
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        canvas.save();
        Path path = new Path();
        path.addRect(new RectF(drawRect), Path.Direction.CW);
        if (focused) {
            // The shade is clipped to everything outside the window, and restore removes that clip
            // so the outline below is drawn in full.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), shadePaint);
        }
        canvas.restore();
        canvas.drawPath(path, outlinePaint);
    }
}
