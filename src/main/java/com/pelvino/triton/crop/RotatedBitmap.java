/*
 * Pairs a bitmap with a clockwise rotation in degrees and reports the size and transform the image
 * has once turned. The width and height getters swap the bitmap's sides for odd quarter turns, and
 * the matrix uses those swapped sizes so the turned image lands back at the origin.
 */
package com.pelvino.triton.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 *
 * This class contains a bitmap and a rotation indicator.
 *
 */
public class RotatedBitmap {

    /*************************** MEMBER VARIABLES ****************************/

    private Bitmap bitmap;
    private int rotation;

    /**************** CONSTRUCTORS / INITIALIZATION FUNCTIONS ****************/

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Only the constructor reduces the angle, so 450 is stored as 90, while setRotation keeps
        // whatever value it is given.
        this.rotation = rotation % 360;
    }

    /******************************* FUNCTIONS *******************************/

    /*
     * Public Functions
     */

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotatedHeight() {
        if (bitmap == null)
            return 0;

        if (isQuarterTurn())
            return bitmap.getWidth();
        else
            return bitmap.getHeight();
    }

    public Matrix getRotationMatrix() {
        Matrix matrix = new Matrix();

        if (bitmap != null) {
            // rotate the Bitmap
            if (rotation != 0) {
                // Moves the centre to the origin, turns, then moves it to the centre of the turned
                // box; a 100x50 bitmap at 90 degrees is shifted by (-50,-25), rotated, then
                // shifted by (25,50).
                matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
                matrix.postRotate(rotation);
                matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
            }
        }

        return matrix;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotatedWidth() {
        if (bitmap == null)
            return 0;

        if (isQuarterTurn())
            return bitmap.getHeight();
        else
            return bitmap.getWidth();
    }

    public void release() {
        if (bitmap != null) {
            // After this every size getter returns 0 and the matrix stays identity.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public int getWidth() {
        return getRotatedWidth();
    }

    public int getHeight() {
        return getRotatedHeight();
    }

    public void recycle() {
        release();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /*
     * Private Functions
     */

    private boolean isQuarterTurn() {
        // Integer division counts whole quarter turns, so 90, 270 and -90 give an odd count and
        // 180 an even one.
        return ((rotation / 90) % 2) != 0;
    }

}
