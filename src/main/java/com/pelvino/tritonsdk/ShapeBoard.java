/*
 * Keeps a per-session registry of whiteboards and, for each board, an ordered list of annotation
 * shapes that it draws, edits locally and keeps in step with other participants. Touch coordinates
 * arrive in shared public fields (downX/downY, currentX/currentY), and the draft shape, move,
 * resize and rotate helpers all read from them together with the stored drag box and editMode.
 * Finished local edits become WhiteboardCommand objects, which are serialized into a shared buffer
 * and posted through a Handler. Incoming data goes the other way through parseShape and
 * applyMessage, which create, update, reorder or remove shapes matched by their comment id.
 * attachToActivity allocates the view and the buffer the send path uses, and setup moves the board
 * to page 1, which draw's board-and-page filter compares against.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Serves as touch listener and as callback target for the inline text editor. onTouch returns
 * false, so gestures reach this class through its public methods rather than through that
 * listener.
 */
final class ShapeBoard implements View.OnTouchListener, InlineEditorController.Callback {
    private final boolean initialized;
    public int activePointerId = -1;

    /**
     * Set to the full canvas size in the constructor.
     */
    public Rect canvasBounds;
    public PointF anchorPoint;
    private Activity activity;
    private Context context;
    public int layer;
    private String ownerId;
    public PointF cursorPoint;
    private String sessionKey;
    private String boardName;
    private short pageIndex;
    public float scaleX;
    public float scaleY;
    /**
     * When true, draw returns at once and nothing is painted.
     */
    private boolean paused;
    /**
     * Committed shapes in paint order. draw walks the list front to back, so later entries appear
     * on top, and the hit tests walk it backwards so they find the topmost shape first.
     */
    private List<AnnotationShape> shapes;
    private Bitmap backgroundBitmap;
    public boolean dirty;
    public boolean enabled;
    public float panX;
    public float panY;
    /**
     * Previous touch position during a move drag. moveSelectedShape translates by the difference
     * from it and then advances it, so each call applies only the newest step.
     */
    private Point lastPoint;

    /**
     * Latest touch coordinates. Together with downX/downY they hold -1 while no gesture is active,
     * which invalidateCanvas checks before it stretches the draft shape.
     */
    public int currentX;
    public int currentY;
    /**
     * Fixed at 1 in the constructor and written into every outgoing command.
     */
    private int senderId;
    public int downX;
    public int downY;
    public int penColor;
    /**
     * Records what the selector gesture is doing: none, move (set by handleTap), or resize and
     * rotate (set by handleResizeGesture). onPointerUp reads it to choose which update to send,
     * then resets it to none.
     */
    private WhiteboardConstants.TouchMode editMode;
    /**
     * Touch box captured when a two-point gesture starts. scaleSelection divides the current span
     * by it, and rotateSelectedShape measures its angle against it.
     */
    private int dragMinX;
    private int dragMinY;
    private int dragMaxX;
    private int dragMaxY;

    public boolean locked;

    /**
     * Passed to every shape's draw call. draw rewrites strokePaint's width before each shape, so
     * no width set here survives a redraw.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint markerPaint;
    private final Paint gridPaint;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the board. sendMessage hands every outgoing payload to it.
     */
    private Handler handler;

    public boolean readOnly;
    /**
     * Last stamp tool and last drawing tool in use. setShapeType records them when switching away,
     * and toolTypeFor returns them.
     */
    private WhiteboardConstants.ShapeType stampTool;
    private WhiteboardConstants.ShapeType shapeTool;
    /**
     * Draft shape for the active tool. Its type is the current tool, gestures stretch it, and
     * commitDraft adds a copy of it to shapes.
     */
    private AnnotationShape currentShape;
    /**
     * Shape picked by the selector. During a resize or rotate gesture it is a copy taken at
     * gesture start, so every step scales or turns from the original geometry and the changes do
     * not compound.
     */
    private AnnotationShape selectedShape;
    private String defaultText;
    /**
     * Shared serialization scratch space, 500 bytes, allocated by attachToActivity. sendMessage
     * copies each serialized message out of it before posting, because the next send reuses it.
     */
    private byte[] buffer;
    /**
     * Non-null while an inline editor is open. handleTap, onPointerUp and commitTextEdit use this
     * to tell that a text edit is in progress.
     */
    private InlineEditorController textEditor;
    private DelegatingPanel listener;
    private OverlayView view;
    /**
     * In selector mode with an editor open, handleTap commits only on every second tap; the first
     * tap just sets this flag.
     */
    private boolean selectionPending;
    /**
     * Set when an incoming pointer message hides a pointer. While it is set, invalidateCanvas
     * skips the local laser-pointer update once and clears the flag.
     */
    private boolean pointerHidden;
    /**
     * Makes handleResizeGesture enter rotate mode instead of resize mode when it lands on a shape.
     */
    private boolean rotating;
    private int defaultStrokeWidth;

    /**
     * Process-wide registry from session key to the boards created under it. getOrCreate fills it
     * and findBoard reads it.
     */
    private static Map<String, List<ShapeBoard>> boardsByKey = new HashMap<String, List<ShapeBoard>>();
    private static final String LOG_TAG = ShapeBoard.class.getSimpleName();

    /**
     * Only getOrCreate calls this, so every board ends up registered in boardsByKey. Touch
     * coordinates and drag bounds start at -1, meaning no gesture, and the page stays 0 until
     * setup runs.
     */
    private ShapeBoard(Context context, String sessionKey, String boardName, String caption, boolean readOnly) {
        initialized = false;
        activePointerId = -1;
        downX = -1;
        downY = -1;
        currentX = -1;
        currentY = -1;
        dragMinX = -1;
        dragMinY = -1;
        dragMaxX = -1;
        dragMaxY = -1;
        shapes = new ArrayList<AnnotationShape>();
        cursorPoint = new PointF();
        anchorPoint = new PointF();
        currentShape = null;
        selectedShape = null;
        rotating = false;
        shapeTool = WhiteboardConstants.ShapeType.ShapeScribble;
        stampTool = WhiteboardConstants.ShapeType.ShapeStampArrow;
        pageIndex = 0;
        lastPoint = new Point();
        dirty = false;
        locked = false;
        scaleX = 1;
        scaleY = 1;
        // The canvas always starts at its full fixed size; the scale factors start at 1.
        canvasBounds = new Rect(0, 0, WhiteboardConstants.canvasWidth, WhiteboardConstants.canvasHeight);
        editMode = WhiteboardConstants.TouchMode.none;
        paused = false;
        pointerHidden = false;
        senderId = 1;
        readOnly = false;
        enabled = false;
        textEditor = null;
        selectionPending = false;
        fillPaint = new Paint();
        strokePaint = new Paint();
        markerPaint = new Paint();
        gridPaint = new Paint();
        // Binds to the looper of the constructing thread, which is where every posted send will
        // run.
        handler = new Handler();
        backgroundBitmap = null;
        activity = null;
        boardName = "";
        defaultText = "";

        // The default stroke is 3 dp, converted to pixels for this device.
        defaultStrokeWidth = DeviceUtil.dpToPx(3);

        this.sessionKey = sessionKey;
        this.context = context;
        // The draft shape is created only after context is stored, because it is built from it.
        currentShape = new AnnotationShape(this.context);

        shapeTool = WhiteboardConstants.ShapeType.ShapeScribble;
        stampTool = WhiteboardConstants.ShapeType.ShapeStampArrow;

        this.boardName = boardName;

        this.readOnly = readOnly;
        this.defaultText = "";
    }

    /**
     * Returns the existing board for this session and name, or builds and registers a new one. A
     * null name counts as an empty name both here and in findBoard, so the two agree. For an
     * existing board the context, userName and ownerId arguments are ignored. For a new board,
     * ownerId is stored and later passed to MocaMessageBuilder by sendMessage.
     */
    public static ShapeBoard getOrCreate(Context context, String sessionKey, String boardName, String userName, String ownerId) {
        // Locate the list of boards for this session, create if not present.
        List<ShapeBoard> boards = findBoardsByKey(sessionKey);
        if(boards == null) {
            boards = new ArrayList<ShapeBoard>();
            boardsByKey.put(sessionKey, boards);
        }

        if(boardName == null) {
            boardName = "";
        }

        // Locate this specific board, create if not present.
        ShapeBoard board = findBoard(sessionKey, boardName);
        if(board == null) {
            boolean readOnly = false;

            // A non-empty owner makes the new board read-only; a null or empty owner leaves it
            // writable.
            if(!TextUtils.isEmpty(ownerId)) {
                readOnly = true;
            }
            board = new ShapeBoard(context, sessionKey, boardName, userName, readOnly);
            board.ownerId = ownerId;
            boards.add(board);
        }

        return board;
    }

    /**
     * Searches linearly by exact, case-sensitive name and returns the first match. Returns null
     * when the session is unknown or has no board with that name.
     */
    public static ShapeBoard findBoard(String sessionKey, String boardName) {
        List<ShapeBoard> boards = findBoardsByKey(sessionKey);

        if((boards != null) && (boards.size() > 0)) {
            if(boardName == null) {
                boardName = "";
            }

            for(ShapeBoard board : boards) {
                if(board.boardName.equals(boardName)) {
                    return board;
                }
            }
        }

        return null;
    }

    /**
     * Builds the command that recreates a shape on other devices. Scribbles, highlighters and text
     * do not come back as a single command. Scribbles go through splitScribble, which appends
     * chunks to messages, or sends them at once when messages is null. Text is sent in slices by
     * sendTextChunks. In those cases the result is null unless messages ends up holding exactly
     * one chunk. For triangles, rectangles, ovals and lines, the point list is filled from the
     * corners when empty and then copied into rotatedCorners.
     */
    private WhiteboardCommand shapeToMessage(AnnotationShape shape, ArrayList<WhiteboardCommand> messages, int numPointsInChunk) {
        WhiteboardCommand message = null;


        switch(shape.getShapeType()) {
            case ShapeHighlighter:
                // A scribble or highlighter with two or fewer points produces no command and sends
                // nothing.
                if(shape.getPoints().size() > 2) {
                    splitScribble(shape, messages, numPointsInChunk);

                    if((messages != null) && (messages.size() == 1)) {
                        message = messages.get(0);
                    }
                }
                break;
            case ShapeScribble:
                if(shape.getPoints().size() > 2) {
                    splitScribble(shape, messages, numPointsInChunk);

                    if((messages != null) && (messages.size() == 1)) {
                        message = messages.get(0);
                    }
                }
                break;
            case ShapeLine:
                // The short before the coordinates is the point count, 2 for a line. The last two
                // bytes are the start and end arrow styles: 0,0 for a plain line, 0,3 for a single
                // arrow and 3,3 for a double arrow. applyMessage maps these same pairs back to the
                // three line types.
                message = WhiteboardCommand.createLine(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false),
                        (byte)0, (byte)0);
                break;
            case ShapeSingleArrow:
                message = WhiteboardCommand.createLine(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false),
                        (byte) 0, (byte) 3);
                break;
            case ShapeDoubleArrow:
                message = WhiteboardCommand.createLine(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false),
                        (byte) 3, (byte) 3);
                break;
            case ShapeRectangle:
                // The point count is 4. The fill color gets alpha only when the shape is filled;
                // receivers test it with isOpaqueColor to decide whether to enable fill.
                message = WhiteboardCommand.createRectangle(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 4, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false), GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()));
                break;
            case ShapeTriangle:
                // Same layout as the rectangle, but with a point count of 3.
                message = WhiteboardCommand.createTriangle(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 3, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false), GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()));
                break;
            case ShapeOval:
                message = WhiteboardCommand.createEllipse(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(),
                        (short) 4, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                        (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), false), GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()));
                break;
            case ShapeStampArrow:
                // Stamps carry only their start point and a kind byte: 1 arrow, 2 check, 3 cross.
                // applyMessage rebuilds a fixed 24-pixel box from the position.
                message = WhiteboardCommand.createStamp(shape.getTooltip(), senderId, shape.getZOrder(), shape.getComment(),
                        shape.getStartPoint().x, shape.getStartPoint().y, (byte) 1);
                break;
            case ShapeStampCheck:
                message = WhiteboardCommand.createStamp(shape.getTooltip(), senderId, shape.getZOrder(), shape.getComment(),
                        shape.getStartPoint().x, shape.getStartPoint().y, (byte) 2);
                break;
            case ShapeStampCross:
                message = WhiteboardCommand.createStamp(shape.getTooltip(), senderId, shape.getZOrder(), shape.getComment(),
                        shape.getStartPoint().x, shape.getStartPoint().y, (byte) 3);
                break;
            case ShapeTextArea:
                // Sends the text itself and leaves message null; the caller's send then drops the
                // null at sendMessage's first check.
                sendTextChunks(shape); // <- handles message sending

                // Return a null message.
                break;
        }


        // Copy over rotated coordinates.
        if(shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
            if(shape.getPoints().size() == 0) {
                // Apex at the top middle, then bottom right, then bottom left. For start (10,20)
                // and end (50,80) this gives (30,20), (50,80) and (10,80).
                Point taP = new Point(shape.getStartPoint().x + ((shape.getEndPoint().x - shape.getStartPoint().x) / 2), shape.getStartPoint().y);
                Point bbP = new Point(shape.getEndPoint().x, shape.getEndPoint().y);
                Point bcP = new Point(shape.getStartPoint().x, shape.getEndPoint().y);

                List<Point> newPoints = new ArrayList<Point>();

                newPoints.add(taP);
                newPoints.add(bbP);
                newPoints.add(bcP);
                shape.setPoints(newPoints);
                newPoints.clear();
            }

            // Copies each point into rotatedCorners by index, giving three slots for a triangle.
            for(int i=0; i<shape.getPoints().size(); i++) {
                Point p = shape.getPoints().get(i);
                message.rotatedCorners[i] = new Point(p.x, p.y);
            }
        }
        else if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeRectangle) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeOval)) {
            // Corners go clockwise on screen from the start point. Start (10,20) and end (50,80)
            // give (10,20), (50,20), (50,80) and (10,80).
            if(shape.getPoints().size() == 0) {
                Point pt1 = new Point(shape.getStartPoint().x, shape.getStartPoint().y);
                Point pt2 = new Point(shape.getEndPoint().x, shape.getEndPoint().y);
                List<Point> newPoints = new ArrayList<Point>();

                newPoints.add(new Point(pt1.x, pt1.y));
                newPoints.add(new Point(pt2.x, pt1.y));
                newPoints.add(new Point(pt2.x, pt2.y));
                newPoints.add(new Point(pt1.x, pt2.y));
                shape.setPoints(newPoints);
                newPoints.clear();
            }

            for(int i=0; i<shape.getPoints().size(); i++) {
                Point p = shape.getPoints().get(i);
                message.rotatedCorners[i] = new Point(p.x, p.y);
            }
        }
        else if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow)) {
            // Lines, with or without arrows, store just their two endpoints.
            if(shape.getPoints().size() == 0) {
                List<Point> newPoints = new ArrayList<Point>();

                newPoints.add(new Point(shape.getStartPoint().x, shape.getStartPoint().y));
                newPoints.add(new Point(shape.getEndPoint().x, shape.getEndPoint().y));
                shape.setPoints(newPoints);
                newPoints.clear();
            }

            for(int i=0; i<shape.getPoints().size(); i++) {
                Point p = shape.getPoints().get(i);
                message.rotatedCorners[i] = new Point(p.x, p.y);
            }
        }

        return message;
    }

    /**
     * Applies one decoded command to this board and returns the shape it created or found, or
     * null. Existing shapes are matched by a comment equal to msg.componentId. Text, scribble and
     * pointer commands return early after handling themselves. Rectangle, triangle, ellipse, line
     * and stamp commands build a fresh shape and fall through to the common tail, which tags and
     * appends it. Property, move, resize, rotate, delete, clear and reorder commands change shapes
     * in place and leave shape null, so the tail does nothing for them.
     */
    private AnnotationShape applyMessage(WhiteboardCommand msg, String userId) {
        if(msg == null) {
            return null;
        }

        AnnotationShape shape = null;

        switch (msg.commandType) {
            case WB_TEXT:
                // The font name is trimmed before a new text area or the tail ever sees it.
                if (msg.fontName != null) {
                    msg.fontName = msg.fontName.trim();
                }

                for (AnnotationShape s : shapes) {
                    if (s.getComment().equals(msg.componentId)) {
                        shape = s;

                        // lineStyle holds the chunk index here. When it is 0, the existing shape
                        // is removed and shape reset to null, so a new text area is built below:
                        // the first chunk of a text replaces any earlier version with the same id.
                        if (msg.lineStyle == 0) {
                            // Empty text, this is a delete operation on a text area.
                            shapes.remove(s);
                            shape = null;
                        }
                        break;
                    }
                }

                if (shape == null) {
                    shape = new AnnotationShape(context);
                    shape.setTooltip(msg.itemId);
                    shape.setZOrder(msg.pageIndex);
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeTextArea);
                    shape.setCorners(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y), false);
                    // The text color is read from msg.fontSize, the font style from msg.alignment
                    // and the font size from msg.fontStyle. WB_TEXT_PROP below uses the same
                    // mapping, so change both together.
                    shape.setTextColor(GeometryUtils.stripAlpha(msg.fontSize));
                    shape.setFontName(msg.fontName);
                    shape.setFontStyle(msg.alignment);
                    shape.setFontSize(msg.fontStyle);

                    // Fill is enabled only when isOpaqueColor accepts the incoming value, matching
                    // how senders attach alpha through withAlpha with the filled flag.
                    if (GeometryUtils.isOpaqueColor(msg.fillColor)) {
                        shape.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                    } else {
                        shape.disableFill();
                    }

                    shape.setLocal(false);
                    shape.setComment(msg.componentId);
                    shape.setCaption(userId);

                    if (canSync()) {
                        shapes.add(shape);
                        listener.onShapeAdded(shape.getComment());
                    }
                }

                // lineWidth holds the total number of chunks and lineStyle the index of this one.
                // When restoreTextFromBytes returns true, any open local editor is closed and the
                // view is redrawn.
                byte totalChunks = msg.lineWidth;

                int currentChunk = msg.lineStyle;

                shape.storeByteChunk(currentChunk, msg.textBytes);

                if(shape.restoreTextFromBytes(totalChunks)) {
                    cancelTextEdit();
                    invalidateCanvas();
                }
                return shape;
            case WB_SCRIBBLE:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        shape = s;
                        break;
                    }
                }

                if(shape == null) {
                    shape = new AnnotationShape(context);
                    shape.setTooltip(msg.itemId);
                    shape.setZOrder(msg.pageIndex);

                    // A stroke color accepted by isOpaque marks a highlighter. Senders add that
                    // alpha through withAlpha only for highlighters.
                    if(GeometryUtils.isOpaque(msg.strokeColor)) {
                        shape.setShapeType(WhiteboardConstants.ShapeType.ShapeHighlighter);
                    }
                    else {
                        shape.setShapeType(WhiteboardConstants.ShapeType.ShapeScribble);
                    }

                    shape.setStrokeWidth(msg.penStyle);
                    shape.setColor(GeometryUtils.stripAlpha(msg.strokeColor));
                    shape.setLocal(false);
                    shape.setComment(msg.componentId);
                    shape.setCaption(userId);

                    if(canSync()) {
                        shapes.add(shape);
                        listener.onShapeAdded(shape.getComment());
                    }
                }

                // The same two fields carry the chunk total and chunk index as in the text case;
                // each scribble command contributes one chunk of points.
                totalChunks = msg.lineWidth;
                currentChunk = msg.lineStyle;

                List<Point> points = new ArrayList<Point>();

                // Copies each incoming point into a new Point before handing the list to the
                // shape.
                for(Point p : msg.scribblePoints) {
                    points.add(new Point(p.x, p.y));
                }

                shape.storePointChunk(currentChunk, points);
                points.clear();

                // Redraws only when restorePointChunks returns true.
                if(shape.restorePointChunks(totalChunks)) {
                    invalidateCanvas();
                }
                return shape;
            case WB_RECTANGLE:
                // Built fresh each time with no lookup by id; the common tail after the switch
                // tags it and appends it.
                shape = new AnnotationShape(context);
                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeRectangle);
                shape.setCorners(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y), false);
                shape.setStrokeWidth(msg.penStyle);
                shape.setColor(GeometryUtils.stripAlpha(msg.strokeColor));

                if(GeometryUtils.isOpaqueColor(msg.fillColor)) {
                    shape.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                }
                else {
                    shape.disableFill();
                }

                // The four rotatedCorners become the point list, mirroring what shapeToMessage
                // copies out of getPoints.
                points = new ArrayList<Point>();
                points.add(new Point(msg.rotatedCorners[0].x, msg.rotatedCorners[0].y));
                points.add(new Point(msg.rotatedCorners[1].x, msg.rotatedCorners[1].y));
                points.add(new Point(msg.rotatedCorners[2].x, msg.rotatedCorners[2].y));
                points.add(new Point(msg.rotatedCorners[3].x, msg.rotatedCorners[3].y));

                shape.setPoints(points);
                points.clear();
                break;
            case WB_TRIANGLE:
                shape = new AnnotationShape(context);
                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeTriangle);
                shape.setCorners(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y), false);
                shape.setStrokeWidth(msg.penStyle);
                shape.setColor(GeometryUtils.stripAlpha(msg.strokeColor));

                if(GeometryUtils.isOpaqueColor(msg.fillColor)) {
                    shape.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                }
                else {
                    shape.disableFill();
                }

                // Triangles read only the first three rotatedCorners.
                points = new ArrayList<Point>();
                points.add(new Point(msg.rotatedCorners[0].x, msg.rotatedCorners[0].y));
                points.add(new Point(msg.rotatedCorners[1].x, msg.rotatedCorners[1].y));
                points.add(new Point(msg.rotatedCorners[2].x, msg.rotatedCorners[2].y));

                shape.setPoints(points);
                points.clear();

                break;
            case WB_ELLIPSE:
                shape = new AnnotationShape(context);
                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeOval);
                shape.setCorners(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y), false);
                shape.setStrokeWidth(msg.penStyle);
                shape.setColor(GeometryUtils.stripAlpha(msg.strokeColor));

                if(GeometryUtils.isOpaqueColor(msg.fillColor)) {
                    shape.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                }
                else {
                    shape.disableFill();
                }

                points = new ArrayList<Point>();
                points.add(new Point(msg.rotatedCorners[0].x, msg.rotatedCorners[0].y));
                points.add(new Point(msg.rotatedCorners[1].x, msg.rotatedCorners[1].y));
                points.add(new Point(msg.rotatedCorners[2].x, msg.rotatedCorners[2].y));
                points.add(new Point(msg.rotatedCorners[3].x, msg.rotatedCorners[3].y));

                shape.setPoints(points);
                points.clear();

                break;
            case WB_LINE:
                shape = new AnnotationShape(context);

                // The pair (3,3) means a double arrow and (0,3) a single arrow. Any other pair,
                // such as (3,0) or (0,0), becomes a plain line.
                if((msg.startArrowStyle == 3) && (msg.endArrowStyle == 3)) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeDoubleArrow);
                }
                else if((msg.startArrowStyle == 0) && (msg.endArrowStyle == 3)) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeSingleArrow);
                }
                else {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeLine);
                }

                shape.setCorners(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y), false);
                shape.setStrokeWidth(msg.penStyle);
                shape.setColor(GeometryUtils.stripAlpha(msg.strokeColor));

                points = new ArrayList<Point>();
                // A line's point list is rebuilt from its two corners, since line commands carry
                // no rotated corners.
                points.add(new Point(shape.getStartPoint().x, shape.getStartPoint().y));
                points.add(new Point(shape.getEndPoint().x, shape.getEndPoint().y));

                shape.setPoints(points);
                points.clear();

                break;
            case WB_STAMP:
                shape = new AnnotationShape(context);
                // A stampType outside 1 to 3 leaves whatever type AnnotationShape's constructor
                // set.
                if(msg.stampType == 1) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampArrow);
                }
                else if(msg.stampType == 2) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampCheck);
                }
                else if(msg.stampType == 3) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampCross);
                }
                // Stamps carry only a position, so the box is rebuilt 24 pixels each way: a stamp
                // at (100,40) spans to (124,64).
                shape.setCorners(new Point(msg.stampPosition.x, msg.stampPosition.y), new Point(msg.stampPosition.x+24, msg.stampPosition.y+24), false);

                break;
            case WB_SHAPE_PROP:
                // Applies stroke width, color and fill to the first shape with the matching id; an
                // unknown id changes nothing.
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        s.setStrokeWidth(msg.penStyle);
                        s.setColor(GeometryUtils.stripAlpha(msg.strokeColor));

                        if(GeometryUtils.isOpaqueColor(msg.fillColor)) {
                            s.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                        }
                        else {
                            s.disableFill();
                        }

                        invalidateCanvas();
                        break;
                    }
                }
                break;
            case WB_TEXT_PROP:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        // Uses the same field mapping as WB_TEXT. The corners are reapplied after
                        // the fill change in both branches.
                        s.setFontName(msg.fontName);
                        s.setFontSize(msg.fontStyle);
                        s.setFontStyle(msg.alignment);
                        s.setTextColor(GeometryUtils.stripAlpha(msg.fontSize));

                        if(GeometryUtils.isOpaqueColor(msg.fillColor)) {
                            s.enableFill(GeometryUtils.stripAlpha(msg.fillColor));
                            s.setCorners(s.getStartPoint(), s.getEndPoint(), false);
                        }
                        else {
                            s.disableFill();
                            s.setCorners(s.getStartPoint(), s.getEndPoint(), false);
                        }

                        invalidateCanvas();
                        break;
                    }
                }
                break;
            case WB_DELETE_COMP:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        shape = s;

                        // An open editor on a selected text area is released first, so it is not
                        // left editing a shape that is gone.
                        if(shape.isSelected() && (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea)) {
                            releaseTextEditor();
                        }

                        // Removing inside the for-each loop works only because the loop breaks
                        // immediately afterwards.
                        shapes.remove(s);
                        shape = null;

                        invalidateCanvas();

                        listener.onShapeDeleted(s.getComment());

                        break;
                    }
                }
                break;
            case WB_MOVE_COMP:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        // The incoming position is absolute, so it is turned into a delta from the
                        // current start point: a shape at (30,40) moved to (50,45) is translated
                        // by (20,5).
                        s.translate(new Point(msg.position.x - s.getStartPoint().x, msg.position.y - s.getStartPoint().y));
                        invalidateCanvas();
                        break;
                    }
                }
                break;
            case WB_RESIZE_COMP:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        // Redraws only when reposition returns true.
                        if(s.reposition(new Point(msg.startPoint.x, msg.startPoint.y), new Point(msg.endPoint.x, msg.endPoint.y))) {
                            invalidateCanvas();
                        }
                        break;
                    }
                }
                break;
            case WB_ROTATE_COMP:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        if(s.rotate(msg.rotationAngle)) {
                            invalidateCanvas();
                        }

                        break;
                    }
                }
                break;
            case WB_ROTATED_RESIZE:
                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        List<Point> corners = new ArrayList<Point>();

                        // Triangles take three corners and everything else four. broadcastResize
                        // pads triangles to four, so the fourth slot is ignored here.
                        if(s.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
                            for(int i=0; i<3; i++) {
                                corners.add(new Point(msg.rotatedCorners[i].x, msg.rotatedCorners[i].y));
                            }
                        }
                        else {
                            for(int i=0; i<4; i++) {
                                corners.add(new Point(msg.rotatedCorners[i].x, msg.rotatedCorners[i].y));
                            }
                        }

                        s.setPoints(corners);
                        corners.clear();
                        // Corners are reapplied after the new point list is installed.
                        s.setCorners(s.getStartPoint(), s.getEndPoint(), false);
                        invalidateCanvas();
                        break;
                    }
                }

                break;
            case WB_CLEAR:
                cancelTextEdit();
                // A page index of -1 clears the whole board. Otherwise only shapes with a tooltip
                // equal to itemId and a zOrder equal to that page are removed.
                if(msg.pageIndex == -1) {
                    // Clear whole board.
                    shapes.clear();
                }
                else {
                    // Clear current page only.
                    for (int i = shapes.size() - 1; i >= 0; i--) {
                        AnnotationShape pageShape = shapes.get(i);

                        if (pageShape.getTooltip().equals(msg.itemId) && (pageShape.getZOrder() == msg.pageIndex)) {
                            shapes.remove(pageShape);
                        }
                    }
                }

                // Resets the local draft too, and the listener is told the board was cleared.
                currentShape.reset();
                invalidateCanvas();

                listener.onBoardCleared();

                shape = null;
                break;
            case WB_MOUSE_POINTER:
                for(AnnotationShape s : shapes) {
                    // A match needs the id, the laser-pointer type and the sender's name, so
                    // pointers from different senders stay separate.
                    if(s.getComment().equals(msg.componentId) && (s.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) && s.matchesName(msg.senderId)) {
                        shape = s;
                        break;
                    }
                }

                if(shape == null) {
                    // Only codes 1 and 2 create a missing pointer. A hide (0) for an unknown
                    // pointer does nothing apart from the redraw below.
                    if((msg.pointerType == 1) || (msg.pointerType == 2)) {
                        // Pointer hasn't been created yet and the state we're dealing with states target for show or refresh, so create the pointer.
                        shape = new AnnotationShape(context);
                        shape.setTooltip(msg.itemId);
                        shape.setZOrder(msg.pageIndex);
                        shape.setShapeType(WhiteboardConstants.ShapeType.ShapeLaserPointer);
                        shape.setCorners(new Point(msg.position.x, msg.position.y), new Point(msg.position.x, msg.position.y), false);
                        shape.setCaption(msg.senderId);
                        shape.setName(msg.senderId);
                        shape.setComment(msg.componentId);

                        // Appended directly, without the canSync check used for the other types.
                        shapes.add(shape);

                        listener.onShapeAdded(shape.getComment());
                    }
                }
                else {
                    // Code 0 removes the pointer and sets pointerHidden; any other code moves it
                    // and updates its page and name.
                    if(msg.pointerType == 0) {
                        // Pointer needs to be hidden from the canvas.
                        shapes.remove(shape);
                        pointerHidden = true;
                    }
                    else {
                        // Move pointer to a new location.
                        shape.setZOrder(msg.pageIndex);
                        shape.setName(msg.senderId);
                        shape.setCorners(new Point(msg.position.x, msg.position.y), new Point(msg.position.x, msg.position.y), false);
                    }
                }

                invalidateCanvas();
                // Returns the pointer shape even right after a hide has removed it.
                return shape;
            case WB_FORWARD_BACKWARD:
                // The shape is copied and removed before being reinserted, so layerIndex applies
                // to the list without it.
                AnnotationShape moved = null;

                for(AnnotationShape s : shapes) {
                    if(s.getComment().equals(msg.componentId)) {
                        moved = s.copy();
                        shapes.remove(s);
                        break;
                    }
                }

                if(moved == null) {
                    break;
                }

                // With five shapes left after removal: 0 puts the copy first, drawn behind
                // everything; -1 appends it on top; 3 inserts at index 3; 5 equals the size and
                // appends; 9 also appends.
                if(msg.layerIndex == 0) {
                    // Move shape to back.
                    shapes.add(0, moved);
                }
                else if(msg.layerIndex == -1) {
                    // Move shape to front.
                    shapes.add(moved);
                }
                else if((msg.layerIndex > 0) && (msg.layerIndex <= shapes.size())) {
                    // Move shape to new location.
                    shapes.add(msg.layerIndex, moved);
                }
                else {
                    // Location lies beyond the list, move shape to front.
                    shapes.add(moved);
                }
                invalidateCanvas();
                break;
        }

        // Common tail for newly built shapes: tags them with board, page, id and sender, appends,
        // notifies and redraws.
        if(shape != null) {
            shape.setTooltip(msg.itemId);
            shape.setZOrder(msg.pageIndex);
            shape.setComment(msg.componentId);
            shape.setCaption(userId);

            if(canSync()) {
                shapes.add(shape);
                listener.onShapeAdded(msg.componentId);
            }

            invalidateCanvas();
        }

        return shape;
    }

    /**
     * Returns null for a session key that has no boards yet.
     */
    public static List<ShapeBoard> findBoardsByKey(String sessionKey) {
        return boardsByKey.get(sessionKey);
    }

    /**
     * Callers pass 0 when leaving the pointer tool, 1 when selecting it and 2 while dragging it.
     * These are the codes applyMessage treats as hide, show and move.
     */
    private void sendPointerEvent(int action, Point point) {
        WhiteboardCommand message = WhiteboardCommand.createMousePointer(boardName, senderId, pageIndex, point, (byte)action);
        send(message);
    }

    /**
     * Uses an empty caption and normal priority.
     */
    private void send(WhiteboardCommand message) {
        sendMessage(message, "", false);
    }

    /**
     * Serializes into the shared buffer, copies exactly length bytes out, and posts a task that
     * encodes the copy and hands it to MocaMessageBuilder about 1 ms later on the handler's
     * thread. The copy keeps later sends, which reuse buffer, from changing a payload still
     * waiting in the queue. A null message returns at once; an exception while serializing or
     * copying is caught and that message is dropped.
     */
    private void sendMessage(WhiteboardCommand message, String caption, final boolean highPriority) {
        if(message == null) {
            return;
        }

        try {
            int length = message.serialize(buffer);
            final byte[] payload = new byte[length];

            System.arraycopy(buffer, 0, payload, 0, length);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each payload is encoded to a string and sent with a freshly generated id.
                    String data = new String(StringUtils.encode(payload, true));

                    MocaMessageBuilder.sendWbOrImMcuMessage("wb", ownerId, null, StringUtils.generateId(), data);
                }
            }, 1);

        } catch (Exception e) {
            // intentionally blank
        }
    }

    /**
     * Reports the end of a move drag. Triangles go out as a rotated resize carrying all their
     * corners, padded with a (0,0) fourth point to fill the four-corner layout. Every other shape
     * sends only its new start point, which receivers turn into a translation in WB_MOVE_COMP.
     */
    private void broadcastShape(AnnotationShape shape) {
        Point rc = new Point(shape.getStartPoint().x, shape.getStartPoint().y);
        WhiteboardCommand message = null;

        if(shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
            List<Point> corners = new ArrayList<Point>();
            corners.addAll(shape.getPoints());

            if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) && (shape.getPoints().size() == 3)) {
                corners.add(new Point(0, 0));
            }
            message = WhiteboardCommand.createRotatedResize(shape.getTooltip(), senderId, shape.getZOrder(),
                    shape.getComment(), corners);
        }
        else {
            message = WhiteboardCommand.createMoveComp(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(), rc);
        }

        send(message);
    }

    /**
     * Rectangles, triangles and ovals send their full corner list, so a resize of a rotated shape
     * keeps its outline; pointCount is set to the padded list's size. Other shapes, such as lines,
     * send only their new start and end points.
     */
    private void broadcastResize(AnnotationShape shape) {
        WhiteboardCommand message = null;

        if(shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeRectangle || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeOval)) {
            List<Point> corners = new ArrayList<Point>();
            corners.addAll(shape.getPoints());

            if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) && (shape.getPoints().size() == 3)) {
                corners.add(new Point(0, 0));
            }

            message = WhiteboardCommand.createRotatedResize(shape.getTooltip(), senderId, shape.getZOrder(),
                    shape.getComment(), corners);
            message.pointCount = (short) corners.size();
        }
        else {
            message = WhiteboardCommand.createResizeComp(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment(), shape.getStartPoint(), shape.getEndPoint());
        }

        send(message);
    }

    /**
     * Cuts a scribble's point list into numbered commands of at most chunkMaxSize points,
     * appending them to messages or sending each at once when messages is null. Each chunk carries
     * the total count and a 1-based index, which applyMessage passes to storePointChunk and
     * restorePointChunks.
     */
    private void splitScribble(AnnotationShape shape, ArrayList<WhiteboardCommand> messages, int chunkMaxSize) {
        int totalPoints = shape.getPoints().size();
        int chunkStart = 0;
        int chunkEnd = 0;
        int totalChunks = 0;
        List<Point> chunk = new ArrayList<Point>();

        // Example with 250 points and a chunk size of 99: totalChunks is 250/99 + 1 = 3 and the
        // remainder is 52. The loop sends chunks 1 and 2 covering points 0 to 98 and 99 to 197.
        totalChunks = (totalPoints / chunkMaxSize) + 1;
        int remainder = (totalPoints % chunkMaxSize);

        int currentChunk = 1;

        // Below the chunk size the loop is skipped and chunkEnd stays 0. 40 points therefore go
        // out as a single command numbered 1 of 1.
        if(totalPoints >= chunkMaxSize) {
            while(currentChunk < totalChunks) {
                chunkStart = (currentChunk-1)*chunkMaxSize;
                chunkEnd = chunkStart+chunkMaxSize;
                chunk.addAll(shape.getPoints().subList(chunkStart, chunkEnd));

                // The point-count field holds the full chunk size. The stroke color gets alpha
                // only for highlighters.
                WhiteboardCommand scribble = WhiteboardCommand.createScribble(shape.getTooltip(), shape.getZOrder(),
                        senderId, shape.getComment(), (short) chunkMaxSize, shape.getStartPoint().x, shape.getStartPoint().y,
                        shape.getEndPoint().x, shape.getEndPoint().y, (byte) shape.getStrokeWidth(),
                        GeometryUtils.withAlpha(shape.getColor(), shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter),
                        (byte) totalChunks, (byte) currentChunk, chunk);

                if(messages != null) {
                    messages.add(scribble);
                }
                else {
                    send(scribble);
                }

                chunk.clear();

                currentChunk++;
            }
        }

        // The last chunk starts where the previous full chunk ended.
        chunk.addAll(shape.getPoints().subList(chunkEnd, chunkEnd + remainder));

        WhiteboardCommand scribble = WhiteboardCommand.createScribble(shape.getTooltip(), shape.getZOrder(),
                senderId, shape.getComment(), (short) remainder, shape.getStartPoint().x, shape.getStartPoint().y,
                shape.getEndPoint().x, shape.getEndPoint().y, (byte) shape.getStrokeWidth(),
                GeometryUtils.withAlpha(shape.getColor(), shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter),
                (byte) totalChunks, (byte) currentChunk, chunk);

        if(messages != null) {
            messages.add(scribble);
        }
        else {
            send(scribble);
        }

        chunk.clear();
    }

    /**
     * Sends a delete for the shape's id; the caption and priority arguments do not change how
     * sendMessage sends it.
     */
    private void sendDelete(AnnotationShape shape, boolean highPriority) {
        WhiteboardCommand command = WhiteboardCommand.createDeleteComp(shape.getTooltip(), shape.getZOrder(), senderId, shape.getComment());

        sendMessage(command, "delete", highPriority);
    }

    /**
     * Sends the shape's rotation angle with the point argument fixed at (0,0); receivers apply it
     * through rotate in WB_ROTATE_COMP.
     */
    private void sendRotate(AnnotationShape shape) {
        Point rp = new Point(0, 0);
        WhiteboardCommand command = WhiteboardCommand.createRotateComp(shape.getTooltip(), shape.getComment(), shape.getRotation(), rp);

        send(command);
    }

    /**
     * Commits a finished shape. It optionally gives the shape a fresh id, drops it if
     * validateBounds rejects it, normalizes its corners, appends it, sends it and notifies the
     * listener. Callers pass a copy of the draft, so resetting the draft afterwards leaves the
     * stored shape alone. 99 is the scribble chunk size used for sending.
     */
    private void addShape(AnnotationShape shape, boolean updateShape) {
        if(shape == null) {
            return;
        }

        // A fresh id keeps each committed shape distinct from the draft, whose id is reused for
        // every stroke drawn with the same tool.
        if(updateShape) {
            String selectedShapeId = StringUtils.generateId();
            shape.setComment(selectedShapeId);
        }

        // A rejected shape returns before the redraw and before anything is stored or sent.
        if(!shape.validateBounds()) {
            return;
        }

        shape.setCorners(shape.getStartPoint(), shape.getEndPoint(), false);

        boolean added = false;

        if(canSync()) {
            shapes.add(shape);
            added = true;
            // messages is null, so scribble chunks go out directly and the null returned for them
            // is dropped by sendMessage.
            send(shapeToMessage(shape, null, 99));
        }

        invalidateCanvas();

        // Here the listener is checked for null before use.
        if(added && (listener != null)) {
            listener.onShapeAdded(shape.getComment());
        }
    }

    /**
     * Announces property changes to a shape that others already have. Text areas send font and
     * colors; other shapes send stroke width, stroke color and fill. Receivers handle these as
     * WB_TEXT_PROP and WB_SHAPE_PROP.
     */
    private void sendUpdate(AnnotationShape shape) {
        if(shape == null) {
            return;
        }

        WhiteboardCommand message;

        if(shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            message = WhiteboardCommand.createTextProp(shape.getTooltip(), senderId, shape.getComment(), shape.getZOrder(),
                    GeometryUtils.withAlpha(shape.getTextColor(), false), GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()),
                    (byte)shape.getFontStyle(), (short)shape.getFontSize(), shape.getFontName());
        }
        else {
            message = WhiteboardCommand.createShapeProp(shape.getTooltip(), senderId, shape.getComment(), shape.getZOrder(),
                    (byte) shape.getStrokeWidth(), GeometryUtils.withAlpha(shape.getColor(), shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter),
                    GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()));
        }

        send(message);
    }

    /**
     * Sends the text in 100-character slices, each tagged with the total count and its index,
     * start / 100. A 250-character text gives 3 chunks: two of 100, then the last 50 plus a
     * newline, 51 characters, after which start is 251 and the loop stops. Exactly 200 characters
     * give two full slices and no newline. An empty text sends nothing.
     */
    private void sendTextChunks(AnnotationShape shape) {
        short chunkSize = 100;
        int chunks = (shape.getText().length() + chunkSize - 1) / chunkSize;
        int start = 0;

        while(start < shape.getText().length()) {
            WhiteboardCommand command = WhiteboardCommand.createText(shape.getTooltip(), shape.getZOrder(), senderId,
                    shape.getComment(), shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x,
                    shape.getEndPoint().y, GeometryUtils.withAlpha(shape.getTextColor(), false),
                    GeometryUtils.withAlpha(shape.getFillColor(), shape.isFilled()), shape.getFontName(),
                    (short) shape.getFontSize(), (byte) shape.getFontStyle(), chunks, start / chunkSize, "");

            String slice = shape.getText().substring(start);

            if(slice.length() >= chunkSize) {
                command.textContent = slice.substring(0, chunkSize);
                command.textLength = (short) command.textContent.length();
            }
            else {
                command.textContent = slice + "\n";
                command.textLength = (short) command.textContent.length();
            }

            // Advances by the slice length; that includes the added newline only on the final
            // short slice.
            start += command.textLength;

            send(command);
        }
    }

    /**
     * Returns the text as given, so the callers' empty checks after it see the raw text.
     */
    private String normalizeText(String text) {
        return text;
    }

    /**
     * Returns true, so every add guarded by it in this class runs.
     */
    private boolean canSync() {
        return true;
    }

    /**
     * Drops the editor reference after resetting it; the rest of the class uses that null to know
     * no edit is open.
     */
    private void releaseTextEditor() {
        if(textEditor != null) {
            textEditor.reset();
            textEditor = null;
        }
    }

    /**
     * Resizes selected shapes from the snapshot in selectedShape by the ratio of the current touch
     * span to the span recorded at gesture start. With a start box from (100,100) to (200,150) and
     * fingers now at (100,100) and (250,175), both factors are 1.5. Each snapshot point is scaled
     * about the snapshot's start point and shifted by how far downX/downY moved from the start
     * box's corner. Text areas and stamps are not scaled.
     */
    private void scaleSelection() {
        if(selectedShape == null) {
            return;
        }

        if((selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) || (selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampArrow) ||
                (selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCheck) || (selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCross))
        {
            return;
        }

        double currentWidth = (currentX - downX);
        double currentHeight = (currentY - downY);

        double totalWidth = (dragMaxX - dragMinX);
        double totalHeight = (dragMaxY - dragMinY);

        // A zero span, for example both fingers on the same x, is replaced by 1 to avoid dividing
        // by zero.
        if(totalWidth == 0) {
            totalWidth = 1;
        }

        if(totalHeight == 0) {
            totalHeight = 1;
        }

        double scaleX = currentWidth / totalWidth;
        double scaleY = currentHeight / totalHeight;

        Point originalStartPoint = new Point(0, 0);
        Point originalEndPoint = new Point(0, 0);

        for(AnnotationShape shape : shapes) {
            if(shape.isSelected()) {
                // For lines, the snapshot's start and end are first ordered into a top-left and
                // bottom-right pair, so scaling works from the line's bounding box whichever way
                // it was drawn.
                if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow)) {
                    // Special handling for dealing with lines.
                    originalStartPoint.x = selectedShape.getStartPoint().x;
                    originalStartPoint.y = selectedShape.getStartPoint().y;
                    originalEndPoint.x = selectedShape.getEndPoint().x;
                    originalEndPoint.y = selectedShape.getEndPoint().y;

                    if(originalStartPoint.x > originalEndPoint.x) {
                        int tmp = originalStartPoint.x;

                        originalStartPoint.x = originalEndPoint.x;
                        originalEndPoint.x = tmp;
                    }

                    if(originalStartPoint.y > originalEndPoint.y) {
                        int tmp = originalStartPoint.y;

                        originalStartPoint.y = originalEndPoint.y;
                        originalEndPoint.y = tmp;
                    }

                    if((originalEndPoint.y - originalStartPoint.y) == 0) {
                        originalEndPoint.y = originalStartPoint.y+1;
                    }
                    else {
                        originalEndPoint.y -= originalStartPoint.y;
                    }

                    if((originalEndPoint.x - originalStartPoint.x) == 0) {
                        originalEndPoint.x = originalStartPoint.x+1;
                    }
                    else {
                        originalEndPoint.x -= originalStartPoint.x;
                    }

                    // The new origin is the snapshot's minimum corner, moved by how far the
                    // touch-down point has shifted from the start box's minimum corner.
                    Point sp = new Point(originalStartPoint.x + (downX - dragMinX), originalStartPoint.y + (downY - dragMinY));
                    List<Point> points = new ArrayList<Point>();

                    for (Point dp : selectedShape.getPoints()) {
                        Point p = new Point();

                        p.x = (int) ((dp.x - originalStartPoint.x) * scaleX);
                        p.y = (int) ((dp.y - originalStartPoint.y) * scaleY);
                        p.x += sp.x;
                        p.y += sp.y;

                        // If any scaled point leaves the canvas, the method returns before setting
                        // that shape's points, so the step is skipped.
                        if ((p.x < 0) || (p.x > WhiteboardConstants.canvasWidth) || (p.y < 0) || (p.y > WhiteboardConstants.canvasHeight)) {
                            return;
                        }

                        points.add(new Point(p.x, p.y));
                    }

                    shape.setPoints(points);
                    points.clear();
                    // A line's corners are taken from its first two points, so its endpoints
                    // follow the scaled points.
                    shape.setCorners(new Point(shape.getPoints().get(0).x, shape.getPoints().get(0).y), new Point(shape.getPoints().get(1).x, shape.getPoints().get(1).y), false);
                    shape.keepInBounds();
                }
                else {
                    // Other shapes scale about the snapshot's start point as stored, without
                    // reordering.
                    Point sp = new Point(selectedShape.getStartPoint().x + (downX - dragMinX), selectedShape.getStartPoint().y + (downY - dragMinY));
                    List<Point> points = new ArrayList<Point>();

                    for (Point dp : selectedShape.getPoints()) {
                        Point p = new Point();

                        p.x = (int) ((dp.x - selectedShape.getStartPoint().x) * scaleX);
                        p.y = (int) ((dp.y - selectedShape.getStartPoint().y) * scaleY);
                        p.x += sp.x;
                        p.y += sp.y;

                        if ((p.x < 0) || (p.x > WhiteboardConstants.canvasWidth) || (p.y < 0) || (p.y > WhiteboardConstants.canvasHeight)) {
                            return;
                        }

                        points.add(new Point(p.x, p.y));
                    }

                    shape.setPoints(points);
                    points.clear();
                    shape.setCorners(shape.getStartPoint(), shape.getEndPoint(), false);
                    shape.keepInBounds();
                }
            }
        }
    }

    /**
     * Handles a tap and returns a code: 2 when the tap went to text editing, 3 when the selector
     * picked a shape, 1 otherwise. With the text tool and an editor open, the tap commits the
     * typed text as a new shape and closes the editor. With the selector and an editor open, the
     * first tap only sets selectionPending and the second commits the selected text area.
     * Otherwise the selector clears the selection and picks a shape to move.
     */
    public int handleTap(Point tapPoint) {
        String selectedShapeId = "";

        // The previous selection reference is dropped on every tap, before any branch runs.
        selectedShape = null;

        int action = 1;

        if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) && (textEditor != null)) {
            if(currentShape.getText().length() > 0) {
                String text = normalizeText(currentShape.getText());

                currentShape.setText(text);

                if(TextUtils.isEmpty(text)) {
                    // Text that becomes empty once normalized returns without committing or
                    // resetting the draft.
                    return 2;
                }

                currentShape.setDataText(currentShape.getText());

                // A copy with a fresh id is committed, so the draft reset below does not touch it.
                addShape(currentShape.copy(), true);
            }

            currentShape.reset();
            releaseTextEditor();


            return 2;
        }
        else if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) && (textEditor != null)) {
            if(!selectionPending) {
                selectionPending = true;
            }
            else {
                selectionPending = false;

                if(shapes != null) {
                    boolean applied = false;

                    for (AnnotationShape shape : shapes) {
                        if(shape.isSelected() && (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea)) {
                            AnnotationShape copy = shape.copy();

                            // The original is removed and a copy recommitted. commitText adds the
                            // copy back, or sends a delete when its text is empty.
                            shapes.remove(shape);
                            commitText(copy, true);

                            releaseTextEditor();
                            applied = true;
                            break;
                        }
                    }

                    if(applied) {
                        invalidateCanvas();
                    }
                }
            }

            return 2;
        }
        else {
            if (currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                // Only a tap outside any move, resize or rotate mode selects anything.
                if (editMode == WhiteboardConstants.TouchMode.none) {
                    deselectAll();

                    // Select and enter edit mode for shape we tapped on with the selection tool.
                    for (ListIterator<AnnotationShape> iter = shapes.listIterator(shapes.size()); iter.hasPrevious(); ) {
                        AnnotationShape shape = iter.previous();

                        // The hit test uses downX/downY rather than the tapPoint argument, and is
                        // limited to this board and the current page.
                        if (shape.getTooltip().equals(boardName) && (shape.getZOrder() == pageIndex) && shape.hitTest(new Point(downX, downY))) {
                            editMode = WhiteboardConstants.TouchMode.move;
                            shape.setSelected(true);
                            selectedShapeId = shape.getComment();
                            selectedShape = shape;
                            // lastPoint is seeded with the touch-down point, so the first delta in
                            // moveSelectedShape is measured from there.
                            lastPoint.x = downX;
                            lastPoint.y = downY;
                            selectedShape = shape;
                            listener.onShapeSelected(selectedShapeId);

                            action = 3;

                            break;
                        }
                    }
                }
            }

            invalidateCanvas();

            return action;
        }
    }

    /**
     * Moves the board to page 1 and tags the draft with the board name, so shapes committed from
     * it pass draw's board-and-page filter. Also configures the stroke, grid and marker paints.
     */
    public void setup() {
        pageIndex = 1;
        currentShape.setTooltip(boardName);
        currentShape.setZOrder(pageIndex);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setARGB(128, 70, 130, 180);
        gridPaint.setStrokeWidth(2);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        markerPaint.setStrokeWidth(5);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.RED);
    }

    /**
     * Sets the color of the draft, so the next shape uses it, and of every selected shape,
     * announcing each change with sendUpdate. Redraws only when at least one selected shape
     * changed.
     */
    public void setSelectedColor(int color) {
        currentShape.setColor(color);
        boolean handled = false;

        for (AnnotationShape shape : shapes) {
            if(shape.isSelected()) {
                shape.setColor(color);
                sendUpdate(shape);
                handled = true;
            }
        }

        if(handled) {
            invalidateCanvas();
        }
    }

    /**
     * Creates the overlay view that invalidateCanvas refreshes and allocates the 500-byte buffer
     * that sendMessage serializes into. The activity is kept for building inline editors.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;

        view = new OverlayView(activity, this);

        view.setBackgroundColor(Color.WHITE);

        buffer = new byte[500];
    }

    /**
     * Paints in layers: background bitmap, committed shapes, the draft, laser pointers, then a
     * draft laser pointer. Only shapes whose tooltip equals boardName and whose zOrder equals
     * pageIndex are drawn.
     */
    public void draw(Canvas canvas) {
        if(paused) {
            return;
        }

        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }

        for(AnnotationShape shape : shapes) {
            if(shape.getTooltip().equals(boardName) && (shape.getZOrder() == pageIndex)) {
                if(shape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                    // The shared stroke paint is set to the shape's width plus 10 before each
                    // shape is drawn.
                    strokePaint.setStrokeWidth(shape.getStrokeWidth() + 10);
                    shape.draw(canvas, fillPaint, strokePaint);
                }
            }
        }

        // The draft is drawn above committed shapes, except for the selector and the laser
        // pointer.
        if((currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector) && (currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer)) {
            currentShape.draw(canvas, fillPaint, strokePaint);
        }

        // Draw laser pointer shapes always on the top.
        for(AnnotationShape ptr : shapes) {
            if(ptr.getTooltip().equals(boardName) && (ptr.getZOrder() == pageIndex) && (ptr.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer)) {
                ptr.draw(canvas, fillPaint, strokePaint);
            }
        }

        if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            currentShape.draw(canvas, fillPaint, strokePaint);
        }
    }

    /**
     * Must be set before remote messages or selections arrive. Apart from addShape, the listener
     * calls in this class do not check for null.
     */
    public void setListener(DelegatingPanel listener) {
        this.listener = listener;
    }

    /**
     * Switches the active tool. Any tool other than the selector clears the selection, and any
     * tool other than text commits an open text edit. Leaving the laser pointer sends a hide event
     * (0), and picking it sends a show event (1). When the tool actually changes, the outgoing
     * tool is remembered, and the draft is reset with the new type, the default caption and a
     * fresh id.
     */
    public void setShapeType(WhiteboardConstants.ShapeType type) {
        if(type != WhiteboardConstants.ShapeType.ShapeSelector) {
            deselectAll();
        }

        if(type != WhiteboardConstants.ShapeType.ShapeTextArea) {
            commitTextEdit(true);
        }

        if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) && (type != WhiteboardConstants.ShapeType.ShapeLaserPointer)) {
            sendPointerEvent(0, new Point(0, 0));
        }

        if(currentShape.getShapeType() == type) {
            invalidateCanvas();
        }
        else {
            if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampArrow) || (currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCross) || (currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCheck)) {
                // Stamp tools are remembered separately from drawing tools, so toolTypeFor can
                // restore each kind.
                stampTool = currentShape.getShapeType();
            }
            else if((currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeTextArea) && (currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector)
                    && (currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeZoomPan) && (currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer))
            {
                // Text, selector, zoom/pan and pointer tools are not remembered as the last
                // drawing tool.
                shapeTool = currentShape.getShapeType();
            }

            currentShape.reset();
            currentShape.setShapeType(type);
            currentShape.setCaption(defaultText);
            currentShape.setComment(StringUtils.generateId());

            if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                sendPointerEvent(1, new Point(0, 0));
                invalidateCanvas();
            }
            else {
                invalidateCanvas();
            }
        }
    }

    /**
     * Puts an edited text area back into shapes and sends it. Callers remove the original from
     * shapes and pass a copy. forceUpdate chooses between the area's own text and the draft's
     * subject, which onTextAreaTap filled with the text as it was before editing. If the chosen
     * text is empty, the method returns without re-adding or sending anything.
     */
    public void commitText(AnnotationShape textArea, boolean forceUpdate) {
        textArea.setSelected(false);

        // Tells the listener nothing is selected before any of the branches below.
        listener.onShapeSelected("");

        if(textArea.getText().length() > 0) {
            String text = normalizeText((forceUpdate ? textArea.getText() : currentShape.getSubject()));

            textArea.setText(text);

            if(TextUtils.isEmpty(text)) {
                return;
            }

            textArea.setCorners(textArea.getStartPoint(), textArea.getEndPoint(), false);

            if(canSync()) {
                String areaText = textArea.getText();

                textArea.setText(textArea.getDataText());
                textArea.setText(areaText);
                textArea.setDataText(areaText);

                shapes.add(textArea);

                // The re-added area is announced to the listener; its text is sent in chunks only
                // when forceUpdate is set.
                listener.onShapeAdded(textArea.getComment());

                if(forceUpdate) {
                    sendTextChunks(textArea);
                }
            }
        }
        else {
            // An area whose text is already empty is sent as a delete and not re-added.
            textArea.setText(textArea.getDataText());

            sendDelete(textArea, false);
        }
    }

    /**
     * Enabling with an undefined draft type restores the last drawing tool. Disabling commits an
     * open text edit without forcing, so the saved subject text is used.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if(enabled) {
            if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeUndefined) {
                currentShape.setShapeType(shapeTool);
            }
        }
        else {
            commitTextEdit(false);
        }
    }

    /**
     * With the selector active, opens an inline editor over the first text area whose unrotated
     * start-to-end box contains the point. The area's current text is saved as the draft's
     * subject, so commitText can fall back to it. The editor box starts at viewport and is 10
     * pixels larger than the area in each direction. Returns true when a text area was hit, even
     * if the editor failed to open.
     */
    public boolean onTextAreaTap(LinearLayout inputView, Point point, Point viewport) {
        releaseTextEditor();

        if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
            // See if the user has tapped on top of a text area.
            for(AnnotationShape sh : shapes) {
                if((sh.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) && new Rect(sh.getStartPoint().x, sh.getStartPoint().y, sh.getEndPoint().x, sh.getEndPoint().y).contains(point.x, point.y)) {
                    if(textEditor == null) {
                        currentShape.setSubject(sh.getText());
                        textEditor = new InlineEditorController(activity, inputView, this);

                        Rect bounds = new Rect(viewport.x, viewport.y, viewport.x + ((sh.getEndPoint().x - sh.getStartPoint().x) + 10), viewport.y + ((sh.getEndPoint().y - sh.getStartPoint().y) + 10));

                        if(!textEditor.show(bounds, sh.getText(), false)) {
                            releaseTextEditor();
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finishes a gesture and always returns true. With the selector, the mode chosen earlier
     * decides what is sent. With the text tool and no editor open, it opens a 100 by 100 editor at
     * the point. Any other tool commits the draft.
     */
    public boolean onPointerUp(LinearLayout inputView, Point point, boolean cancelled) {
        if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
            if (editMode == WhiteboardConstants.TouchMode.move) {
                for (AnnotationShape shape : shapes) {
                    if (shape.isSelected()) {
                        // A cancelled move removes the shape locally instead of broadcasting its
                        // new position.
                        if(cancelled) {
                            shapes.remove(shape);
                        }
                        else {
                            broadcastShape(shape);
                        }

                        break;
                    }
                }
            } else if (editMode == WhiteboardConstants.TouchMode.resize) {
                for (AnnotationShape shape : shapes) {
                    if (shape.isSelected()) {
                        broadcastResize(shape);
                        break;
                    }
                }
            } else if (editMode == WhiteboardConstants.TouchMode.rotate) {
                for (AnnotationShape shape : shapes) {
                    if (shape.isSelected()) {
                        if(shape.getRotation() != 0.0) {
                            sendRotate(shape);
                        }

                        // After a non-zero rotation is sent, the stored angle is reset to 0, so
                        // the next rotate gesture measures from zero.
                        shape.setRotation(0.0);

                        break;
                    }
                }
            }

            editMode = WhiteboardConstants.TouchMode.none;
        }
        else if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) && (textEditor == null)) {
            // The draft is collapsed to the touch-down point, where the new text area will be
            // anchored.
            currentShape.setDataText(currentShape.getText());
            currentShape.setCorners(new Point(downX, downY), new Point(downX, downY), false);

            textEditor = new InlineEditorController(activity, inputView, this);

            Rect bounds = new Rect(point.x, point.y, point.x + 100, point.y + 100);

            if(!textEditor.show(bounds, null, true)) {
                releaseTextEditor();
            }
        }
        else {
            // The laser pointer is never committed and skips resetPointer, so its coordinates and
            // draft stay in place.
            commitDraft();

            if(currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                resetPointer();
            }

            invalidateCanvas();
        }

        return true;
    }

    public OverlayView getView() {
        return view;
    }

    /**
     * Compares case-insensitively. Any category other than "stamp" returns the last drawing tool.
     */
    public WhiteboardConstants.ShapeType toolTypeFor(String category) {
        if(category.equalsIgnoreCase("shape")) {
            return shapeTool;
        }
        else if(category.equalsIgnoreCase("stamp")) {
            return stampTool;
        }

        return shapeTool;
    }

    /**
     * Decodes text received from the network back into bytes, deserializes one command against
     * this board's name and the user id, and applies it. Returns null when deserialize reports
     * failure, or when any exception is thrown, including one thrown while applying the command.
     */
    public AnnotationShape parseShape(String data, String userId) {
        try {
            byte[] bytes = StringUtils.decode(data.getBytes());
            WhiteboardCommand message = new WhiteboardCommand();

            if(!message.deserialize(bytes, bytes.length, userId, boardName)) {
                return null;
            }

            return applyMessage(message, userId);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like setSelectedColor: the draft and every selected shape take the width, each change
     * is announced, and a redraw happens only if something was selected.
     */
    public void setSelectedStrokeWidth(int strokeWidth) {
        currentShape.setStrokeWidth(strokeWidth);
        boolean handled = false;

        for(AnnotationShape shape : shapes) {
            if(shape.isSelected()) {
                shape.setStrokeWidth(strokeWidth);
                sendUpdate(shape);
                handled = true;
            }
        }

        if(handled) {
            invalidateCanvas();
        }
    }

    /**
     * Closes an open text edit. With the text tool, non-empty typed text is added as a new shape
     * with a fresh id, and the draft is reset either way. With the selector, the first selected
     * text area is recommitted through commitText. forceApply is passed on to commitText and
     * decides whether the edited text or the saved subject is used.
     */
    public void commitTextEdit(boolean forceApply) {
        if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            if(textEditor != null) {
                String text = normalizeText(currentShape.getText());

                currentShape.setText(text);

                // Empty text is discarded without sending anything.
                if(text.length() > 0) {
                    addShape(currentShape.copy(), true);
                }

                currentShape.reset();
                releaseTextEditor();

                selectionPending = false;

                invalidateCanvas();
            }
        }
        else if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
            if(textEditor != null) {
                boolean applied = false;

                for (AnnotationShape shape : shapes) {
                    if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) && shape.isSelected()) {
                        if(shape.isSelected() && (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea)) {
                            AnnotationShape copy = shape.copy();

                            shapes.remove(shape);
                            commitText(copy, forceApply);

                            releaseTextEditor();
                            selectionPending = false;
                            applied = true;
                            break;
                        }
                    }
                }

                if(applied) {
                    invalidateCanvas();
                }
            }
        }
    }

    /**
     * Brings the draft in line with the current gesture, then requests a redraw. While all four
     * touch coordinates are set, the laser pointer snaps to currentX/currentY and sends a move
     * event (2), unless pointerHidden is set; any other tool stretches the draft from the
     * touch-down point to the current one. This runs from many paths, including remote message
     * handling, so an incoming message during a drag also sends a pointer move.
     */
    public void invalidateCanvas() {
        if(downX != -1 && downY != -1 && currentX != -1 && currentY != -1) {
            if ((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) && !pointerHidden) {
                currentShape.setCorners(new Point(currentX, currentY), new Point(currentX, currentY), false);

                sendPointerEvent(2, currentShape.getStartPoint());
            }
            else {
                pointerHidden = false;
                currentShape.setCorners(new Point(downX, downY), new Point(currentX, currentY), true);
            }
        }

        if(view != null) {
            view.invalidate();
        }
    }

    /**
     * Drives a two-finger gesture with the selector. State 0 starts it: the first selected shape
     * is deselected, the topmost shape under either touch point is selected and snapshotted into
     * selectedShape, and the touch box is stored as the reference span. State 1 updates it: resize
     * scales from the snapshot and rotate turns it. Other tools return at once, and other states
     * do nothing.
     */
    public void handleResizeGesture(int state) {
        if(currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector) {
            return; // can't be selecting anything if selection tool isn't active.
        }

        if(state == 0) {
            // gesture started.
            editMode = WhiteboardConstants.TouchMode.none;

            String selectedShapeId = "";

            if(editMode == WhiteboardConstants.TouchMode.none) {
                // Deselect the currently selected shape.
                for (AnnotationShape shape : shapes) {
                    if(shape.isSelected()) {
                        shape.setSelected(false);

                        listener.onShapeSelected("");

                        break;
                    }
                }

                // Find the object we're touching.
                for (ListIterator<AnnotationShape> iter = shapes.listIterator(shapes.size()); iter.hasPrevious(); ) {
                    AnnotationShape shape = iter.previous();

                    if ((shape.hitTest(new Point(downX, downY))) || shape.hitTest(new Point(currentX, currentY))) {
                        // Whether a hit starts a rotate or a resize depends only on the rotating
                        // flag.
                        editMode = rotating ? WhiteboardConstants.TouchMode.rotate : WhiteboardConstants.TouchMode.resize;
                        shape.setSelected(true);

                        if(selectedShape != null) {
                            selectedShape = null;
                        }
                        // A copy is kept so later steps work from the geometry as it was at
                        // gesture start.
                        selectedShape = shape.copy();
                        selectedShapeId = shape.getComment();
                        listener.onShapeSelected(selectedShapeId);

                        break;
                    }
                }
            }

            dragMinX = downX;
            dragMinY = downY;
            dragMaxX = currentX;
            dragMaxY = currentY;

            // In rotate mode the box keeps the raw touch order and is passed to angleBetween as
            // two points; resize reorders it into minimum and maximum corners.
            if(editMode != WhiteboardConstants.TouchMode.rotate) {
                if (dragMinX > dragMaxX) {
                    dragMinX = currentX;
                    dragMaxX = downX;
                }

                if (dragMinY > dragMaxY) {
                    dragMinY = currentY;
                    dragMaxY = downY;
                }
            }
        }
        else if(state == 1) {
            if(editMode == WhiteboardConstants.TouchMode.resize) {
                // Normalize corners so the values aren't inverted.
                if (downX > currentX) {
                    int tmp = downX;

                    downX = currentX;
                    currentX = tmp;
                }

                if (downY > currentY) {
                    int tmp = downY;

                    downY = currentY;
                    currentY = tmp;
                }

                scaleSelection();
            }
            else if(editMode == WhiteboardConstants.TouchMode.rotate) {
                rotateSelectedShape();
            }

            invalidateCanvas();
        }
    }

    /**
     * Mirrors the editor's text into the draft while the text tool is active, so a later commit
     * sees the latest input.
     */
    @Override
    public void onInputChanged(String text) {
        if(currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            currentShape.setText("");
            currentShape.setText(text);
        }
    }

    public AnnotationShape getCurrentShape() {
        return currentShape;
    }

    /**
     * Copies edited text into the first selected text area and stops there.
     */
    @Override
    public void onEditChanged(String text) {
        if(shapes == null) {
            return;
        }

        for (AnnotationShape shape : shapes) {
            if (shape.isSelected() && (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea)) {
                shape.setText("");
                shape.setText(text);

                return;
            }
        }
    }

    public WhiteboardConstants.ShapeType getToolType() {
        return currentShape.getShapeType();
    }

    /**
     * Submitting from the editor always forces the edited text to be used and sent.
     */
    @Override
    public void onSubmit(String text) {
        commitTextEdit(true);
    }

    /**
     * Clears the selection and lock of the first shape it finds selected or locked, then stops. It
     * redraws and notifies the listener with an empty id only when that shape had been selected.
     */
    public void deselectAll() {
        boolean turnedOff = false;
        boolean wasSelected = false;

        for (AnnotationShape shape : shapes) {
            wasSelected = shape.isSelected();
            if (wasSelected || shape.isLocked()) {
                shape.setSelected(false);
                shape.setLocked(false);
                turnedOff = true;

                break;
            }
        }

        if (turnedOff) {
            invalidateCanvas();

            if(wasSelected) {
                listener.onShapeSelected("");
            }
        }
    }

    /**
     * Moves the selected shape by the step since the last call. With lastPoint at (100,100) and
     * the touch now at (110,95), the shape is translated by (10,-5) and lastPoint becomes
     * (110,95). Does nothing unless the selector is in move mode.
     */
    public void moveSelectedShape() {
        if((currentShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector)  && (editMode == WhiteboardConstants.TouchMode.move)) {
            for (AnnotationShape shape : shapes) {
                if (shape.isSelected()) {
                    Point delta = new Point(currentX - lastPoint.x, currentY - lastPoint.y);

                    shape.translate(delta);

                    lastPoint.x = currentX;
                    lastPoint.y = currentY;

                    break;
                }
            }
        }
    }

    /**
     * Puts every touch coordinate back to -1, the no-gesture marker that invalidateCanvas checks,
     * then resets the draft and discards any open text edit.
     */
    public void resetPointer() {
        downX = -1;
        downY = -1;
        currentX = -1;
        currentY = -1;

        if(currentShape != null) {
            currentShape.reset();
        }

        cancelTextEdit();
    }

    /**
     * Closes the editor without committing anything, unlike commitTextEdit.
     */
    public void cancelTextEdit() {
        if(textEditor != null) {
            selectionPending = false;

            releaseTextEditor();
        }
    }

    /**
     * Rotates each selected shape from the snapshot in selectedShape. The pivot is the triangle's
     * centroid, or otherwise the middle of the snapshot's start-to-end box: a triangle at (0,0),
     * (60,0) and (30,90) turns about (30,30). The angle comes from angleBetween, comparing the
     * start-of-gesture box with the current touch points.
     */
    public void rotateSelectedShape() {
        if(selectedShape == null) {
            return;
        }

        for (AnnotationShape shape : shapes) {
            if (shape.isSelected()) {
                Point point = new Point();

                if(shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
                    Point point1 = selectedShape.getPoints().get(0);
                    Point point2 = selectedShape.getPoints().get(1);
                    Point point3 = selectedShape.getPoints().get(2);

                    point = new Point((point1.x+point2.x+point3.x)/3, (point1.y+point2.y+point3.y)/3);
                }
                else {
                    point.x = selectedShape.getStartPoint().x + ((selectedShape.getEndPoint().x - selectedShape.getStartPoint().x) / 2);
                    point.y = selectedShape.getStartPoint().y + ((selectedShape.getEndPoint().y - selectedShape.getStartPoint().y) / 2);
                }

                double originalAngle = shape.getRotation();
                double angle = GeometryUtils.angleBetween(new Point(dragMinX, dragMinY), new Point(dragMaxX, dragMaxY), new Point(downX, downY), new Point(currentX, currentY));

                shape.setRotation(angle);

                List<Point> points = new ArrayList<Point>();
                for (Point dp : selectedShape.getPoints()) {
                    Point p = GeometryUtils.rotatePoint(dp, point, angle);

                    // If any rotated point leaves the canvas, the previous angle is restored and
                    // the method returns with that shape's points unchanged.
                    if ((p.x < 0) || (p.x > WhiteboardConstants.canvasWidth) || (p.y < 0) || (p.y > WhiteboardConstants.canvasHeight)) {
                        shape.setRotation(originalAngle);
                        return;
                    }

                    points.add(new Point(p.x, p.y));
                }

                shape.setPoints(points);

                // A line's corners follow its two rotated points; other shapes reapply their
                // existing corners after the new point list is set.
                if((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow)) {
                    shape.setCorners(new Point(points.get(0).x, points.get(0).y), new Point(points.get(1).x, points.get(1).y), false);
                }
                else {
                    shape.setCorners(shape.getStartPoint(), shape.getEndPoint(), false);
                }
            }
        }
    }

    /**
     * Adds a copy of the draft with a fresh id; the laser pointer is never committed.
     */
    public void commitDraft() {
        if(currentShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            addShape(currentShape.copy(), true);
        }
    }

    /**
     * True only while a selected shape reference exists and that shape still reports itself
     * selected.
     */
    protected boolean isShapeSelected() {
        return (selectedShape != null) && selectedShape.isSelected();
    }

    /**
     * Returns false, so the touch event is not consumed by this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
