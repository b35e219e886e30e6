/*
 * Draws a stroked ring split into equal arcs, one per entry of portionColors, starting at the top
 * and running clockwise, with gaps between arcs when there are two or more. Callers set the count
 * first, which turns every portion grey, then recolour single portions; each change triggers a
 * redraw.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring around a status avatar: one arc for each status, each arc in its own colour.
 */
public class MyStatusCircularView extends View {

    private static final float GAP_DEGREES = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int[] portionColors = new int[0];

    public MyStatusCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke, converted to pixels by the screen density.
        paint.setStrokeWidth(4f * context.getResources().getDisplayMetrics().density);
    }

    /** Starts count portions, all grey; 0 draws no ring. */
    public void setPortionsCount(int count) {
        portionColors = new int[Math.max(count, 0)];
        setPortionsColor(Color.LTGRAY);
    }

    public void setPortionColor(int index, int color) {
        // Indexes outside the current count are ignored.
        if (index >= 0 && index < portionColors.length) {
            portionColors[index] = color;
            invalidate();
        }
    }

    public void setPortionsColor(int color) {
        for (int i = 0; i < portionColors.length; i++) {
            portionColors[i] = color;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = portionColors.length;
        if (count == 0) {
            return;
        }
        // Insetting by half the stroke width keeps the stroke's outer edge inside the view.
        float inset = paint.getStrokeWidth() / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = 360f / count;
        // With 4 portions, sweep is 90 and gap is 6, so arc 0 starts at -87° (just right of the
        // top) and spans 84°. A single portion draws the full circle with no gap.
        float gap = count > 1 ? GAP_DEGREES : 0f;
        for (int i = 0; i < count; i++) {
            paint.setColor(portionColors[i]);
            canvas.drawArc(bounds, -90f + i * sweep + gap / 2f, sweep - gap, false, paint);
        }
    }
}
