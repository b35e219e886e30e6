/*
 * Defines the fixed canvas size and three enums: the whiteboard command kinds, the tool or shape
 * kinds, and the touch modes.
 */
package com.pelvino.tritonsdk;

final class WhiteboardConstants
{
	/**
	 * These are the canvas size in canvas units. The controller caps the holder size to them, adds
	 * its view at this size, and uses them as the drawing and scroll limits.
	 */
	public static int canvasWidth = 2000;
	public static int canvasHeight = 1500;
	public enum WhiteboardCommand
	{
		WB_CLEAR,
		WB_ADD_PAGE,
		WB_MOUSE_POINTER,
		WB_DELETE_PAGE,
		WB_DELETE_COMP,
		WB_FORWARD_BACKWARD,
		WB_MOVE_COMP,
		WB_RESIZE_COMP,
		WB_ROTATE_COMP,
		WB_ROTATED_RESIZE,
		WB_ERASE,
		WB_SHAPE_PROP,
		WB_TEXT_PROP,
		WB_STAMP,
		WB_SCRIBBLE,
		WB_RECTANGLE,
		WB_LINE,
		WB_ELLIPSE,
		WB_TEXT,

		WB_TRIANGLE
	};
	public enum ShapeType
	{
		ShapeUndefined,
		ShapeSelector,
		ShapeLaserPointer,
		ShapeScribble,
		ShapeHighlighter,
		ShapeRectangle,
		ShapeOval,
		ShapeLine,
		ShapeSingleArrow,
		ShapeDoubleArrow,
		ShapeStampArrow,
		ShapeStampCheck,
		ShapeStampCross,
		ShapeImage,
		ShapeTextArea,
		ShapeZoomPan,
		ShapeTriangle,
		NoneEndOfItem
	};
	public enum TouchMode
	{
		none, move, resize, rotate
	};
}
