/*
 * Draws a ShapeBoard at the fixed whiteboard canvas size, zoomed by the board's scaleX and panned
 * by its anchorPoint.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

final class OverlayView extends View {
    private ShapeBoard overlay;

    protected OverlayView(Context context, ShapeBoard board) {
        super(context);
        overlay = board;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Below 1 the canvas shrinks about the origin; at 1 or above it zooms about the cursor
        // point.
        if (overlay.scaleX < 1.0f) {
            canvas.scale(overlay.scaleX, overlay.scaleX);
        } else {
            PointF cursor = overlay.cursorPoint;
            canvas.scale(overlay.scaleX, overlay.scaleX, cursor.x, cursor.y);
        }

        canvas.translate(-overlay.anchorPoint.x, -overlay.anchorPoint.y);
        // Stores the visible area, in board coordinates after scaling and translation, into
        // overlay.canvasBounds just before the board draws.
        canvas.getClipBounds(overlay.canvasBounds);
        overlay.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs entirely.
        setMeasuredDimension(WhiteboardConstants.canvasWidth, WhiteboardConstants.canvasHeight);
    }
}
