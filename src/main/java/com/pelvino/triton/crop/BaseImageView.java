package com.pelvino.triton.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a RotatedBitmap fitted into the view and lets subclasses zoom and pan it. The base matrix
 * fits the bitmap; the user matrix holds zoom and pan on top of it.
 */
public class BaseImageView extends ImageView {

    /** Receives each bitmap the view lets go of. */
    public interface Recycler {
        void recycle(Bitmap bitmap);
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final float[] values = new float[9];
    private RotatedBitmap displayed = new RotatedBitmap(null, 0);
    private Recycler recycler;

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setRecycler(Recycler recycler) {
        this.recycler = recycler;
    }

    /** Shows bitmap; with reset the earlier zoom and pan are dropped. */
    public void setRotatedBitmap(RotatedBitmap bitmap, boolean reset) {
        Bitmap old = displayed.getBitmap();
        displayed = bitmap != null ? bitmap : new RotatedBitmap(null, 0);
        setImageBitmap(displayed.getBitmap());
        if (old != null && old != displayed.getBitmap() && recycler != null) {
            recycler.recycle(old);
        }
        if (reset) {
            userMatrix.reset();
        }
        fitBitmap();
    }

    public void setImageRotateBitmap(RotatedBitmap bitmap, boolean reset) {
        setRotatedBitmap(bitmap, reset);
    }

    public void clearImage() {
        setRotatedBitmap(null, true);
    }

    /** Maps the rotated bitmap's coordinates to the view, zoom and pan included. */
    public Matrix getUnrotatedMatrix() {
        Matrix m = new Matrix();
        m.set(fitMatrix(false));
        m.postConcat(userMatrix);
        return m;
    }

    public float getScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Centres the image where it is smaller than the view, else closes any gap at an edge. */
    public void centerImage() {
        if (displayed.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, displayed.getRotatedWidth(), displayed.getRotatedHeight());
        getUnrotatedMatrix().mapRect(rect);
        translateBy(centerShift(rect.left, rect.right, getWidth()), centerShift(rect.top, rect.bottom, getHeight()));
    }

    public void center() {
        centerImage();
    }

    public void panBy(float dx, float dy) {
        translateBy(dx, dy);
    }

    protected void translateBy(float dx, float dy) {
        userMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /** Zooms to targetScale around (centerX, centerY). */
    protected void scaleBy(float targetScale, float centerX, float centerY) {
        float delta = targetScale / getScale();
        userMatrix.postScale(delta, delta, centerX, centerY);
        applyMatrix();
        centerImage();
    }

    /** Zooms at once; the duration is not animated. */
    public void zoomTo(float targetScale, float centerX, float centerY, float durationMs) {
        scaleBy(targetScale, centerX, centerY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitBitmap();
    }

    private void fitBitmap() {
        baseMatrix.set(fitMatrix(true));
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(userMatrix);
        setImageMatrix(m);
    }

    // Fits the rotated bitmap into the view, keeping its aspect ratio; withRotation maps the raw
    // bitmap instead of its rotated box.
    private Matrix fitMatrix(boolean withRotation) {
        Matrix m = new Matrix();
        float w = displayed.getRotatedWidth();
        float h = displayed.getRotatedHeight();
        if (w <= 0 || h <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return m;
        }
        if (withRotation) {
            m.set(displayed.getRotationMatrix());
        }
        float scale = Math.min(getWidth() / w, getHeight() / h);
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        return m;
    }

    private static float centerShift(float start, float end, int size) {
        float length = end - start;
        if (length < size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
