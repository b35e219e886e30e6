/*
 * A mutable record for one item on the drawing, whose fields matter by type: ScribblePad paints
 * Image shapes from bitmap into rect and Pen shapes from path with color, strokeWidth and
 * xfermode. selected asks the pad to draw corner handles, and toString lists only fields that
 * differ from their unset values.
 */
package com.pelvino.triton.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Xfermode;

public class Shape {
    public String id;
    public ShapeStore.ShapeType type;

    public int color = Color.BLACK;
    public float strokeWidth = 3;
    public Xfermode xfermode = null;

    public Point point1 = null;
    public Point point2 = null;

    public RectF rect = null;
    /**
     * -1 means unset, and toString leaves it out then.
     */
    public int radius = -1;
    public Path path = null;

    public Bitmap bitmap = null;

    public boolean noUndoRedo = false;
    /**
     * ScribblePad draws handles when this is true.
     */
    public boolean selected = false;

    public RectF selectionRect = new RectF();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Shape{");
        sb.append("id='").append(id).append('\'');
        sb.append(", type=").append(type);

        if (point1 != null)
            sb.append(", p1=").append(point1);
        if (point2 != null)
            sb.append(", p2=").append(point2);
        if (rect != null)
            sb.append(", rect=").append(rect);
        if (radius != -1)
            sb.append(", radius=").append(radius);
        if (path != null)
            sb.append(", path=").append(path);
        if (bitmap != null)
            sb.append(", bitmap=").append(bitmap);
        if (!noUndoRedo)
            sb.append(", UndoRedoShapes");
        if (selected)
            sb.append(", SELECTED");
        if (selectionRect != null)
            sb.append(", selectionRect=").append(selectionRect);

        sb.append('}');
        return sb.toString();
    }

    protected Shape(ShapeStore.ShapeType type) {
        // The id is the type name followed by the current milliseconds, so two shapes of one type
        // made in the same millisecond share an id.
        this.id = "" + type + System.currentTimeMillis();
        this.type = type;
    }
}
