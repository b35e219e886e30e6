/*
 * Image view that draws crop windows over the image managed by BaseImageView and lets the user
 * edit them. A touch picks the top-most window under the finger and either moves it or resizes it.
 * On release the view zooms toward the window and pans it back on screen. Each window carries its
 * own matrix, which is kept in step with the image when the view pans, scales or lays out.
 * CropDialog's static instance is read to block touches during cropping and to clear direct-return
 * mode on a drag.
 */
package com.pelvino.triton.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * crop image
 */
public class CropImageView extends BaseImageView {
    /**
     * The window being dragged; it is set by a hit on ACTION_DOWN and cleared on ACTION_UP.
     */
    private CropHighlightView selectedWindow;
    /**
     * The last element is drawn last and hit-tested first.
     */
    public ArrayList<CropHighlightView> cropWindows = new ArrayList<>(); // 支持多个裁剪框
    /**
     * Hit code from getHit, which decides whether the window moves or grows.
     */
    private int activeHandle;
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 自调整函数
    private void fitWindow(CropHighlightView crop){
        Rect imageRect = crop.drawRect;
        float width = imageRect.width(); // 宽
        float height = imageRect.height(); // 高
        // Example: view 1000x800, window 300x200 at scale 1 gives min(1000/300*0.6,
        // 800/200*0.6)=2.0, so the target is max(1, 2.0)=2.0.
        float min = Math.min((float)getWidth()/width*0.6f,(float)getHeight()/height*0.6f); // 长宽比取小者
        float max = Math.max(1.0f,min*getScale()); // 最少为原始比例1.0的缩放
        // Zooms only when the target differs from the current scale by more than 10% of the
        // target; the zoom centers on the window's center mapped into view coordinates.
        if (Math.abs(max-getScale())/max>0.1){
            float[] coordinates = new float[]{crop.cropRect.centerX(),crop.cropRect.centerY()};
            getUnrotatedMatrix().mapPoints(coordinates);
            zoomTo(max,coordinates[0],coordinates[1],300f);// 放大
        }
        keepInBounds(crop);
    }

    // 边界检查
    private void keepInBounds(CropHighlightView crop) {
        Rect imageRect = crop.drawRect;
        // A positive left or top means the window overflows that edge, and a negative right or
        // bottom means it overflows the opposite edge. Left wins over right and top over bottom.
        // Example: window left at -30 pans by 30.
        int left = Math.max(0, -imageRect.left); // 非负
        int right = Math.min(0, getWidth() - imageRect.right); // 非正
        int top = Math.max(0, -imageRect.top); // 非负
        int bottom = Math.min(0, getHeight() - imageRect.bottom); // 非正
        if (left == 0) {
            left = right;
        }
        if (top == 0) {
            top = bottom;
        }
        if (left != 0 || top != 0) {
            panBy(left,top);
        }
    }


    @Override
    protected void translateBy(float dx, float dy) {
        // Every window gets the same translation, so its drawRect moves with the image.
        super.translateBy(dx, dy);
        for (CropHighlightView highlightView : cropWindows) {
            highlightView.matrix.postTranslate(dx, dy);
            highlightView.updateDrawRect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropHighlightView c : cropWindows) {
            c.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Windows are updated only while a CropDialog is shown. Each window's matrix is
        // reset to the image's current unrotated matrix, and only the focused window is zoomed to
        // fit.
        if (CropDialog.getInstance() != null) {
            for (CropHighlightView c : cropWindows) {
                c.matrix.set(getUnrotatedMatrix());
                c.updateDrawRect();
                if (c.hasFocus()) {
                    fitWindow(c);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CropDialog cropDialog = CropDialog.getInstance();
        // While cropping, returning false leaves the event unconsumed.
        if (cropDialog != null && cropDialog.isCropping()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Windows are hit-tested from the top-most (last drawn) down, and the first hit wins.
                for (int i = cropWindows.size() - 1; i >= 0; i--) {
                    CropHighlightView c = cropWindows.get(i);
                    int edge = c.getHit(event.getX(), event.getY());
                    if (edge != CropHighlightView.HIT_NONE) { // HIT_NONE 为未命中
                        activeHandle = edge;
                        selectedWindow = c;
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        activePointerId = event.getPointerId(event.getActionIndex());
                        // HIT_MOVE 为移动整个框，其余为拉伸
                        selectedWindow.setMode(activeHandle == CropHighlightView.HIT_MOVE ? CropHighlightView.Mode.Move : CropHighlightView.Mode.Grow);
                        return true;
                    }
                }
                // A down that misses every window still returns true, so later events of the
                // gesture are delivered.
                return true;
            case MotionEvent.ACTION_UP:
                // The dragged window is fitted and its mode reset; control then falls through to
                // centerImage.
                if (selectedWindow != null) {
                    fitWindow(selectedWindow);
                    selectedWindow.setMode(CropHighlightView.Mode.None);
                }
                selectedWindow = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves from the pointer that started the drag apply, and each delta is
                // measured from the previous event.
                if (selectedWindow != null && event.getPointerId(event.getActionIndex()) == activePointerId) {
                    selectedWindow.handleMotion(activeHandle, event.getX() - lastTouchX, event.getY() - lastTouchY);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    // Any drag ends direct-return mode, so done decodes the adjusted window
                    // instead of copying the file.
                    if (cropDialog != null &&cropDialog.isDirectReturn()){
                        cropDialog.setDirectReturn(false);
                    }
                }
                // When zoomed, moves skip centerImage so the image stays where the zoom placed it;
                // at scale 1 it is recentered after every move.
                if (getScale() != 1.0f) {
                    return true;
                }
                break;
            default:
                return true;
        }

        centerImage();

        return true;
    }

    @Override
    protected void scaleBy(float targetScale, float centerX, float centerY) {
        super.scaleBy(targetScale, centerX, centerY);
        for (CropHighlightView c : cropWindows) {
            // As in onLayout, window matrices are reset to the image's unrotated matrix after
            // scaling.
            c.matrix.set(getUnrotatedMatrix());
            c.updateDrawRect();
        }
    }


    /**
     * 添加框
     * */
    public void addCropWindow(CropHighlightView window) {
        // A newly added window becomes the top-most one.
        cropWindows.add(window);
        this.invalidate(); // 重绘
    }

    /**
     * 顶层置顶操作
     * */
    public void bringWindowToFront(CropHighlightView window) {
        // The break right after remove ends the loop, so iteration never continues over the
        // modified list. Moving the window to the end draws it on top and hit-tests it first.
        for (CropHighlightView c : cropWindows) {
            if (c == window) {
                cropWindows.remove(c);
                cropWindows.add(window);
                this.invalidate();
                break;
            }

        }
    }


}
