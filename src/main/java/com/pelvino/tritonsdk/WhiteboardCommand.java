/*
 * Models one whiteboard message as a mutable set of public fields and converts it to and from a
 * big-endian byte frame. Each static factory fills a fresh instance for one command kind, setting
 * both the numeric opcode and the matching commandType. serialize then writes a common header
 * followed by a body whose layout depends on commandType. deserialize does the reverse: it maps
 * the first byte to commandType and reads the same header and body back into this object's fields.
 * The read helpers return zero or clamp lengths when the frame runs short, but the write helpers
 * do no bounds checks, so callers must supply a frame large enough for the whole message.
 */
package com.pelvino.tritonsdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the union of the fields used by every command kind handled here. Each kind reads and
 * writes only its own subset, and the remaining fields keep the defaults set by the constructor
 * and initializers.
 */
final class WhiteboardCommand {

    private static final String TAG = "bs";
    /**
     * deserialize sets this from its fromClientItemGuid argument, not from the frame, and
     * serialize never writes it.
     */
    public String senderId = "";	// sender id
    /**
     * Every factory sets this, but serialize sends an item id length of zero and no id bytes.
     * deserialize fills it only when the frame's length field is between 1 and 127 and smaller
     * than the frame length.
     */
    public String itemId = "";		// item id
    /**
     * This is the wire code for the command kind, which deserialize maps to commandType. Each
     * factory sets the two together, for example 33 with WB_LINE, so the byte sent and the layout
     * chosen stay in step.
     */
    public byte opcode = 0;

    /**
     * Message content fields
     */

    // common fields
    public short pageIndex = 0;		// page index of whiteboard
    /**
     * Sent and read as a 4-byte big-endian int in the header of every frame, whatever the kind.
     */
    public int objectId = 0;		// object id
    /**
     * Sent with a 2-byte length prefix for every kind except WB_CLEAR, WB_ADD_PAGE, WB_DELETE_PAGE
     * and WB_MOUSE_POINTER. For those four, both serialize and deserialize skip the component id
     * entirely.
     */
    public String componentId = "";	// component id

    // object fields
    public short pointCount = 0;    // number of additional points
    /**
     * Every coordinate goes out as a short, so values outside -32768 to 32767 wrap when
     * serialized. For example, an x of 40000 is sent as 40000 - 65536 = -25536.
     */
    public Point startPoint = new Point();  // x1, y1 coordinates of object, when applicable
    public Point endPoint = new Point();    // x2, y2 coordinates of object, when applicable
    public Point position = new Point(); // x, y position of object, when applicable
    public byte lineWidth = 0;		// line width
    public byte lineStyle = 0;		// line style
    public byte penStyle = 0;		// pen style
    public int strokeColor = 0;		// stroke color
    public int fillColor = 0;		// fill color
    public byte startArrowStyle = 0;	// arrow style at beginning of line
    public byte endArrowStyle = 0;	// arrow style at end of line

    /**
     * The four slots start as null. Shape, line and rotated-resize bodies read up to four corners
     * into it, and serialize reads the first pointCount entries. Those entries must therefore hold
     * Points before a command with a nonzero pointCount is serialized.
     */
    public Point[] rotatedCorners = new Point[4];

    // scribble fields
    public List<Point> scribblePoints = new ArrayList<Point>();

    // text fields
    public byte alignment = 0;		// text alignment
    public int fontSize = 0;		// font size
    /**
     * Sent as a fixed 28-byte field that writeString truncates or zero-pads. On read, all 28 bytes
     * become the string, padding included.
     */
    public String fontName = "";	// font name
    public short fontStyle = 0;		// font style
    /**
     * createText stores the character count of textContent here, but serialize sends the encoded
     * byte count instead. After deserialize, this holds the wire value, which sets how many bytes
     * are copied into textBytes.
     */
    public short textLength = 0;
    public String textContent = "";	// text content
    /**
     * Only deserialize fills this, and only for WB_TEXT, with the raw text bytes from the frame.
     * textContent is never set from incoming data.
     */
    public byte[] textBytes = null;

    // stamp fields
    public byte stampType = 0;		// type of stamp
    /**
     * Used only by the WB_STAMP body, as two shorts after the stamp type byte.
     */
    public Point stampPosition = new Point(); // position of stamp

    // pointer fields
    public byte pointerType = 0;

    /**
     * Internal fields
     */
    public WhiteboardConstants.WhiteboardCommand commandType = WhiteboardConstants.WhiteboardCommand.WB_LINE;
    public boolean locked = false;
    /**
     * Sent as a short, so the fractional part is dropped: 45.7 goes out as 45, and a read gives
     * back whole numbers only.
     */
    public double rotationAngle = 0;
    /**
     * createRotateComp stores the caller's Point object here without copying. deserialize then
     * writes x and y into whichever Point this field refers to at that moment.
     */
    public Point rotationCenter = new Point();
    public List<Point> pointList = new ArrayList<Point>();
    /**
     * Carried only by WB_FORWARD_BACKWARD bodies, as a 4-byte int.
     */
    public int layerIndex = 0;		// layer index for a component

    /**
     * Resets the same defaults the field initializers already give. Each Point field keeps its own
     * fresh object, the rotatedCorners slots stay null, scribblePoints stays empty, and
     * commandType stays at its WB_LINE default while opcode is 0.
     */
    public WhiteboardCommand()
    {
        itemId = "";
        senderId = "";
        opcode = 0;

        // common fields
        pageIndex = 0;
        objectId = 0;
        componentId = "";

        // object fields
        pointCount = 0;
        startPoint.x = 0;
        startPoint.y = 0;
        endPoint.x = 0;
        endPoint.y = 0;
        position.x = 0;
        position.y = 0;
        lineWidth = 0;
        lineStyle = 0;
        penStyle = 0;
        strokeColor = 0;
        fillColor = 0;
        startArrowStyle = 0;
        endArrowStyle = 0;

        // text fields
        alignment = 0;
        fontSize = 0;
        fontName = "";
        fontStyle = 0;
        textLength = 0;
        textContent = "";
        textBytes = null;

        // stamp fields
        stampType = 0;
        stampPosition.x = 0;
        stampPosition.y = 0;

        // pointer fields
        pointerType = 0;

        // internal fields
        locked = false;
        rotationAngle = 0;
        layerIndex = 0;
    }

    static byte readByte(byte[] _bytes, int offset) {

        // Returns 0 for any offset outside the array instead of throwing. A truncated frame
        // therefore yields zero fields that cannot be told apart from real zeros.
        if (offset < 0 || offset >= _bytes.length) {

            return 0;
        }

        return _bytes[offset];
    }

    static int readInt(byte[] _bytes, int offset) {

        // Four bytes must exist from offset onward. With a 10-byte array, offset 6 reads bytes 6
        // to 9, and offset 7 returns 0 because 7 + 3 is not below 10.
        if (offset < 0 || offset + 3 >= _bytes.length) {

            return 0;
        }

        // Reads big-endian. The first byte is not masked because shifting it left by 24 pushes out
        // its sign-extended bits. For example, FF FF FF FE gives -16777216 + 16711680 + 65280 +
        // 254 = -2.
        return ((((_bytes[offset] << 24)) + ((_bytes[offset + 1] & 0xff) << 16) + ((_bytes[offset + 2] & 0xff) << 8 ) + ((_bytes[offset + 3] & 0xff))));
    }

    private static int availableLength(byte[] _bytes, int offset, int length) {

        // A negative offset or a non-positive length yields 0, so the callers allocate an empty
        // array rather than failing.
        if (offset < 0 || length <= 0) {

            return 0;
        }

        // Clamps the request to the bytes remaining after offset. With a 10-byte array, offset 6
        // and length 8 give min(8, 4) = 4. Offset 12 gives 0, because the negative remainder of -2
        // is raised to 0.
        return Math.max(0, Math.min(length, _bytes.length - offset));
    }

    static byte[] readBytes(byte[] _bytes, int offset, int length) {

        // Copies up to length bytes from offset, so a short frame yields a shorter array rather
        // than an exception. The caller's offset is not moved by this helper.
        length = availableLength(_bytes, offset, length);
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {

            result[i] = _bytes[offset + i];
        }

        return result;
    }

    static short readShort(byte[] _bytes, int offset) {

        // Two bytes must exist from offset onward; otherwise the result is 0.
        if (offset < 0 || offset + 1 >= _bytes.length) {

            return 0;
        }

        // Reads a big-endian signed value: the low byte is masked, and the high byte keeps its
        // sign. For example, 01 2C gives 256 + 44 = 300, and FF FE gives -256 | 254 = -2.
        return (short)(_bytes[offset + 1]&0xff | ((_bytes[offset])<<8));
    }

    static String readString(byte[] _bytes, int offset, int length) {

        // As in readBytes, the requested length is clamped to the bytes available, so a truncated
        // frame gives a shorter string.
        length = availableLength(_bytes, offset, length);
        byte[] buffer = new byte[length];

        for (int i = 0; i < length; i++) {

            buffer[i] = _bytes[offset + i];
        }

        // Decodes with the platform default charset, the same one writeString encodes with. Zero
        // bytes are kept as characters, so fixed-width padded fields come back with trailing NUL
        // characters.
        return new String(buffer);
    }

    static void writeByte(byte[] bytes, byte val, int offset) {
        // None of the write helpers checks bounds. An offset past the end of the frame throws
        // ArrayIndexOutOfBoundsException, so the caller must size the frame for the full message.
        bytes[offset] = val;
    }

    static void writeInt(byte[] bytes, int val, int offset) {
        // Writes big-endian, the mirror of readInt: the highest byte goes first, and each cast
        // keeps only the low 8 bits of the shifted value.
        bytes[offset] = (byte)(val >>> 24);
        bytes[offset + 1] = (byte)(val >>> 16);
        bytes[offset + 2] = (byte)(val >>> 8);
        bytes[offset + 3] = (byte)(val);
    }

    static void writeShort(byte[] bytes, short val, int offset) {
        // Writes big-endian, high byte first, so readShort on the same two bytes returns val
        // unchanged.
        bytes[offset] = (byte)(val >>> 8);
        bytes[offset + 1] = (byte)(val);
    }

    static void writeString(byte[] bytes, String val, int length, int offset) {

        val = val.replace("\u00a0", " ");     // replace non-breaking space with regular space

        // getBytes uses the platform default charset, so the length limit counts bytes, not
        // characters. A multi-byte character can be cut partway at the limit.
        byte[] valBytes = val.getBytes();
        int valLength = valBytes.length;

        // Writes exactly length bytes: the encoded text is cut at length or followed by zeros. For
        // example, "Arial" written into 28 bytes gives 5 text bytes and 23 zero bytes.
        for (int i = 0; i < length; i++) {

            if (i >= valLength) {

                bytes[offset + i] = 0;
            }
            else {

                bytes[offset + i] = valBytes[i];
            }
        }
    }

    @Override
    public String toString() {
        // Returns an empty string for every command, so logging an instance shows none of its
        // fields.
        return "";
    }


    /**
     * Factory methods assisting with the creation of whiteboard messages
     */

    /** Creates a WB_RESIZE_COMP command. */
    public static WhiteboardCommand createResizeComp(String itemId, short pageIndex, int objectId, String componentId, Point startPoint, Point endPoint)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        command.itemId = itemId;
        // 16 is the code deserialize maps back to WB_RESIZE_COMP. Each factory below pairs its own
        // opcode with its commandType in the same way.
        command.opcode = 16;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_RESIZE_COMP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        // The coordinates are copied into the command's own Points, so later changes to the
        // caller's startPoint or endPoint do not reach the command.
        command.startPoint.x = startPoint.x;
        command.startPoint.y = startPoint.y;
        command.endPoint.x = endPoint.x;
        command.endPoint.y = endPoint.y;

        return command;
    }

    /** Creates a WB_MOVE_COMP command. */
    public static  WhiteboardCommand createMoveComp(String itemId, short pageIndex, int objectId, String componentId, Point position)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        command.itemId = itemId;
        command.opcode = 15;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_MOVE_COMP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        // The position is copied rather than shared. The move body sends only these two shorts
        // after the component id.
        command.position.x = position.x;
        command.position.y = position.y;

        return command;
    }

    /** Creates a WB_TEXT command. */
    public static WhiteboardCommand createText(String itemId, short pageIndex, int objectId, String componentId, int startX, int startY, int endX, int endY, int fontSize, int fillColor, String fontName, short fontStyle, byte alignment, int lineWidth, int lineStyle, String textContent)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        // New Points are built from the four loose coordinates and then replace the command's
        // default Points.
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_TEXT;
        command.opcode = 35;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.fontSize = fontSize;
        command.fillColor = fillColor;
        command.fontName = fontName;
        command.fontStyle = fontStyle;
        command.alignment =  alignment;
        command.textContent = textContent;
        // Both values are narrowed to a byte, which keeps only the low 8 bits; for example, 300
        // becomes 44.
        command.lineWidth = (byte)lineWidth;
        command.lineStyle = (byte)lineStyle;
        // This is the character count. serialize ignores this field and writes the encoded byte
        // count of textContent, which differs once the text contains multi-byte characters.
        command.textLength = (short)textContent.length();

        return command;
    }

    /** Creates a WB_DELETE_COMP command. */
    public static  WhiteboardCommand createDeleteComp(String itemId, short pageIndex, int objectId, String componentId)
    {

        WhiteboardCommand command = new WhiteboardCommand();
        command.itemId = itemId;
        // Carries only the header and the component id. serialize has no body case for
        // WB_DELETE_COMP, so the frame ends right after the component id bytes.
        command.opcode = 10;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_DELETE_COMP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        return command;
    }

    /** Creates a WB_ROTATE_COMP command. */
    public static  WhiteboardCommand createRotateComp(String itemId, String componentId, double rotationAngle, Point rotationCenter)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        command.itemId = itemId;
        // pageIndex and objectId are not set here, so the header sends 0 for both.
        command.opcode = 17;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_ROTATE_COMP;
        command.componentId = componentId;

        command.rotationAngle = rotationAngle;
        // rotationCenter must not be null, since serialize reads its x and y when writing the
        // rotate body.
        command.rotationCenter = rotationCenter;

        return command;
    }

    /** Creates a WB_ROTATED_RESIZE command; objectId and pageIndex are not stored. */
    public static  WhiteboardCommand createRotatedResize(String itemId, int objectId, short pageIndex, String componentId, List<Point> newPoints )
    {
        WhiteboardCommand command = new WhiteboardCommand();
        command.itemId = itemId;
        command.opcode = 18;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_ROTATED_RESIZE;
        command.componentId = componentId;

        // pointCount is fixed at 4 because serialize writes exactly pointCount corners from
        // rotatedCorners. newPoints should therefore hold four points so every slot is filled.
        // Each point is copied, so the caller's list can change afterwards.
        command.pointCount = 4;
        for (int i=0; i<newPoints.size(); i++) {

            command.rotatedCorners[i] = new Point(newPoints.get(i));
        }

        return command;
    }

    /** Creates a WB_STAMP command. */
    public static  WhiteboardCommand createStamp(String itemId, int objectId, short pageIndex, String componentId, int positionX, int positionY, byte stampId)
    {
        WhiteboardCommand command = new WhiteboardCommand();

        command.itemId = itemId;
        command.opcode = 30;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_STAMP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;

        // The stamp body on the wire is the stamp type byte followed by these x and y values, each
        // as a short.
        command.stampPosition.x = positionX;
        command.stampPosition.y = positionY;
        command.stampType = stampId;

        command.componentId = componentId;

        return command;
    }

    /** Creates a WB_MOUSE_POINTER command. */
    public static  WhiteboardCommand createMousePointer(String itemId, int objectId, short pageIndex, Point position, byte mouseId)
    {
        WhiteboardCommand command = new WhiteboardCommand();

        command.itemId = itemId;
        // componentId stays empty, and serialize skips the component id for WB_MOUSE_POINTER, so
        // the 5-byte body follows the 9-byte header directly.
        command.opcode = 2;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_MOUSE_POINTER;
        command.pageIndex = pageIndex;
        command.objectId = objectId;

        command.position.x = position.x;
        command.position.y = position.y;
        command.pointerType = mouseId;

        return command;
    }

    /** Creates a WB_SHAPE_PROP command. */
    public static  WhiteboardCommand createShapeProp(String itemId, int objectId, String componentId, short pageIndex, byte penStyle, int strokeColor, int fillColor)
    {

        WhiteboardCommand command = new WhiteboardCommand();

        command.itemId = itemId;
        // Only pen style and the two colors go into the body. Geometry fields stay at zero and are
        // not sent for this kind.
        command.opcode = 20;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_SHAPE_PROP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.fillColor = fillColor;

        return command;
    }

    /** Creates a WB_TEXT_PROP command. */
    public static  WhiteboardCommand createTextProp(String itemId, int objectId, String componentId, short pageIndex, int fontSize, int fillColor, byte alignment, short fontStyle, String fontName)
    {
        WhiteboardCommand command = new WhiteboardCommand();

        command.itemId = itemId;
        // The body sends font size, the 28-byte font name, font style, alignment and fill color,
        // in that order.
        command.opcode = 21;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_TEXT_PROP;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;
        command.fontSize = fontSize;
        command.fontName = fontName;
        command.fontStyle = fontStyle;
        command.alignment = alignment;
        command.fillColor = fillColor;

        return command;
    }

    /** Creates a WB_LINE command. */
    public static  WhiteboardCommand createLine(String itemId, short pageIndex, int objectId, String componentId, short pointCount, int startX, int startY, int endX, int endY, byte penStyle, int strokeColor, byte startArrow, byte endArrow)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_LINE;
        command.opcode = 33;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        // pointCount sets how many rotatedCorners entries serialize appends after the fixed line
        // body. This factory does not fill rotatedCorners, so a nonzero count needs corners set on
        // the command before serializing.
        command.pointCount = pointCount;
        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.startArrowStyle = startArrow;
        command.endArrowStyle = endArrow;

        return command;
    }

    /** Creates a WB_ELLIPSE command. */
    public static  WhiteboardCommand createEllipse(String itemId, short pageIndex, int objectId, String componentId, short pointCount, int startX, int startY, int endX, int endY, byte penStyle, int strokeColor, int fillColor)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_ELLIPSE;
        // serialize and deserialize share one layout for ellipse, rectangle and triangle, so only
        // opcode and commandType tell the three apart on the wire.
        command.opcode = 34;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        command.pointCount = pointCount;
        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.fillColor = fillColor;

        return command;
    }

    /** Creates a WB_RECTANGLE command. */
    public static  WhiteboardCommand createRectangle(String itemId, short pageIndex, int objectId, String componentId, short pointCount, int startX, int startY, int endX, int endY, byte penStyle, int strokeColor, int fillColor)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_RECTANGLE;
        // 32 maps back to WB_RECTANGLE in deserialize. pointCount plays the same role as in
        // createLine.
        command.opcode = 32;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        command.pointCount = pointCount;
        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.fillColor = fillColor;

        return command;
    }

    /** Creates a WB_TRIANGLE command. */
    public static  WhiteboardCommand createTriangle(String itemId, short pageIndex, int objectId, String componentId, short pointCount, int startX, int startY, int endX, int endY, byte penStyle, int strokeColor, int fillColor)
    {
        WhiteboardCommand command = new WhiteboardCommand();
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_TRIANGLE;
        // 36 maps back to WB_TRIANGLE. The body layout is identical to the ellipse and rectangle
        // bodies.
        command.opcode = 36;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        command.pointCount = pointCount;
        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.fillColor = fillColor;

        return command;
    }

    /** Creates a WB_SCRIBBLE command. */
    public static  WhiteboardCommand createScribble(String itemId, short pageIndex, int objectId, String componentId, short pointCount, int startX, int startY, int endX, int endY, byte penStyle, int strokeColor, byte lineWidth, byte lineStyle, List<Point> scribblePoints)
    {

        WhiteboardCommand command = new WhiteboardCommand();
        Point startPoint = new Point();
        Point endPoint = new Point();
        command.itemId = itemId;
        startPoint.x = startX;
        startPoint.y = startY;
        endPoint.x = endX;
        endPoint.y = endY;
        command.commandType = WhiteboardConstants.WhiteboardCommand.WB_SCRIBBLE;
        command.opcode = 31;
        command.pageIndex = pageIndex;
        command.objectId = objectId;
        command.componentId = componentId;

        // pointCount is written exactly as given and need not match scribblePoints. serialize
        // sends every point in the list, while deserialize reads at most pointCount points.
        command.pointCount = pointCount;
        command.startPoint = startPoint;
        command.endPoint = endPoint;
        command.penStyle = penStyle;
        command.strokeColor = strokeColor;
        command.lineWidth = lineWidth;
        command.lineStyle = lineStyle;
        for (Point point : scribblePoints) {

            // Each point is copied into a new Point, so the caller's list and its Points can
            // change without affecting the command.
            Point newPoint = new Point(point.x, point.y);
            command.scribblePoints.add(newPoint);
        }

        return command;

    }

    /** Writes this command into frame and returns the number of bytes written. */
    public int serialize(byte[] frame)
    {
        int offset = 0;
        // Every frame starts with a 9-byte header: opcode (1 byte), item id length (2), page index
        // (2) and object id (4).
        writeByte(frame, opcode, offset);
        offset += 1;

        // write zero for the length of the item id
        writeShort(frame, (short)0, offset);
        offset += 2;

        // write page index
        writeShort(frame, pageIndex, offset);
        offset += 2;

        // write object id
        writeInt(frame, objectId, offset);
        offset += 4;

        // For example, a componentId of "c7" adds a 2-byte length and 2 bytes of text, so the body
        // starts at offset 13.
        if (
                commandType != WhiteboardConstants.WhiteboardCommand.WB_CLEAR
                        && commandType != WhiteboardConstants.WhiteboardCommand.WB_ADD_PAGE
                        && commandType != WhiteboardConstants.WhiteboardCommand.WB_DELETE_PAGE
                        && commandType != WhiteboardConstants.WhiteboardCommand.WB_MOUSE_POINTER
                ) {

            // get component id length
            int componentLength = this.componentId.length();

            // write component id length
            writeShort(frame, (short)componentLength, offset);
            offset += 2;

            // write component id
            writeString(frame, componentId, componentId.length(), offset);
            // offset advances by the character count, which matches the bytes written because
            // writeString writes exactly that many bytes.
            offset += componentId.length();
        }

        switch (commandType)
        {
            // The fixed line body is 17 bytes: point count (2), two points (8), start and end
            // arrow styles (2), pen style (1) and stroke color (4). Each extra corner then adds 4
            // bytes.
            case WB_LINE:

                writeShort(frame, pointCount, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.y, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.y, offset);
                offset += 2;

                writeByte(frame, startArrowStyle, offset);
                offset++;
                writeByte(frame, endArrowStyle, offset);
                offset++;

                writeByte(frame, penStyle, offset);
                offset += 1;
                writeInt(frame, strokeColor, offset);
                offset += 4;

                for (int i=0; i<pointCount; i++) {

                    writeShort(frame, (short)rotatedCorners[i].x, offset);
                    offset += 2;
                    writeShort(frame, (short)rotatedCorners[i].y, offset);
                    offset += 2;
                }
                break;
            // The fixed shape body is 19 bytes: point count, two points, pen style, stroke color
            // and fill color. Extra corners follow, as for lines.
            case WB_ELLIPSE:
            case WB_TRIANGLE:
            case WB_RECTANGLE:

                writeShort(frame, pointCount, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.y, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.y, offset);
                offset += 2;

                writeByte(frame, penStyle, offset);
                offset += 1;
                writeInt(frame, strokeColor, offset);
                offset += 4;
                writeInt(frame, fillColor, offset);
                offset += 4;

                for (int i=0; i<pointCount; i++) {

                    writeShort(frame, (short)rotatedCorners[i].x, offset);
                    offset += 2;
                    writeShort(frame, (short)rotatedCorners[i].y, offset);
                    offset += 2;
                }
                break;
            // The fixed scribble body is 17 bytes, with line width and line style first. Then 4
            // bytes are written for every entry in scribblePoints, whatever pointCount says.
            case WB_SCRIBBLE:

                writeByte(frame, lineWidth, offset);
                offset++;
                writeByte(frame, lineStyle, offset);
                offset++;
                writeShort(frame, pointCount, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.y, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.y, offset);
                offset += 2;
                writeByte(frame, penStyle, offset);
                offset++;
                writeInt(frame, strokeColor, offset);
                offset += 4;

                for (Point point : scribblePoints) {

                    writeShort(frame, (short)point.x, offset);
                    offset += 2;
                    writeShort(frame, (short)point.y, offset);
                    offset += 2;
                }

                break;
            // The fixed text body is 55 bytes: 2 + 1 + 1 + 8 + 4 + 4 + 4 + 28 + 2 + 1. The encoded
            // text follows it.
            case WB_TEXT:

                // The length field is the encoded byte count of textContent, not the textLength
                // field.
                writeShort(frame, (short)textContent.getBytes().length, offset);
                offset += 2;
                writeByte(frame, lineWidth, offset);
                offset++;
                writeByte(frame, lineStyle, offset);
                offset++;
                writeShort(frame, (short)startPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.y, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.y, offset);
                offset += 2;

                // createText never sets strokeColor, so a text command built there sends 0 in this
                // field.
                writeInt(frame, strokeColor, offset);
                offset += 4;
                writeInt(frame, fillColor, offset);
                offset += 4;
                writeInt(frame, fontSize, offset);
                offset += 4;

                writeString(frame, fontName, 28, offset);
                offset += 28;

                writeShort(frame, fontStyle, offset);
                offset += 2;
                writeByte(frame, alignment, offset);
                offset++;

                // Writes the text followed by one zero byte, but offset advances by the text bytes
                // only. That zero sits just past the returned size, and the frame needs room for
                // it.
                writeString(frame, textContent, textContent.getBytes().length + 1, offset);
                offset += textContent.getBytes().length;
                break;
            case WB_SHAPE_PROP:

                // The shape property body is 9 bytes: pen style, then stroke and fill color.
                writeByte(frame, penStyle, offset);
                offset += 1;
                writeInt(frame, strokeColor, offset);
                offset += 4;
                writeInt(frame, fillColor, offset);
                offset += 4;
                break;
            case WB_TEXT_PROP:

                // The text property body is 39 bytes: 4 + 28 + 2 + 1 + 4, ending with the fill
                // color.
                writeInt(frame, fontSize, offset);
                offset += 4;
                writeString(frame, fontName, 28, offset);
                offset += 28;
                writeShort(frame, fontStyle, offset);
                offset += 2;
                writeByte(frame, alignment, offset);
                offset++;
                writeInt(frame, fillColor, offset);
                offset += 4;
                break;
            case WB_MOVE_COMP:

                // The move body is 4 bytes: the new position as two shorts.
                writeShort(frame, (short)position.x, offset);
                offset += 2;
                writeShort(frame, (short)position.y, offset);
                offset += 2;
                break;
            case WB_RESIZE_COMP:

                // The resize body is 8 bytes: both corner points as shorts.
                writeShort(frame, (short)startPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)startPoint.y, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.x, offset);
                offset += 2;
                writeShort(frame, (short)endPoint.y, offset);
                offset += 2;
                break;
            case WB_ROTATE_COMP:

                // The angle is sent as a whole number because of the short cast, followed by the
                // center point.
                writeShort(frame, (short)rotationAngle, offset);
                offset += 2;
                writeShort(frame, (short)rotationCenter.x, offset);
                offset += 2;
                writeShort(frame, (short)rotationCenter.y, offset);
                offset += 2;
                break;
            case WB_FORWARD_BACKWARD:

                // The forward/backward body is the layer index as a 4-byte int.
                writeInt(frame, layerIndex, offset);
                offset += 4;
                break;
            case WB_MOUSE_POINTER:

                // The pointer body is 5 bytes: position as two shorts, then the pointer type byte.
                writeShort(frame, (short)position.x, offset);
                offset += 2;
                writeShort(frame, (short)position.y, offset);
                offset += 2;

                writeByte(frame, pointerType, offset);
                offset += 1;
                break;
            case WB_ROTATED_RESIZE:

                // Writes pointCount corners of 4 bytes each, so a factory-built rotated resize
                // with pointCount 4 adds 16 bytes.
                for (int i=0; i<pointCount; i++) {
                    writeShort(frame, (short)rotatedCorners[i].x, offset);
                    offset += 2;
                    writeShort(frame, (short)rotatedCorners[i].y, offset);
                    offset += 2;
                }
                break;
            case WB_STAMP:

                // The stamp body is 5 bytes: stamp type, then its x and y as shorts.
                writeByte(frame, stampType, offset);
                offset += 1;
                writeShort(frame, (short)stampPosition.x, offset);
                offset += 2;
                writeShort(frame, (short)stampPosition.y, offset);
                offset += 2;
                break;
            // Kinds with no body case, such as WB_DELETE_COMP, WB_CLEAR and WB_ADD_PAGE, end after
            // the header or the component id.
            default:
                break;
        }

        // The returned value is the number of bytes used. For example, a move command with
        // componentId "c7" returns 9 + 4 + 4 = 17.
        return offset;
    }

    /** Reads a command from frame into this object; returns false for stamp commands. */
    public boolean deserialize(byte[] frame, int length, String fromClientItemGuid, String connectionGuid)
    {
        // An empty frame reads opcode 0, which maps to WB_CLEAR, and every header field then reads
        // as zero; the result is still true.
        int offset = 0;
        opcode = readByte(frame, offset);
        offset += 1;

        // an unknown opcode keeps the current command type
        if (opcode == 33) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_LINE;
        }
        else if (opcode == 34) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_ELLIPSE;
        }
        else if (opcode == 32) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_RECTANGLE;
        }
        else if (opcode == 36) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_TRIANGLE;
        }
        else if (opcode == 31) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_SCRIBBLE;
        }
        else if (opcode == 35) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_TEXT;
        }
        else if (opcode == 30) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_STAMP;
        }
        else if (opcode == 2) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_MOUSE_POINTER;
        }
        else if (opcode == 15) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_MOVE_COMP;
        }
        else if (opcode == 16) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_RESIZE_COMP;
        }
        else if (opcode == 18) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_ROTATED_RESIZE;
        }
        else if (opcode == 17) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_ROTATE_COMP;
        }
        else if (opcode == 10) {
            commandType = WhiteboardConstants.WhiteboardCommand.WB_DELETE_COMP;
        }
        else if (opcode == 1) {

            commandType = WhiteboardConstants.WhiteboardCommand.WB_ADD_PAGE;
        }
        else if (opcode == 11) {

            commandType = WhiteboardConstants.WhiteboardCommand.WB_FORWARD_BACKWARD;

        }
        else if (opcode == 0) {

            commandType = WhiteboardConstants.WhiteboardCommand.WB_CLEAR;
        }
        else if (opcode == 20) {

            commandType = WhiteboardConstants.WhiteboardCommand.WB_SHAPE_PROP;
        }
        else if (opcode == 21) {

            commandType = WhiteboardConstants.WhiteboardCommand.WB_TEXT_PROP;
        }

        // Once commandType is WB_STAMP, the method returns false having updated only opcode and
        // commandType. senderId and every other field keep their earlier values.
        if (commandType == WhiteboardConstants.WhiteboardCommand.WB_STAMP) {

            return false;
        }

        senderId = fromClientItemGuid;
        // The length is read from the frame even though serialize writes 0 here. A zero length
        // consumes no id bytes and leaves itemId unchanged.
        short itemIdLength = readShort(frame, offset);
        offset += 2;

        // read item id
        if (itemIdLength > 0 && itemIdLength < frame.length && itemIdLength < 128) {

            // Any length outside the accepted range is skipped without moving offset past the id.
            // Later fields are then read starting from where the id bytes would be.
            itemId = readString(frame, offset, itemIdLength);
            offset += itemIdLength;
        }

        pageIndex = readShort(frame, offset);
        offset += 2;

        objectId = readInt(frame, offset);
        offset += 4;

        if (
            commandType != WhiteboardConstants.WhiteboardCommand.WB_CLEAR
            && commandType != WhiteboardConstants.WhiteboardCommand.WB_ADD_PAGE
            && commandType != WhiteboardConstants.WhiteboardCommand.WB_DELETE_PAGE
            && commandType != WhiteboardConstants.WhiteboardCommand.WB_MOUSE_POINTER
            ) {

            // read component id length
            short componentIdLength = readShort(frame, offset);
            offset += 2;

            // read component id
            if (componentIdLength >= 0 && componentIdLength <= frame.length - offset) {

                // A negative length, or one longer than the remaining bytes, leaves componentId
                // unchanged. Parsing then continues right after the 2-byte length field.
                componentId = readString(frame, offset, componentIdLength);
                offset += componentIdLength;
            }
        }

        switch (commandType)
        {
            case WB_LINE:

                // pointCount keeps the wire value even when more than four corners are announced.
                // For example, a count of 6 reads 4 corners and leaves offset just after them.
                pointCount = readShort(frame, offset);
                offset += 2;

                startPoint.x = readShort(frame, offset);
                offset += 2;
                startPoint.y = readShort(frame, offset);
                offset += 2;
                endPoint.x = readShort(frame, offset);
                offset += 2;
                endPoint.y = readShort(frame, offset);
                offset += 2;

                startArrowStyle = readByte(frame, offset);
                offset++;
                endArrowStyle = readByte(frame, offset);
                offset++;

                penStyle = readByte(frame, offset);
                offset++;
                strokeColor = readInt(frame, offset);
                offset += 4;

                // Stops at the four rotatedCorners slots. Slots beyond the count read keep
                // whatever Points or nulls they held before.
                for (int i=0; i<pointCount && i<rotatedCorners.length; i++) {

                    Point point = new Point();
                    point.x = readShort(frame, offset);
                    offset += 2;
                    point.y = readShort(frame, offset);
                    offset += 2;

                    rotatedCorners[i] = point;
                }
                break;
            case WB_ELLIPSE:
            case WB_TRIANGLE:
            case WB_RECTANGLE:

                // The shape fields are read in the order serialize writes them, ending with fill
                // color before the extra corners.
                pointCount = readShort(frame, offset);
                offset += 2;

                startPoint.x = readShort(frame, offset);
                offset += 2;
                startPoint.y = readShort(frame, offset);
                offset += 2;
                endPoint.x = readShort(frame, offset);
                offset += 2;
                endPoint.y = readShort(frame, offset);
                offset += 2;

                penStyle = readByte(frame, offset);
                offset += 1;
                strokeColor = readInt(frame, offset);
                offset += 4;
                fillColor = readInt(frame, offset);
                offset += 4;

                for (int i=0; i<pointCount && i<rotatedCorners.length; i++) {

                    Point point = new Point();
                    point.x = readShort(frame, offset);
                    offset += 2;
                    point.y = readShort(frame, offset);
                    offset += 2;

                    rotatedCorners[i] = point;
                }
                break;
            case WB_SCRIBBLE:

                lineWidth = readByte(frame, offset);
                offset++;
                lineStyle = readByte(frame, offset);
                offset++;

                // The scribble point count comes after line width and line style, matching
                // serialize's order for this kind.
                pointCount = readShort(frame, offset);
                offset += 2;

                startPoint.x = readShort(frame, offset);
                offset += 2;
                startPoint.y = readShort(frame, offset);
                offset += 2;
                endPoint.x = readShort(frame, offset);
                offset += 2;
                endPoint.y = readShort(frame, offset);
                offset += 2;

                penStyle = readByte(frame, offset);
                offset += 1;
                strokeColor = readInt(frame, offset);
                offset += 4;

                // Stops once fewer than four bytes remain, so a frame shorter than pointCount
                // promises yields fewer points. Points are appended to the existing list, so
                // reusing this object adds to any earlier points.
                for (int i=0; i<pointCount && offset + 3 < frame.length; i++) {

                    Point point = new Point();
                    point.x = readShort(frame, offset);
                    offset += 2;
                    point.y = readShort(frame, offset);
                    offset += 2;

                    scribblePoints.add(point);
                }

                break;
            case WB_TEXT:

                // This is the wire value, the encoded byte count that serialize wrote. It sets how
                // many bytes are copied into textBytes below.
                textLength = readShort(frame, offset);
                offset += 2;

                lineWidth = readByte(frame, offset);
                offset++;
                lineStyle = readByte(frame, offset);
                offset++;

                startPoint.x = readShort(frame, offset);
                offset += 2;
                startPoint.y = readShort(frame, offset);
                offset += 2;
                endPoint.x = readShort(frame, offset);
                offset += 2;
                endPoint.y = readShort(frame, offset);
                offset += 2;

                strokeColor = readInt(frame, offset);
                offset += 4;
                fillColor = readInt(frame, offset);
                offset += 4;
                fontSize = readInt(frame, offset);
                offset += 4;

                // All 28 bytes become fontName, so any zero padding stays at the end of the
                // string.
                fontName = readString(frame, offset, 28);
                offset += 28;

                fontStyle = readShort(frame, offset);
                offset += 2;
                alignment = readByte(frame, offset);
                offset += 1;

                // Copies textLength bytes, or fewer if the frame ends first. A negative length
                // gives an empty array. offset is not advanced because nothing follows the text.
                textBytes = readBytes(frame, offset, textLength);

                break;
            case WB_SHAPE_PROP:

                penStyle = readByte(frame, offset);
                offset += 1;
                strokeColor = readInt(frame, offset);
                offset += 4;
                fillColor = readInt(frame, offset);
                // This is the last field of the body, so offset is not advanced after it.
                break;
            case WB_TEXT_PROP:

                fontSize = readInt(frame, offset);
                offset += 4;
                fontName = readString(frame, offset, 28);
                offset += 28;
                fontStyle = readShort(frame, offset);
                offset += 2;
                alignment = readByte(frame, offset);
                offset += 1;
                // As in the shape property body, the final field is read without moving offset.
                fillColor = readInt(frame, offset);
                break;
            case WB_MOVE_COMP:

                position.x = readShort(frame, offset);
                offset += 2;
                position.y = readShort(frame, offset);
                offset += 2;
                break;
            case WB_RESIZE_COMP:

                startPoint.x = readShort(frame, offset);
                offset += 2;
                startPoint.y = readShort(frame, offset);
                offset += 2;
                endPoint.x = readShort(frame, offset);
                offset += 2;
                endPoint.y = readShort(frame, offset);
                offset += 2;
                break;
            case WB_ROTATE_COMP:

                // Only a whole-number angle comes back, since the wire carries a short.
                rotationAngle = readShort(frame, offset);
                offset += 2;
                rotationCenter.x = readShort(frame, offset);
                offset += 2;
                rotationCenter.y = readShort(frame, offset);
                offset += 2;
                break;
            case WB_FORWARD_BACKWARD:

                layerIndex = readInt(frame, offset);
                offset += 4;

                break;
            case WB_STAMP:

                stampType = readByte(frame, offset);
                offset += 1;
                stampPosition.x = readShort(frame, offset);
                offset += 2;
                stampPosition.y = readShort(frame, offset);
                offset += 2;
                break;
            case WB_MOUSE_POINTER:

                position.x = readShort(frame, offset);
                offset += 2;
                position.y = readShort(frame, offset);
                offset += 2;

                pointerType = readByte(frame, offset);
                offset += 1;
                break;
            case WB_ROTATED_RESIZE:

                // Reads up to four corners and stops when offset reaches the end of the frame.
                // pointCount ends equal to the number of corners stored; for example, 8 bytes
                // after the component id give 2 corners and a pointCount of 2.
                for (int i=0; i<4; i++) {

                    pointCount = (short)i;
                    // Only the start of the corner is checked. With 2 bytes left, a corner is
                    // still stored, and its y reads as 0.
                    if (frame.length <= offset) {
                        break;
                    }
                    Point point = new Point();
                    point.x = readShort(frame, offset);
                    offset += 2;
                    point.y = readShort(frame, offset);
                    offset += 2;

                    rotatedCorners[i] = point;
                    pointCount = (short)(i + 1);
                }


            // WB_ROTATED_RESIZE has no break and runs into this default case, which only leaves
            // the switch.
            default:
                break;
        }

        // Returns true for every frame that is not a stamp, including unknown opcodes and
        // truncated frames, so true does not mean the frame was complete.
        return true;
    }

}
