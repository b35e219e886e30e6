/*
 * Inflates the whiteboard layout and turns raw touches on its touch area into drawing, selection,
 * zoom and pan actions on a shared ShapeBoard. Each screen point becomes a canvas point through
 * the board's cursorPoint, scaleX and anchorPoint. Taps, drags and pinches write the board's down
 * and current coordinates, its layer and its tool, then ask it to redraw. A GestureDetector
 * handles double taps, and a ScaleGestureDetector handles pinches. The order matters: initialize
 * builds the views and listeners, and setWhiteboardVisible(true) creates the board and sizes the
 * holder. Only after that do setDrawingMode and setCanvasSize have a board to use.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class WhiteboardController {

    /**
     * Wraps the container given to initialize. It is set as the board's listener and is attached
     * to the root layout only while the whiteboard is shown.
     */
    protected DelegatingPanel whiteboardPanel;

    private LinearLayout rootLayout;
    private LinearLayout holderLayout;
    private LinearLayout holderAreaLayout;
    private LinearLayout touchAreaLayout;
    private LinearLayout editTextLayout;
    /**
     * Hold the last pan position in scaled view units, before anchor and cursor are added. Each
     * single-finger pan moves the anchor by the change from these values.
     */
    private float lastX;
    private float lastY;
    private float touchX;
    private float touchY;
    private float downY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private String sessionKey = "";
    private String sessionName = "";

    private Activity activity;

    protected ShapeBoard canvas = null;
    private OverlayView canvasView = null;
    private LinearLayout.LayoutParams holderLayoutParams = null;

    /**
     * Hold the canvas-space touch-down and latest move points. isWithinBounds checks them, and
     * resetPoints sets both to -1 at each new touch.
     */
    private PointF startPoint = new PointF();
    private PointF movePoint = new PointF();

    private final boolean enabled = true;
    /**
     * Holds the pointer id of the first finger down. During a pinch its point feeds downX/downY,
     * and the board's activePointerId feeds currentX/currentY.
     */
    private int primaryPointerId = -1;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so it is true only while a gesture is in
     * progress.
     */
    public boolean touchActive = false;
    /**
     * Pan limits for the anchor point, recomputed only on ACTION_DOWN on the zoom-pan or selector
     * path. Both start at (0,0), so clamping before the first recompute pins the anchor to the
     * origin.
     */
    private Point minScroll = new Point();
    private Point maxScroll = new Point();
    private boolean drawingEnabled = true;
    private boolean selectEnabled = false;
    private boolean zoomPanOverride = false;
    /**
     * Holds the current double-tap zoom step, from 0 to 3. A pinch sets it to 999, so the next
     * double tap wraps back to scale 1.
     */
    private int zoomStep = 0;

    private static final String logTag = "bu";


    /**
     * Only stores the arguments; no view, detector or board exists until initialize and
     * setWhiteboardVisible run.
     */
    public WhiteboardController(Activity activity, String sessionKey, String sessionName) {
        this.activity = activity;
        this.sessionKey = sessionKey;
        this.sessionName = sessionName;
    }

    /**
     * The layout is inflated with no parent. The inline text editor starts hidden, and later
     * onPointerUp and onTextAreaTap calls receive it.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webrtcsdk_whiteboard_layout, null);
        rootLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlRoot);
        holderLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolder);
        holderAreaLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolderArea);
        touchAreaLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolderTouchArea);
        editTextLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbEditText);
        editTextLayout.setVisibility(View.GONE);
    }

    /**
     * Maps each touch to canvas space as (screen - cursor) / scaleX + anchor + cursor. For
     * example, screen x 300 with cursor x 100, scaleX 2 and anchor x 50 gives 100 + 50 + 100 =
     * 250. The y axis is also divided by scaleX.
     */
    private boolean handleTouch(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The gesture detector sees every event first, so double taps still work, but nothing else
        // runs until showCanvas has created the board.
        if (canvas == null) return true;
        scaleDetector.onTouchEvent(event);
        float eventHolderViewX = 0;
        float eventHolderViewY = 0;
        int pointerIndex = 0;
        int pointerID = -1;
        // Masking drops the pointer index bits, so secondary-finger events arrive as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchActive = true;
                resetPoints();
                canvas.activePointerId = -1;
                pointerID = event.getPointerId(0);
                primaryPointerId = pointerID;
                pointerIndex = event.findPointerIndex(pointerID);
                eventHolderViewX = (event.getX(pointerIndex) - canvas.cursorPoint.x) / canvas.scaleX;
                eventHolderViewY = (event.getY(pointerIndex) - canvas.cursorPoint.y) / canvas.scaleX;
                canvas.downX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                canvas.downY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                // The down point is checked later by isWithinBounds; it is truncated to whole
                // units through the int downX/downY.
                startPoint.set(canvas.downX, canvas.downY);
                lastX = eventHolderViewX;
                lastY = eventHolderViewY;
                // Layer 41 is the value the move branch checks to pan with one finger.
                if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    canvas.layer = 41;
                } else {
                    if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                        // When handleTap returns 1 in selector mode, the tool switches to zoom-pan
                        // for this gesture only (setZoomPan marks it as an override), and the drag
                        // pans the board.
                        if (canvas.handleTap(new Point((int) event.getX(), (int) event.getY())) == 1) {
                            setZoomPan(true);
                            canvas.layer = 41;
                        }
                    } else {
                        // Drawing tools start a shape only if the down point lies on the canvas.
                        // They return at once, so they skip the redraw and the scroll-bound update
                        // below.
                        if (isWithinBounds("Down", true, false)) {
                            canvas.handleTap(new Point((int) event.getX(), (int) event.getY()));
                        }
                        return true;
                    }
                }
                canvas.invalidateCanvas();
                // Scroll limits are refreshed here, once per gesture, for the scale and pan in
                // force at touch-down.
                updateScrollBounds();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (canvas.getToolType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    // During a pinch with a second finger tracked, the first finger sets the down
                    // point and the second sets the current point in canvas space.
                    if (scaleDetector.isInProgress() && canvas.activePointerId != -1) {
                        int pid = event.findPointerIndex(primaryPointerId);
                        eventHolderViewX = (event.getX(pid) - canvas.cursorPoint.x) / canvas.scaleX;
                        eventHolderViewY = (event.getY(pid) - canvas.cursorPoint.y) / canvas.scaleX;
                        canvas.downX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                        canvas.downY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                        pid = event.findPointerIndex(canvas.activePointerId);
                        eventHolderViewX = (event.getX(pid) - canvas.cursorPoint.x) / canvas.scaleX;
                        eventHolderViewY = (event.getY(pid) - canvas.cursorPoint.y) / canvas.scaleX;
                        canvas.currentX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                        canvas.currentY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                        clampPosition();
                        canvas.invalidateCanvas();
                    } else if (canvas.layer == 41) {
                        // Single-finger pan: shift the anchor by the movement since the last event
                        touchX = event.getX();
                        touchY = event.getY();
                        eventHolderViewX = (event.getX() - canvas.cursorPoint.x) / canvas.scaleX;
                        eventHolderViewY = (event.getY() - canvas.cursorPoint.y) / canvas.scaleX;
                        // The change is measured in scaled units, so at scale 2 a 20 px finger
                        // move right changes eventHolderViewX by 10, and the anchor moves left by
                        // 10 to drag the content with the finger.
                        float datX = eventHolderViewX - lastX;
                        float datY = eventHolderViewY - lastY;
                        canvas.anchorPoint.x -= datX;
                        canvas.anchorPoint.y -= datY;
                        clampPosition();
                        lastX = eventHolderViewX;
                        lastY = eventHolderViewY;
                        canvas.currentX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                        canvas.currentY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                        canvas.invalidateCanvas();
                    }
                } else {
                    if (canvas.getToolType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                        // A two-finger gesture in selector mode sends both finger points to
                        // handleResizeGesture(1) on every move; handleResizeGesture(0) was sent
                        // when the second finger went down.
                        if (scaleDetector.isInProgress() && canvas.activePointerId != -1) {
                            int pid = event.findPointerIndex(primaryPointerId);
                            eventHolderViewX = (event.getX(pid) - canvas.cursorPoint.x) / canvas.scaleX;
                            eventHolderViewY = (event.getY(pid) - canvas.cursorPoint.y) / canvas.scaleX;
                            canvas.downX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                            canvas.downY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                            pid = event.findPointerIndex(canvas.activePointerId);
                            eventHolderViewX = (event.getX(pid) - canvas.cursorPoint.x) / canvas.scaleX;
                            eventHolderViewY = (event.getY(pid) - canvas.cursorPoint.y) / canvas.scaleX;
                            canvas.currentX = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                            canvas.currentY = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                            canvas.handleResizeGesture(1);
                        } else {
                            // With one finger, the selector only updates the current point.
                            // clampPosition runs so that an anchor left out of range by zooming is
                            // pulled back.
                            touchX = event.getX();
                            touchY = event.getY();
                            movePoint.x = (int) (((touchX - canvas.cursorPoint.x) / canvas.scaleX) + canvas.anchorPoint.x + canvas.cursorPoint.x);
                            movePoint.y = (int) (((touchY - canvas.cursorPoint.y) / canvas.scaleX) + canvas.anchorPoint.y + canvas.cursorPoint.y);
                            canvas.currentX = (int) movePoint.x;
                            canvas.currentY = (int) movePoint.y;
                            clampPosition();
                        }
                        canvas.invalidateCanvas();
                    } else {
                        // Drawing tools ignore moves while a pinch is in progress, so a second
                        // finger does not add stroke points.
                        if (scaleDetector.isInProgress())
                            return true;

                        if (isWithinBounds("Move", true, false)) {
                            touchX = event.getX();
                            touchY = event.getY();
                            // Touches below the holder area are pulled up to its bottom edge
                            // before conversion.
                            if (touchY > holderLayoutParams.height) {
                                touchY = holderLayoutParams.height;
                            }

                            movePoint.x = (int) (((touchX - canvas.cursorPoint.x) / canvas.scaleX) + canvas.anchorPoint.x + canvas.cursorPoint.x);
                            movePoint.y = (int) (((touchY - canvas.cursorPoint.y) / canvas.scaleX) + canvas.anchorPoint.y + canvas.cursorPoint.y);
                            // If the move point leaves the canvas, the event is dropped and the
                            // board keeps its last in-bounds current point.
                            if (!isWithinBounds("Move", false, true))
                                return true;
                            canvas.currentX = (int) movePoint.x;
                            canvas.currentY = (int) movePoint.y;
                            canvas.invalidateCanvas();
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerIndex = event.findPointerIndex(primaryPointerId);
                // This extracts the pointer index, not an id, of the finger that just went down;
                // getPointerId turns it into the id stored as the board's activePointerId.
                pointerID = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                canvas.activePointerId = event.getPointerId(pointerID);
                // A locked board only changes its layer to 40 and redraws; in selector mode the
                // two finger points instead start a resize gesture and the layer resets to -1.
                if (canvas.locked) {
                    canvas.layer = 40;
                    canvas.invalidateCanvas();
                } else if (canvas.getToolType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    float startX = (event.getX(pointerIndex) - canvas.cursorPoint.x) / canvas.scaleX;
                    float startY = (event.getY(pointerIndex) - canvas.cursorPoint.y) / canvas.scaleX;
                    float endX = (event.getX(pointerID) - canvas.cursorPoint.x) / canvas.scaleX;
                    float endY = (event.getY(pointerID) - canvas.cursorPoint.y) / canvas.scaleX;
                    canvas.downX = (int) (startX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                    canvas.downY = (int) (startY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                    canvas.currentX = (int) (endX + canvas.anchorPoint.x + canvas.cursorPoint.x);
                    canvas.currentY = (int) (endY + canvas.anchorPoint.y + canvas.cursorPoint.y);
                    canvas.handleResizeGesture(0);
                    canvas.layer = -1;
                    canvas.invalidateCanvas();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    if (canvas.layer == 41) {
                        canvas.invalidateCanvas();
                    }
                    canvas.penColor = canvas.layer;
                    canvas.layer = -1;
                }

                if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    canvas.penColor = canvas.layer;
                    canvas.layer = -1;
                }

                pointerID = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int activeID = event.getPointerId(pointerID);
                // If the lifted finger was the primary one, the other of the first two pointers
                // becomes primary: lifting index 0 promotes index 1, and any other index promotes
                // index 0. The tracked second finger is then cleared.
                if (activeID == primaryPointerId) {
                    primaryPointerId = event.getPointerId(pointerID == 0 ? 1 : 0);
                    canvas.activePointerId = -1;
                } else if (activeID == canvas.activePointerId) {
                    canvas.activePointerId = -1;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchActive = false;
                canvas.activePointerId = -1;
                downY = event.getY();
                // In zoom-pan, lifting the last finger ends the pan. setZoomPan(false) switches
                // back to the selector only if zoom-pan was entered as a temporary override.
                if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    if (canvas.layer == 41) {
                        canvas.invalidateCanvas();
                        canvas.layer = -1;
                    }
                    setZoomPan(false);
                    return true;
                }

                if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    // In selector mode the release is passed to the board with its screen point,
                    // then the anchor is clamped to the scroll limits.
                    canvas.onPointerUp(editTextLayout, new Point((int) event.getX(), (int) event.getY()), false);
                    clampPosition();
                    canvas.invalidateCanvas();
                    break;
                }

                if (holderLayoutParams != null) {
                    if (downY > holderLayoutParams.height) {
                        downY = holderLayoutParams.height;
                    }
                }

                // Drawing tools finish the stroke or shape here; there is no clamp or explicit
                // redraw on this path.
                canvas.onPointerUp(editTextLayout, new Point((int) event.getX(), (int) event.getY()), false);
                return true;
            }
        }
        return true;
    }

    // Checks that the start and/or move point lie inside the canvas area
    private boolean isWithinBounds(String type, boolean startOnly, boolean firstInBounds) {
        // When the board reports itself dirty, every point counts as in bounds.
        if (canvas.dirty) {
            return true;
        }
        // The limits are inclusive: a point at exactly x 2000 or y 1500 still counts as inside.
        if (startOnly) {
            if (startPoint.x < 0 || startPoint.y < 0 ||
                    startPoint.x > WhiteboardConstants.canvasWidth || startPoint.y > WhiteboardConstants.canvasHeight) {
                return false;
            }
        }
        if (firstInBounds && (movePoint.x < 0 || movePoint.y < 0 || movePoint.x > WhiteboardConstants.canvasWidth || movePoint.y > WhiteboardConstants.canvasHeight)) {
            return false;
        }
        return true;
    }

    private void setupGestures() {
        scaleDetector = new ScaleGestureDetector(activity, new WhiteboardScaleListener());
        gestureDetector = new GestureDetector(activity, new WhiteboardGestureListener());

        // The listener always returns true, so the touch area consumes every event, even when
        // neither drawing nor selection is enabled.
        touchAreaLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (enabled) {
                    if (drawingEnabled || selectEnabled) {
                        handleTouch(event);
                    }
                }
                return true;
            }
        });
    }

    private class WhiteboardGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps do nothing until the board exists and is enabled; drawing tools return
            // false and are left unchanged.
            if (canvas == null || !canvas.enabled) return false;
            if (canvas.getToolType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                cycleZoom();
                return true;
            }
            if (canvas.getToolType() != WhiteboardConstants.ShapeType.ShapeSelector)
                return false;
            // The tapped point is converted to canvas space, so a text area can be matched under
            // the current zoom and pan. The screen point is passed as well.
            float eventHolderViewX = (e.getX() - canvas.cursorPoint.x) / canvas.scaleX;
            float eventHolderViewY = (e.getY() - canvas.cursorPoint.y) / canvas.scaleX;
            Point gridPoint = new Point();
            gridPoint.x = (int) (eventHolderViewX + canvas.anchorPoint.x + canvas.cursorPoint.x);
            gridPoint.y = (int) (eventHolderViewY + canvas.anchorPoint.y + canvas.cursorPoint.y);
            if (canvas.onTextAreaTap(editTextLayout, gridPoint, new Point((int) e.getX(), (int) e.getY()))) {
                return true;
            }
            // A double tap in selector mode that does not land on a text area steps the zoom
            // instead.
            cycleZoom();
            return true;
        }
    }

    private class WhiteboardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        boolean zooming = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A pinch is applied when the tool is already zoom-pan. In selection mode (drawing
            // disabled), a pinch switches to zoom-pan unless a shape is selected. When drawing is
            // enabled with another tool, the pinch is ignored.
            zooming = canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeZoomPan;
            if (!drawingEnabled && !zooming) {
                if (canvas.isShapeSelected()) {
                    return false;
                }
                zooming = true;
                setZoomPan(true);
            }
            if (!zooming) return false;
            // The scale is applied first and then checked. Rejected scales restore scaleY, which
            // holds the last accepted value. Returning false makes the detector keep accumulating
            // from that accepted value.
            canvas.scaleX = canvas.scaleX * detector.getScaleFactor();
            if (holderLayoutParams == null) return false;
            // The scaled canvas must cover the holder. For example, with a 1080 px wide holder, a
            // scale of 0.5 gives 1000 < 1080, so it is rejected.
            if (holderLayoutParams.width > canvas.scaleX * WhiteboardConstants.canvasWidth) {
                canvas.scaleX = canvas.scaleY;
                return false;
            } else if (holderLayoutParams.height > canvas.scaleX * WhiteboardConstants.canvasHeight) {
                canvas.scaleX = canvas.scaleY;
                return false;
            } else {
                // Don't let the object get too small or too large.
                if (canvas.scaleX < 0.25f) {
                    canvas.scaleX = canvas.scaleY = 0.25f;
                    return false;
                } else if (canvas.scaleX > 4.0f) {
                    canvas.scaleX = canvas.scaleY = 4.0f;
                    return false;
                }
            }
            // Setting the step past 3 makes the next double tap reset the zoom to 1 instead of
            // stepping from a pinched scale.
            zoomStep = 999;
            canvas.cursorPoint.x = detector.getFocusX();
            canvas.cursorPoint.y = detector.getFocusY();
            canvas.scaleY = canvas.scaleX;

            // Below scale 1, the cursor is zeroed, so zooming out anchors at the top-left. Above
            // 1, the pinch focus is shifted by the anchor. At exactly 1 the raw focus is kept.
            if (canvas.scaleX != 1) {
                if (1 > canvas.scaleX) {
                    canvas.cursorPoint.x = 0;
                    canvas.cursorPoint.y = 0;
                } else {
                    canvas.cursorPoint.x -= canvas.anchorPoint.x;
                    canvas.cursorPoint.y -= canvas.anchorPoint.y;
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (canvas.getCurrentShape().getType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                // Ending a pinch in selector mode ends the selection gesture at the last focus
                // point and re-clamps the anchor.
                canvas.onPointerUp(editTextLayout, new Point((int) canvas.cursorPoint.x, (int) canvas.cursorPoint.y), false);
                clampPosition();
                canvas.invalidateCanvas();
            }
            super.onScaleEnd(detector);
            // This reverts a zoom-pan that the pinch itself switched on; a zoom-pan tool the user
            // chose stays active.
            setZoomPan(false);
        }
    }

    private void showCanvas() {
        holderAreaLayout.removeAllViews();
        // The board's view is detached from any old parent first, because Android throws if a view
        // that already has a parent is added again.
        if((canvasView != null) && (canvasView.getParent() != null)) {
            ((ViewGroup)canvasView.getParent()).removeView(canvasView);
        }
        holderAreaLayout.setVisibility(View.VISIBLE);
        // The board is created once per controller, using the call id of the opened session, or
        // null when no session is returned; later shows reuse it.
        if(canvas == null) {
            CallInfo session = SessionRegistry.openChannel(sessionKey);
            String callId = session != null ? session.getCallId() : null;
            canvas = ShapeBoard.getOrCreate(activity, sessionKey, "", sessionName, callId);
            canvas.setup();
            canvas.attachToActivity(activity);
            canvas.setEnabled(true);
        }
        canvasView = canvas.getView();
        // The view is added at full canvas size, while setCanvasSize makes the holder area
        // screen-sized, so the holder shows a window onto the canvas.
        holderAreaLayout.addView(canvasView, WhiteboardConstants.canvasWidth, WhiteboardConstants.canvasHeight);
        canvasView.setBackgroundColor(android.graphics.Color.WHITE);
        // Every show resets the tool to scribble with an 8-wide black stroke, whichever tool was
        // chosen before.
        canvas.setShapeType(WhiteboardConstants.ShapeType.ShapeScribble);

        canvas.setSelectedStrokeWidth(8);
        canvas.setSelectedColor(android.graphics.Color.BLACK);
        setCanvasSizeToScreen();
        canvas.setListener(whiteboardPanel);
    }

    private void setCanvasSizeToScreen() {
        // The first entry is used as the width and the second as the height, each capped later to
        // the canvas size.
        int[] dimen = DeviceUtil.getScreenSize();
        setCanvasSize(dimen[0], dimen[1]);
    }

    private void resetPoints() {
        if (canvas != null) {
            // -1 marks down and current points as unset until the new gesture writes them.
            canvas.currentY = -1;
            canvas.currentX = -1;
            canvas.downY = -1;
            canvas.downX = -1;
        }
        if (startPoint != null) {
            movePoint.y = -1;
            movePoint.x = -1;
            startPoint.y = -1;
            startPoint.x = -1;
        }
    }

    private void updateScrollBounds() {
        // At scale 1, the anchor can range from 0 to the canvas size minus the holder size held in
        // panX/panY. For example, a 1080 px wide holder allows an x of 0 to 920.
        if (canvas.scaleX == 1) {
            minScroll.y = 0;
            minScroll.x = 0;
            maxScroll.x = (int) (WhiteboardConstants.canvasWidth - canvas.panX);
            maxScroll.y = (int) (WhiteboardConstants.canvasHeight - canvas.panY);
        } else {
            // When zoomed, the range starts at the anchor minus the board's left and top bounds.
            // It spans the canvas size minus the holder size divided by the scale; at scale 2 with
            // a 1080 px holder, that is 2000 - 540 = 1460.
            minScroll.x = (int) (canvas.anchorPoint.x - canvas.canvasBounds.left);
            minScroll.y = (int) (canvas.anchorPoint.y - canvas.canvasBounds.top);
            maxScroll.x = (int) (minScroll.x + WhiteboardConstants.canvasWidth - (canvas.panX / canvas.scaleX));
            maxScroll.y = (int) (minScroll.y + WhiteboardConstants.canvasHeight - (canvas.panY / canvas.scaleX));
        }
    }

    private void clampPosition() {
        // The minimum is applied before the maximum, so if the limits ever cross, the maximum
        // wins.
        if (canvas.anchorPoint.x < minScroll.x) {
            canvas.anchorPoint.x = minScroll.x;
        }
        if (canvas.anchorPoint.y < minScroll.y) {
            canvas.anchorPoint.y = minScroll.y;
        }
        if (canvas.anchorPoint.x > maxScroll.x) {
            canvas.anchorPoint.x = maxScroll.x;
        }
        if (canvas.anchorPoint.y > maxScroll.y) {
            canvas.anchorPoint.y = maxScroll.y;
        }
    }

    // Steps through the zoom levels 1.5, 2 and 3, then back to 1
    private void cycleZoom() {
        // From a pinched step of 999, the increment gives 1000, which is above 3, so the zoom
        // resets to scale 1 with cursor and anchor at the origin.
        zoomStep++;
        if (zoomStep > 3) {
            zoomStep = 0;
            canvas.scaleX = 1.0f;
            canvas.cursorPoint.x = canvas.cursorPoint.y = 0;
            canvas.anchorPoint.x = canvas.anchorPoint.y = 0;
        } else {
            switch (zoomStep) {
                case 1:
                    canvas.scaleX = 1.5f;
                    break;
                case 2:
                    canvas.scaleX = 2;
                    break;
                case 3:
                    canvas.scaleX = 3;
                    break;
            }
            // Zooming centres on the last touch-down point (shifted by the anchor), which the
            // first tap of the double tap wrote on ACTION_DOWN.
            canvas.cursorPoint.x = canvas.downX;
            canvas.cursorPoint.y = canvas.downY;
            canvas.scaleY = canvas.scaleX;
            canvas.cursorPoint.x -= canvas.anchorPoint.x;
            canvas.cursorPoint.y -= canvas.anchorPoint.y;
        }
        clampPosition();
        canvas.invalidateCanvas();
    }

    protected void setCanvasSize(int width, int height) {
        // Sizes larger than the canvas are cut down to it. For example, a 2560x1600 screen gives a
        // 2000x1500 holder.
        if (width > WhiteboardConstants.canvasWidth) {
            width = WhiteboardConstants.canvasWidth;
        }
        if (height > WhiteboardConstants.canvasHeight) {
            height = WhiteboardConstants.canvasHeight;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holderAreaLayout.getLayoutParams();
        // Keeping these params lets the scale check and the move clamp read the holder size; until
        // this runs they are null.
        holderLayoutParams = lp;
        holderLayoutParams.width = width;
        holderLayoutParams.height = height;
        holderAreaLayout.setLayoutParams(lp);
        // panX/panY store the holder size that updateScrollBounds subtracts from the canvas size.
        canvas.panX = width;
        canvas.panY = height;
    }


    /**
     * Views must exist before setupGestures attaches the touch listener. The panel wrapper is
     * created even for a null container, but only a non-null one receives this controller as
     * content.
     */
    public void initialize(Panel container) {
        initViews();
        setupGestures();
        whiteboardPanel = new DelegatingPanel(container);
        if(container != null) {
            container.setContent(sessionKey, this);
        }
    }

    /**
     * Showing rebuilds the canvas view each time and attaches the panel to the root; hiding
     * detaches the panel but keeps the board.
     */
    public void setWhiteboardVisible(boolean visible) {
        if (visible) {
            holderLayout.setVisibility(View.VISIBLE);
            showCanvas();
            whiteboardPanel.attachTo(rootLayout);
        } else {
            holderLayout.setVisibility(View.GONE);
            whiteboardPanel.attachTo(null);
        }
    }

    public void setDrawingMode(boolean enabled, WhiteboardConstants.ShapeType shapeType) {
        drawingEnabled = enabled;
        selectEnabled = !drawingEnabled;
        if (enabled) {
            // When drawing is enabled, the passed shape type is ignored and the tool comes from
            // the board's mapping for "shape". selectEnabled is always the opposite of
            // drawingEnabled.
            WhiteboardConstants.ShapeType objectAdded = canvas.toolTypeFor("shape");
            canvas.setShapeType(objectAdded);
        } else {
            canvas.setShapeType(shapeType);
        }
    }
    protected void setZoomPan(boolean zooming) {
        if (zooming) {
            // Only a switch made here from another tool is marked as an override, so a zoom-pan
            // tool chosen elsewhere is never reverted.
            if (canvas.getCurrentShape().getType() != WhiteboardConstants.ShapeType.ShapeZoomPan) {
                zoomPanOverride = true;
                setDrawingMode(false, WhiteboardConstants.ShapeType.ShapeZoomPan);
            }
        } else {
            // The revert always goes to the selector, not to the tool that was active before the
            // override.
            if (zoomPanOverride) {
                zoomPanOverride = false;
                setDrawingMode(false, WhiteboardConstants.ShapeType.ShapeSelector);
            }
        }
    }
}
