/*
 * Keeps an ordered list of canvas shapes, the id of the one selected shape, and a history list
 * that every new shape empties. Each add method builds its shape through createShape, which copies
 * color, stroke width and xfermode from a paint when one is given. addImage centring and the
 * moveOrResize bounds check both read the canvas size from setCanvasSize, so that call should come
 * first. selectAt hit-tests from the end of the list backwards, flags one shape and moves it to
 * the end. moveOrResize, flipImage, rotateImage and removeShape then find their target by id and
 * act on the first match.
 */
package com.pelvino.triton.drawing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class ShapeStore
{
    /**
     * Order matters: selectAt searches from the last element down and moves its hit to the end.
     */
    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Emptied by createShape and clear; this class never adds to it.
     */
    private final List<Shape> history = new ArrayList<>();

    /**
     * Canvas size in pixels. It stays -1 until setCanvasSize runs, and at -1 moveOrResize rejects
     * almost every step because any right edge above -1 fails the bounds check.
     */
    private int viewWidth = -1, viewHeight = -1;

    /**
     * Id of the shape selectAt last picked, or null. removeShape and clearSelection reset it.
     */
    private String selectedName = null;

    public enum ShapeType
    {
        None, Line, Rect, Circle, Pen, BgColor, BgImage, Image
    }

    /**
     * Also empties history, so every add discards whatever history held. With a null paint the
     * color, stroke and xfermode stay as the Shape constructor left them.
     */
    private Shape createShape(ShapeType type, Paint paint)
    {
        Shape s = new Shape(type);
        if (paint != null)
        {
            s.color = paint.getColor();
            s.strokeWidth = paint.getStrokeWidth();
            s.xfermode = paint.getXfermode();
        }
        history.clear();
        return s;
    }

    public void addBackgroundColor(int color)
    {
        Shape s = createShape(ShapeType.BgColor, null);
        s.color = color;
        shapes.add(s);
    }

    /**
     * The rectangle sits at the origin at the bitmap's own size. bg must not be null, because its
     * size is read.
     */
    public void addBackgroundImage(Bitmap bg)
    {
        Shape s = createShape(ShapeType.BgImage, null);
        s.bitmap = bg;
        s.rect = new RectF(0, 0, bg.getWidth(), bg.getHeight());
        shapes.add(s);
    }

    public void addPenStroke(Path path, Paint paint)
    {
        Shape s = createShape(ShapeType.Pen, paint);
        // Copies the path, so later changes to the caller's Path do not alter the stored stroke.
        s.path = new Path(path);
        shapes.add(s);
    }


    public void addImage(Bitmap bitmap)
    {
        Shape s = createShape(ShapeType.Image, null);
        s.bitmap = bitmap;
        PointF start = new PointF();
        // Centres the bitmap with integer division. A 200x100 bitmap on a 1080x1920 canvas starts
        // at (540-100, 960-50) = (440, 910).
        start.x = (viewWidth/2) - (bitmap.getWidth() /2);
        start.y = (viewHeight/2) - (bitmap.getHeight()/2);
        s.rect = new RectF(start.x, start.y, start.x + bitmap.getWidth(), start.y + bitmap.getHeight());
        shapes.add(s);
    }

    public void clear()
    {
        this.shapes.clear();
        this.history.clear();
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the store directly.
     */
    public List<Shape> getShapes()
    {
        return shapes;
    }

    /**
     * flipType 1 mirrors left-right, 2 mirrors top-bottom, and any other value does both. Only the
     * first shape with a matching id is flipped, and its bitmap must be non-null.
     */
    public void flipImage(String shapeName, int flipType)
    {
        if (shapeName == null)
            return;

        for(int i=0;i<shapes.size();i++)
        {
            Shape s = shapes.get(i);
            if (s.id.equals(shapeName))
            {
                Matrix matrix = new Matrix();
                switch (flipType)
                {
                    case 1: //horizontally
                        matrix.preScale(-1, 1);
                        break;
                    case 2: //vertically
                        matrix.preScale(1, -1);
                        break;
                    default: //both
                        matrix.preScale(-1, -1);
                        break;
                }
                // createBitmap with the scale matrix returns a new bitmap of the same size. The
                // shape's rect is untouched, so the flipped image draws in the same place.
                Bitmap flippedBitmap =
                        Bitmap.createBitmap(s.bitmap, 0, 0, s.bitmap.getWidth(), s.bitmap.getHeight(), matrix, false);
                flippedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                s.bitmap = flippedBitmap;
                break;
            }
        }
    }

    public void removeShape(String shapeName)
    {
        if (shapeName == null)
            return;

        for(int i=0;i<shapes.size();i++)
        {
            Shape s = shapes.get(i);
            if (s.id.equals(shapeName))
            {
                // Drops the remembered selection only if the removed shape was the selected one.
                if (shapeName.equals(selectedName))
                    selectedName = null;
                shapes.remove(i);
                break;
            }
        }
    }

    /**
     * Returns true only when a selection is recorded and a shape flagged selected is found. Only
     * the first flagged shape is cleared.
     */
    public boolean clearSelection()
    {
        if (selectedName == null)
            return false;

        for(int i=0;i<shapes.size();i++)
        {
            Shape s = shapes.get(i);
            if (s.selected)
            {
                selectedName = null;
                s.selected = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on a shape that is both selected and matches shapeName. The offsets move the rect
     * when resize is false and grow or shrink it when resize is true.
     */
    public void moveOrResize(String shapeName, boolean resize, float offX, float offY)
    {
        for(int i=0;i<shapes.size();i++)
        {
            Shape s = shapes.get(i);
            if (s.selected && s.id.equals(shapeName))
            {
                RectF b = s.rect;
                // The check shifts every edge by the raw offsets for both moves and resizes. If
                // any edge would leave the 0..viewWidth by 0..viewHeight area, the whole step is
                // dropped.
                if (b.left + offX < 0 ||
                    b.right + offX > viewWidth ||
                    b.top + offY < 0 ||
                    b.bottom + offY > viewHeight)
                {
                    return;
                }
                if (resize)
                {
                    // A negative inset grows each side by the offset. A 100x100 rect with offX =
                    // offY = 10 becomes 120x120, and negative offsets shrink it.
                    s.rect.inset(-offX, -offY);
                    // A resize that leaves either side at or below ScribblePad.handleRadius is undone by the
                    // reverse inset.
                    if (s.rect.width() <= ScribblePad.handleRadius || s.rect.height() <= ScribblePad.handleRadius)
                    {
                        s.rect.inset(offX, offY);
                    }
                }
                else
                {
                    s.rect.offset(offX, offY);
                }
                break;
            }
        }
    }

    /**
     * Only the first shape whose id matches is rotated.
     */
    public void rotateImage(String shapeName, int angle)
    {
        if (shapeName == null)
            return;

        for(int i=0;i<shapes.size();i++)
        {
            Shape s = shapes.get(i);
            if (s.id.equals(shapeName))
            {

                Bitmap srcBitmap = s.bitmap;
                Matrix matrix = new Matrix();
                // The angle is in degrees. The result is sized to the rotated bitmap's bounding
                // box, while s.rect stays as it was.
                matrix.postRotate(angle);
                Bitmap rotatedBitmap =
                        Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, false);
                rotatedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                s.bitmap = rotatedBitmap;
                break;
            }
        }
    }

    public void setCanvasSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Returns the id of the picked shape, or null when nothing is hit; selectedName is set to the
     * same value.
     */
    public String selectAt(float x, float y)
    {
        int selectIndex = -1;
        String selectedShapeName = null;
        // Walks from the end, so the shape latest in the list, the one drawn last, wins a hit.
        for(int i= shapes.size()-1;i>=0;i--)
        {
            Shape s = shapes.get(i);

            // Backgrounds are never selectable and are always unflagged.
            if (s.type == ShapeType.BgColor || s.type == ShapeType.BgImage)
                s.selected = false;
            else if (selectedShapeName == null && s.rect != null && s.rect.contains(x, y))
            {
                // Only the first hit is flagged. Every shape visited after it falls to the else
                // branch and is unflagged.
                s.selected = true;
                selectedShapeName = s.id;
                // Clicking the shape that is already selected returns early. The remaining earlier
                // shapes keep their flags and the list is not reordered.
                if (s.id.equals(selectedName))
                    return selectedShapeName;
                selectIndex = i;
            }
            else
            {
                s.selected = false;
            }
        }
        // Moves the hit to the end of the list so it is found first next time. A hit at index 0
        // stays where it is.
        if (selectIndex >= 1)
            shapes.add(shapes.remove(selectIndex));

        selectedName = selectedShapeName;

        return selectedShapeName;
    }

    public int getCount() {
        return shapes.size();
    }
}
