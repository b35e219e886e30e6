/*
 * Holds one whiteboard annotation (scribble, highlighter, line, arrows, rectangle, oval, triangle,
 * stamps, text area or callout) and draws, moves, resizes, rotates and hit-tests it. The corner
 * pair startPoint/endPoint and the optional points list describe the geometry together: for some
 * types the corners are recomputed as the bounding box of the points, for others the points are
 * rebuilt from the corners. draw checks visibility and validateBounds, which may reorder the
 * corners, then hands off to a private helper for the shape type. Shapes that arrive in pieces are
 * buffered by index with storePointChunk or storeByteChunk. Once the expected number has arrived,
 * restorePointChunks or restoreTextFromBytes assembles them and calls setCorners to recompute the
 * layout.
 */
package com.pelvino.tritonsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;

import com.pelvino.tritonsdk.WhiteboardConstants.ShapeType;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Instances are mutable and not copied on read: getStartPoint, getEndPoint and getPoints return
 * the live objects, so a caller that edits them changes the shape directly.
 */
final class AnnotationShape {
	private static final String LOG_TAG = "bv";

	/**
	 * Starts true and is cleared by the first assetExists call, so the asset directory listing
	 * there runs once per process rather than once per lookup.
	 */
	private static boolean assetsListed = true;
	
	/**
	 * Shared by all shapes; -1 means not yet computed. Only the single-argument constructor fills
	 * it, with 10 dp converted to pixels, and the scribble hit test uses it as the maximum touch
	 * distance.
	 */
	protected static int hitTolerance = -1;
	
	/**
	 * Line height and text size are both fontSize * (1 + lineSpacing); for example, fontSize 12
	 * gives 12 + 9 = 21 pixels.
	 */
	private static float lineSpacing = 0.75f;

	private ShapeType shapeType;

	private Context context;

	private int color;
	private int fillColor;
	private int textColor;

	private boolean filled;
	private int strokeWidth;

	private String name;
	private String caption;
	private String comment;
	private String subject;
	private String tooltip;

	/**
	 * For box-like types validateBounds swaps coordinates so this is the top-left corner; for
	 * lines and arrows it is simply the first endpoint.
	 */
	private Point startPoint;
	private Point endPoint;

	/**
	 * Set by rotate or setRotation; rotate bakes the angle into the points and then sets it back
	 * to 0, and translate rebuilds a line's points only while this is non-zero.
	 */
	private double rotation;

	private String firstTag;
	private String secondTag;
	private short zOrder;

	private boolean locked;
	private boolean local;
	private boolean hidden;
	private boolean selected;
	private boolean visible;
	
	private String fontName;
	private int fontStyle;
	private float fontSize;
	
	/**
	 * Widest line width in pixels, measured by the last drawText call (-1 before any draw);
	 * drawSelectionFrame and the text fill rectangle use it on API levels above 17.
	 */
	private float textWidth = -1f;
	private float lastLineWidth = -1f;
	private String text;
	private String dataText;

	/**
	 * TreeMaps keyed by chunk index, so assembly walks chunks in ascending index order whatever
	 * order they arrived in; storing the same index twice replaces the earlier chunk.
	 */
	private TreeMap<Integer, List<Point>> pointChunks;
	private TreeMap<Integer, byte[]> byteChunks;
	/**
	 * Meaning depends on the type: stroke samples for scribbles, four corners for rectangles and
	 * ovals, three vertices (top, bottom-right, bottom-left) for triangles, and two endpoints for
	 * lines after rotate or translate.
	 */
	private List<Point> points;
	
	/**
	 * Reused by every drawText call, which resets fake bold and skew before applying the current
	 * style so an earlier style does not carry over.
	 */
	private Paint textPaint = new Paint();
	
	/**
	 * Per-instance cache keyed by "font file:Android style", filled by loadTypeface so the font
	 * asset is not reloaded on every draw.
	 */
	private HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	@SuppressLint("UseSparseArrays")
	public AnnotationShape(Context context) {
		this.context = context;

		if (hitTolerance==-1){
			hitTolerance = DeviceUtil.dpToPx(10);
		}
		
		shapeType = ShapeType.ShapeScribble;
		color = Color.BLACK;
		fillColor = Color.TRANSPARENT;
		textColor = Color.BLACK;
		filled = false;
		strokeWidth = 2;

		name = "";
		caption = "";
		comment = "";
		text = "";
		subject = "";

		startPoint = new Point(0, 0);
		endPoint = new Point(0, 0);

		firstTag = "";
		secondTag = "";
		fontName ="arial";
		fontStyle = Typeface.BOLD;
		fontSize = 12;

		locked = false;
		hidden = false;
		selected = false;
		visible = true;

		rotation = 0;
		tooltip = "";
		zOrder = 0;

		points = new ArrayList<Point>();
		pointChunks = new TreeMap<Integer, List<Point>>();
		byteChunks = new TreeMap<Integer, byte[]>();
	}

	@SuppressLint("UseSparseArrays")
	public AnnotationShape(Context context, ShapeType shapeType, int color) {
		this.context = context;

		this.shapeType = shapeType;
		this.color = color;
		
		fillColor = Color.TRANSPARENT;
		textColor = Color.BLACK;
		filled = false;
		strokeWidth = 2;

		name = "";
		caption = "";
		comment = "";
		text = "";

		startPoint = new Point(0, 0);
		endPoint = new Point(0, 0);

		firstTag = "";
		secondTag = "";
		fontName = "arial";
		fontStyle = Typeface.BOLD;
		fontSize = 12;

		locked = false;
		hidden = false;
		selected = false;
		visible = true;

		rotation = 0;
		tooltip = "";
		zOrder = 0;

		points = new ArrayList<Point>();
		pointChunks = new TreeMap<Integer, List<Point>>();
		byteChunks = new TreeMap<Integer, byte[]>();
	}

	/**
	 * Resolves a font name and style code to a Typeface. It looks the name up as
	 * assets/fonts/<name>.ttf, applies the style, and caches the result. If the asset cannot be
	 * opened, it uses the system default with that style; any exception gives Typeface.DEFAULT.
	 */
	private Typeface loadTypeface(int depth, String fontName, byte fontStyle) {
		
		Typeface typeface = null;
		
		try {
			String fontFile = fontName;
			int androidFontStyle = Typeface.NORMAL;
			
			// An empty name skips the fonts/ prefix and the extension, so the asset lookup that
			// follows uses the raw value.
			if (!TextUtils.isEmpty(fontName)) {
				fontFile = "fonts/" + fontName + ".ttf";
			}

			// Style codes 2, 3 and 4 map to bold, italic and bold-italic; every other value,
			// including Typeface.BOLD (1), which the constructors use as the default, maps to
			// normal.
			if (fontStyle == 2) {
				androidFontStyle = Typeface.BOLD;
			} else if (fontStyle == 3) {
				androidFontStyle = Typeface.ITALIC;
			} else {
				if (fontStyle==4){
					androidFontStyle = Typeface.BOLD_ITALIC;
				}
			}
			
			// For example, name "arial" with code 2 gives the key "fonts/arial.ttf:1".
			String key = fontFile + ":" + androidFontStyle;

			Typeface cachedFont = typefaceCache.get(key);

			if (cachedFont != null) {
				return cachedFont;
			}
			
			if (assetExists(depth, context, fontFile))
			{
				// createFromAsset loads the face, and Typeface.create then derives the requested
				// style from it.
				typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
				typeface = Typeface.create(typeface, androidFontStyle);
			}
			else
			{
				typeface = Typeface.create(Typeface.DEFAULT, androidFontStyle);
			}	

			if (typeface != null) {
				typefaceCache.put(key, typeface);
				return typeface;
			}
		
		}
		catch (Exception e){
			
		}

		// Reached only when an exception was thrown or no typeface was produced.
		return Typeface.DEFAULT;

		
	}
	
	/**
	 * Draws a steel-blue dashed outline (5 pixels on, 3 off) around the shape with 5 pixels of
	 * padding. Stamps get a fixed 24-pixel box. Text areas use the last measured textWidth on
	 * newer API levels. Lines and arrows get a quadrilateral built from the triangles that
	 * GeometryUtils aligns at each end.
	 */
	private void drawSelectionFrame(Canvas canvas, Paint p) {
		Paint dashedPaint = new Paint();
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setARGB(255, 70, 130, 180);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] { 5, 3 }, 0));
		Rect frameRect = null;

		switch (shapeType) {
			case ShapeRectangle:
			case ShapeOval:
			case ShapeScribble:
			case ShapeHighlighter:
				frameRect = new Rect(startPoint.x - 5, startPoint.y - 5, endPoint.x + 5, endPoint.y + 5);
				canvas.drawRect(frameRect, dashedPaint);
				break;
			case ShapeStampArrow:
			case ShapeStampCheck:
			case ShapeStampCross:
				// For example, a stamp at (100,100) gets a frame from (95,95) to (129,129).
				frameRect = new Rect(startPoint.x - 5, startPoint.y - 5, startPoint.x + 24 + 5, startPoint.y + 24 + 5);
				canvas.drawRect(frameRect, dashedPaint);
				break;
			case ShapeTextArea:
				if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1) {
					frameRect = new Rect(startPoint.x - 5, startPoint.y - 5, (int) (startPoint.x + textWidth + 10), endPoint.y + 5);
				}
				else {
					frameRect = new Rect(startPoint.x - 5, startPoint.y - 5, endPoint.x + 5, endPoint.y + 5);
				}
					
				canvas.drawRect(frameRect, dashedPaint);
				break;
			case ShapeDoubleArrow:
			case ShapeLine:
			case ShapeSingleArrow:
				Point[] tri1 = new Point[3];
				Point[] tri2 = new Point[3];

				// tri1 is aligned from start toward end and tri2 from end toward start; corners 1
				// and 2 of each are joined in the order C, A, B, D, C to form the band around the
				// line.
				GeometryUtils.alignTriangle(tri1, GeometryUtils.leftArrow(), new Point(startPoint.x, startPoint.y), new Point(endPoint.x, endPoint.y));
				GeometryUtils.alignTriangle(tri2, GeometryUtils.leftArrow(), new Point(endPoint.x, endPoint.y), new Point(startPoint.x, startPoint.y));

				Point pA = new Point(tri1[1].x, tri1[1].y);
				Point pB = new Point(tri1[2].x, tri1[2].y);
				Point pC = new Point(tri2[2].x, tri2[2].y);
				Point pD = new Point(tri2[1].x, tri2[1].y);

				Path pth = new Path();
				pth.moveTo(pC.x, pC.y);
				pth.lineTo(pA.x, pA.y);
				pth.lineTo(pB.x, pB.y);
				pth.lineTo(pD.x, pD.y);
				pth.lineTo(pC.x, pC.y);

				canvas.drawPath(pth, dashedPaint);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws two 15-pixel wings at tip b, each 30 degrees off the reversed shaft direction from a
	 * to b, using the shape color and stroke width; only the two drawLine calls reach the canvas.
	 */
	private void drawArrowHead(Point a, Point b, Canvas c, Paint p) {
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(strokeWidth);
		
		int dx = b.x - a.x;
		int dy = b.y - a.y;
		// When a equals b the length is 0, so dx / length is NaN; casting NaN to int gives 0, and
		// both wings collapse onto the tip.
		float length = (float) Math.sqrt(dx * dx + dy * dy);

		// shaft direction scaled to the wing length
		double ux = (int) (dx / length * 15.0f);
		// Example: shaft from (0,0) to (100,0) gives ux 15 and uy 0, so the wings end at (100 -
		// 12.99, -7.5) and (100 - 12.99, 7.5); the int casts truncate the direction before
		// rotation.
		double uy = (int) (dy / length * 15.0f);

		// wing ends: the shaft direction rotated by +/-30 degrees, pointing back from the tip
		float x1 = (float) (b.x - (ux * 0.866 + uy * -0.5));
		float y1 = (float) (b.y - (ux * 0.5 + 0.866 * uy));
		float x2 = (float) (b.x - (ux * 0.866 + uy * 0.5));
		float y2 = (float) (b.y - (ux * -0.5 + 0.866 * uy));

		Path pth = new Path();
		pth.moveTo(b.x, b.y);
		pth.lineTo(x1, y1);
		pth.lineTo(x2, y2);
		pth.lineTo(b.x, b.y);

		p.setStyle(Paint.Style.STROKE);
		c.drawLine(b.x, b.y, x1, y1, p);
		c.drawLine(b.x, b.y, x2, y2, p);
	}

	/**
	 * Reports whether an asset can be opened by opening and immediately closing it; any exception,
	 * including a missing file, yields false.
	 */
	private static boolean assetExists(int depth, Context context, String mName) {
		
		boolean assetExists = false;
		
		try {
			
			AssetManager assets = context.getAssets();
			
			// Guarded by the static flag so the root and fonts listings run only on the first
			// call.
			if (assetsListed) {
				assetsListed = false;
				List<String> assetNames = Arrays.asList(assets.list(""));
				assetNames = Arrays.asList(assets.list("fonts"));
			}
			
			InputStream is = assets.open(mName);
			is.close();
			
			assetExists = true;
			
		}
		catch (Exception e) {
			
		}
		
		return assetExists;
	}

	/**
	 * Draws a callout marker: a green 12-pixel circle at startPoint and a green rounded rectangle
	 * offset by 15 pixels, both outlined in black, with the caption in 16-pixel text. For example,
	 * a start of (50,50) and a caption 60 pixels wide give a rectangle from (65,65) to (135,87)
	 * and a text baseline at (70,80).
	 */
	private void drawCallout(Canvas canvas, Paint paint) {
		String str = caption;

		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16);
		textPaint.setTypeface(tf);

		int width = (int) textPaint.measureText(str) + 10;

		RectF ell = new RectF(startPoint.x, startPoint.y, startPoint.x + 12, startPoint.y + 12);
		RectF rect = new RectF(startPoint.x - 5 + 20, startPoint.y - 5 + 20, startPoint.x - 5 + 20 + width, startPoint.y - 5 + 20 + 22);

		// draw the notification shape
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GREEN);
		canvas.drawOval(ell, paint);
		canvas.drawRoundRect(rect, 6, 6, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		canvas.drawOval(ell, paint);
		canvas.drawRoundRect(rect, 6, 6, paint);

		canvas.drawText(str, startPoint.x + 20, startPoint.y + 30, textPaint);
	}

	/**
	 * With no points, draws the axis-aligned box between the corners; otherwise it draws a closed
	 * polygon through the points, which is how rotated rectangles render. The caller sets the fill
	 * or stroke style beforehand.
	 */
	private void drawRectangle(Canvas canvas, Paint paint) {
		if (points.size() == 0) {
			canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
		} else {
			Path pth = new Path();

			boolean first = true;
		
			for (Point p : points) {
				if (first) {
					first = false;
					pth.moveTo(p.x, p.y);
				} else {
					pth.lineTo(p.x, p.y);
				}
			}
			
			// Closes the path back to the first point; the list is known to be non-empty in this
			// branch.
			pth.lineTo(points.get(0).x, points.get(0).y);
			canvas.drawPath(pth, paint);
		}
	}

	/**
	 * Same approach as drawRectangle: a closed polygon through the vertices, falling back to the
	 * corner box when there are no points.
	 */
	private void drawTriangle(Canvas canvas, Paint paint) {
		if (points.size() == 0) {
			canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
		} else {
			Path pth = new Path();

			boolean first = true;
		
			for (Point p : points) {
				if (first) {
					first = false;
					pth.moveTo(p.x, p.y);
				} else {
					pth.lineTo(p.x, p.y);
				}
			}
			
			pth.lineTo(points.get(0).x, points.get(0).y);
			canvas.drawPath(pth, paint);
		}
	}

	/**
	 * Always uses the two corners, so an oval is drawn from its bounding box, not from its points
	 * list.
	 */
	private void drawOval(Canvas canvas, Paint paint) {
		RectF oval = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
		canvas.drawOval(oval, paint);
	}

	/**
	 * Smooths the stroke by skipping samples that are under 4 pixels from the last accepted anchor
	 * on both axes. Each accepted sample adds a quadratic curve whose control point is the
	 * previous anchor and whose end is the midpoint. For example, anchor (0,0), then (2,3) is
	 * skipped, then (10,0) adds quadTo(0,0,5,0).
	 */
	private void drawScribble(Canvas canvas, Paint paint) {
		boolean first = true;
		float x, y, cx, cy, px, py;

		x = y = 0;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getColor());
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (this.shapeType == ShapeType.ShapeHighlighter) {
      	  // Highlighters draw 12 pixels wide at half alpha; setAlpha comes after setColor so it
      	  // overrides the color's own alpha.
      	  paint.setStrokeWidth(12);
      	  paint.setAlpha(128);
        }
        else {
      	  paint.setStrokeWidth(strokeWidth);
        }

		Path pth = new Path();

		for (Point p : points) {
			if (first) {
				first = false;
				x = p.x;
				y = p.y;
				pth.moveTo(x, y);
			} else {
				cx = p.x;
				cy = p.y;

				px = Math.abs(cx - x);
				py = Math.abs(cy - y);
				
				if ((px >= 4) || (py >= 4)) {
					pth.quadTo(x, y, (cx + x) / 2, (cy + y) / 2);
					x = cx;
					y = cy;
				}
			}
		}

		canvas.drawPath(pth, paint);
		pth.reset();
	}

	private void drawLine(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
	}
	
	
	

	
	/**
	 * Renders multi-line text in two passes. The first pass measures each non-empty line and, when
	 * filled, paints the background rectangle. The second pass draws each line, with baselines one
	 * line height apart below startPoint. Bold and italic are emulated with fake bold and a -0.25
	 * skew on top of the loaded typeface.
	 */
	private void drawText(Canvas canvas, Paint paint) {
		String[] lines = text.split("\n");
		
		Typeface tf = loadTypeface(0, fontName, (byte) fontStyle);
		
	    textPaint.setColor(textColor);
		textPaint.setTextSize(fontSize+(lineSpacing * fontSize));
		textPaint.setTypeface(tf);
		textPaint.setFakeBoldText(false);
		textPaint.setTextSkewX(0f);

		if (fontStyle==2){
			textPaint.setFakeBoldText(true);
		}
		else if (fontStyle==3){
			textPaint.setTextSkewX(-0.25f);
		}
		else if (fontStyle==4){
			textPaint.setFakeBoldText(true);
			textPaint.setTextSkewX(-0.25f);
		}

		// With fill on, the rectangle is repainted for every non-empty line, each time as wide as
		// the widest line so far, so the last paint covers the widest line.
		textWidth = -1f;
	    for (String line: lines) {
	    	if (line!=null && line.length()>0){
				lastLineWidth = textPaint.measureText(line);
				if (textWidth<lastLineWidth){
					textWidth = lastLineWidth;
				}

		    	if (isFilled()) {
		        	paint.setStyle(Paint.Style.FILL);
		        	paint.setColor(fillColor);
		        	Rect rect = null;
		        	if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        		rect = new Rect(startPoint.x-5, startPoint.y-5, (int)(startPoint.x+textWidth+10), endPoint.y+5);
					}
					else {
						rect = new Rect(startPoint.x - 5, startPoint.y - 5, endPoint.x + 5, endPoint.y + 5);	
					}
		        	
		            canvas.drawRect(rect, paint);
				}
	    	}
	    }

	    // The first baseline sits one line height below startPoint; for example, fontSize 12 puts
	    // the baselines at 21, 42, 63 and so on.
	    float y = fontSize+(lineSpacing * fontSize);
	    textWidth = -1f;
	    
	    for (String line: lines) {
	    	if (line!=null && line.length()>0){
				canvas.drawText(line, startPoint.x + 5, startPoint.y + y, textPaint);
				
				lastLineWidth = textPaint.measureText(line);
				if (textWidth<lastLineWidth){
					textWidth = lastLineWidth;
				}
	    	}
			// y advances for empty lines too, so blank lines keep their vertical space even though
			// nothing is drawn.
			y = y + (fontSize+(lineSpacing * fontSize));
	    }
	}


	public ShapeType getShapeType() {
		return shapeType;
	}

	/**
	 * Returns the same value as getShapeType.
	 */
	public ShapeType getType() {
		return shapeType;
	}

	public void setRotation(double degrees) {
		rotation = degrees;
	}

	public void setFontSize(float size) {
		fontSize = size;
	}
	
	public void setColor(int color){
		this.color = color;
	}

	/**
	 * Paints the shape unless it is hidden or validateBounds rejects its corners; validateBounds
	 * may also reorder the corners as a side effect. Exceptions during drawing are caught and
	 * dropped. Ovals, rectangles and triangles draw an optional fill, then the outline, then a
	 * translucent steel-blue halo 10 pixels wider when selected. They return early, so only the
	 * other types get the dashed selection frame at the end.
	 */
	public void draw(Canvas canvas, Paint paint, Paint strokePaint) {
		try {
			if (!visible) {
				return;
			}

			if (!validateBounds()) {
				return;
			}

			switch (shapeType) {
				case ShapeScribble:
				case ShapeHighlighter:
					drawScribble(canvas, paint);
					break;
				case ShapeLine:
					drawLine(canvas, paint);
					break;
				case ShapeSingleArrow:
					drawLine(canvas, paint);
					drawArrowHead(this.startPoint, this.endPoint, canvas, paint);
					break;
				case ShapeDoubleArrow:
					drawLine(canvas, paint);
					Point[] tri1 = new Point[3];
					Point[] tri2 = new Point[3];
					GeometryUtils.alignTriangle(tri1, GeometryUtils.rightArrow(), startPoint, endPoint);
					GeometryUtils.alignTriangle(tri2, GeometryUtils.rightArrow(), endPoint, startPoint);
					// Heads are drawn at both ends: the first call puts a head at endPoint, the
					// second at startPoint.
					drawArrowHead(this.startPoint, this.endPoint, canvas, paint);
					drawArrowHead(this.endPoint, this.startPoint, canvas, paint);
					break;
				case ShapeOval:
					if (isFilled()) {
			        	paint.setStyle(Paint.Style.FILL);
			        	paint.setColor(fillColor);           
			        	drawOval(canvas, paint);
					}
					
		            paint.setStyle(Paint.Style.STROKE);
		            paint.setColor(color);
		            paint.setStrokeCap(Paint.Cap.ROUND);
		            paint.setStrokeWidth(strokeWidth);

		            drawOval(canvas, paint);

					if (isSelected()) {
						strokePaint.setStrokeWidth(strokeWidth+10);
						strokePaint.setStrokeCap(Paint.Cap.ROUND);
						strokePaint.setStyle(Paint.Style.STROKE);
						strokePaint.setARGB(128, 70, 130, 180);
						drawOval(canvas, strokePaint);
					}
					
					// Returning here skips the dashed frame, because the halo above already marks
					// the selection.
					return;
				case ShapeRectangle:
					if (isFilled()) {
			        	paint.setStyle(Paint.Style.FILL);
			        	paint.setColor(fillColor);
				        drawRectangle(canvas, paint);
					}
					
		            paint.setStyle(Paint.Style.STROKE);
		            paint.setColor(color);
		            paint.setStrokeCap(Paint.Cap.ROUND);
		            paint.setStrokeWidth(strokeWidth);
		            
		            drawRectangle(canvas, paint);

					if (isSelected()) {
						strokePaint.setStrokeCap(Paint.Cap.ROUND);
						strokePaint.setStrokeWidth(strokeWidth+10);
						strokePaint.setStyle(Paint.Style.STROKE);
						strokePaint.setARGB(128, 70, 130, 180);
						drawRectangle(canvas, strokePaint);
					}
					
					return;
				case ShapeTriangle:
		            if (isFilled()) {
		            	paint.setStyle(Paint.Style.FILL);
		            	paint.setColor(fillColor);          
		                drawTriangle(canvas, paint);
		            }

		            paint.setStyle(Paint.Style.STROKE);
		            paint.setColor(color);
		            paint.setStrokeCap(Paint.Cap.ROUND);
		            paint.setStrokeWidth(strokeWidth);
		            
		            drawTriangle(canvas, paint);
					
					if (isSelected()) {
						strokePaint.setStrokeCap(Paint.Cap.ROUND);
						strokePaint.setStrokeWidth(strokeWidth+10);
						strokePaint.setStyle(Paint.Style.STROKE);
						strokePaint.setARGB(128, 70, 130, 180);            
						drawTriangle(canvas, strokePaint);
					}
					
					return;
				case ShapeLaserPointer:
					drawCallout(canvas, paint);
					break;
				case ShapeTextArea:
					drawText(canvas, paint);
					break;
				default:
					break;
			}

			// Dashed frame for every type that did not return early above.
			if (isSelected()) {
				drawSelectionFrame(canvas, paint);
			}
			
		}
		catch (Exception e) {
		}
		
	}

	/**
	 * Moves the shape by offset p without letting it leave the canvas; how the limit is applied
	 * depends on the type.
	 */
	public void translate(Point p) {
		if ((this.shapeType == ShapeType.ShapeLine) || (this.shapeType == ShapeType.ShapeSingleArrow) || (this.shapeType == ShapeType.ShapeDoubleArrow)) {
			// Lines move both ends, and each axis is undone for both ends if either end leaves 0
			// to canvas size. For example, with width 1000, a start x of 990 and p.x of 20, x
			// becomes 1010, so both ends revert on x.
			startPoint.x += p.x;
			startPoint.y += p.y;
			endPoint.x += p.x;
			endPoint.y += p.y;

			if ((startPoint.x < 0) || (startPoint.x > WhiteboardConstants.canvasWidth)) {
				startPoint.x -= p.x;
				endPoint.x -= p.x;
			}

			if ((startPoint.y < 0) || (startPoint.y > WhiteboardConstants.canvasHeight)) {
				startPoint.y -= p.y;
				endPoint.y -= p.y;
			}

			if ((endPoint.x < 0) || (endPoint.x > WhiteboardConstants.canvasWidth)) {
				endPoint.x -= p.x;
				startPoint.x -= p.x;
			}

			if ((endPoint.y < 0) || (endPoint.y > WhiteboardConstants.canvasHeight)) {
				endPoint.y -= p.y;
				startPoint.y -= p.y;
			}

			// The points list receives the corner objects themselves, not copies, so later edits
			// through either one change both.
			if (rotation!=0){
				points.clear();
				points.add(startPoint);
				points.add(endPoint);
			}
        } else if (this.shapeType == ShapeType.ShapeTriangle) {
            // Triangles check every moved corner and vertex first and abort the whole move if any
            // would leave the canvas, so a triangle never moves partially. The vertices then move
            // and the corners become their bounding box; with no vertices, the corners end up at
            // the sentinels (999999,999999) and (-1,-1).
            Point xSide = new Point();
            xSide.x = startPoint.x + p.x;
            xSide.y = startPoint.y + p.y;

            if ((xSide.x < 0) || (xSide.x > WhiteboardConstants.canvasWidth) || (xSide.y < 0) || (xSide.y > WhiteboardConstants.canvasHeight)) {
                return;
            }

            xSide.x = endPoint.x + p.x;
            xSide.y = endPoint.y + p.y;

            if ((xSide.x < 0) || (xSide.x > WhiteboardConstants.canvasWidth) || (xSide.y < 0) || (xSide.y > WhiteboardConstants.canvasHeight)) {
                return;
            }

            if (points.size() != 0) {
                for (Point point : points) {
                    xSide.x = point.x + p.x;
                    xSide.y = point.y + p.y;

                    if ((xSide.x < 0) || (xSide.x > WhiteboardConstants.canvasWidth) || (xSide.y < 0) || (xSide.y > WhiteboardConstants.canvasHeight)) {
                        return;
                    }
                }
            }

            Point minPoint = new Point(999999, 999999);
            Point maxPoint = new Point(-1, -1);

            if (points.size() != 0) {
                for (Point point : points) {
                    point.x += p.x;
                    point.y += p.y;

                    if (minPoint.x > point.x) {
                        minPoint.x = point.x;
                    }

                    if (minPoint.y > point.y) {
                        minPoint.y = point.y;
                    }

                    if (maxPoint.x < point.x) {
                        maxPoint.x = point.x;
                    }

                    if (maxPoint.y < point.y) {
                        maxPoint.y = point.y;
                    }
                }
            }

            startPoint.set(minPoint.x, minPoint.y);
            endPoint.set(maxPoint.x, maxPoint.y);
		} else {
			// Other types keep their size sX by sY. Point-based types first make their points
			// relative to startPoint. startPoint then moves, with each axis reverted if the box
			// would cross a canvas edge. endPoint is rebuilt from the size, and the points are
			// shifted back onto the new start. Example: start (10,10), end (60,40), point (20,30),
			// p (5,0) gives start (15,10) and point (25,30).
			int sX = endPoint.x - startPoint.x;
			int sY = endPoint.y - startPoint.y;

			if ((this.shapeType==ShapeType.ShapeScribble) || (this.shapeType==ShapeType.ShapeHighlighter) || (this.shapeType==ShapeType.ShapeRectangle) || (this.shapeType==ShapeType.ShapeOval)){
				
				// we translate the shape into the origin
				for (Point pt : this.points) {
					pt.x -= startPoint.x;
					pt.y -= startPoint.y;
				}
			}

			startPoint.x += p.x;
			startPoint.y += p.y;
			
			// The right and bottom edges are checked as start plus size, because endPoint is only
			// recomputed afterwards.
			if (startPoint.x < 0 || (startPoint.x + sX) > WhiteboardConstants.canvasWidth) {
				startPoint.x -= p.x;
			}

			if (startPoint.y < 0 || (startPoint.y + sY) > WhiteboardConstants.canvasHeight) {
				startPoint.y -= p.y;
			}
			
            endPoint.x = startPoint.x + sX;
            endPoint.y = startPoint.y + sY;
			
			if ((this.shapeType==ShapeType.ShapeScribble) || (this.shapeType==ShapeType.ShapeHighlighter) || (this.shapeType==ShapeType.ShapeRectangle) || (this.shapeType==ShapeType.ShapeOval)){
				
				// we translate the shape out of the origin and to the new location
				for (Point pt : this.points) {
					pt.x += startPoint.x;
					pt.y += startPoint.y;
				}
			}
			
		}
	}

	/**
	 * Stores a and b as the corners by reference, then derives the real geometry by type.
	 * Scribbles and four-point rectangles or ovals take the bounding box of their points.
	 * Triangles build or update their three vertices. Text areas are measured and placed within
	 * the canvas. Stamps become a 24-pixel square at a. Other types keep a and b.
	 */
	public void setCorners(Point a, Point b, boolean updatePoints) {
		startPoint = a;
		endPoint = b;

		if (shapeType == ShapeType.ShapeScribble || shapeType == ShapeType.ShapeHighlighter) {

			if (updatePoints){
				// The first update stores both corner objects; later updates append only the end,
				// so a drag adds one sample per call. The stored points are the objects a and b,
				// not copies.
				if (points.size() == 0) {
					points.add(startPoint);
					points.add(endPoint);
				} else {
					points.add(endPoint);
				}
			}

			Point minPoint = new Point(9999, 9999);
			Point maxPoint = new Point(-9999, -9999);
			
			for (Point p : points) {
				if (p.x < minPoint.x) {
					minPoint.x = p.x;
				}
				if (p.y < minPoint.y) {
					minPoint.y = p.y;
				}

				if (p.x > maxPoint.x) {
					maxPoint.x = p.x;
				}
				if (p.y > maxPoint.y) {
					maxPoint.y = p.y;
				}
			}

			// The corners become fresh min and max objects, detached from a and b. With an empty
			// list they are (9999,9999) and (-9999,-9999).
			startPoint = minPoint;
			endPoint = maxPoint;
		} else if (shapeType == ShapeType.ShapeRectangle || shapeType == ShapeType.ShapeOval) {
			// Rectangles and ovals recompute only with exactly four points; otherwise the corners
			// stay a and b as given.
			if (points.size() != 4){
				return;
			}
			
			Point minPoint = new Point(9999, 9999);
			Point maxPoint = new Point(-9999, -9999);

			for (Point p : points) {
				if (p.x < minPoint.x) {
					minPoint.x = p.x;
				}
				if (p.y < minPoint.y) {
					minPoint.y = p.y;
				}

				if (p.x > maxPoint.x) {
					maxPoint.x = p.x;
				}
				if (p.y > maxPoint.y) {
					maxPoint.y = p.y;
				}
			}

			startPoint = minPoint;
			endPoint = maxPoint;
		} else if (shapeType == ShapeType.ShapeTriangle) {
			if (updatePoints) {
				if (points.size() == 0) {
					// add three points for the triangle
					Point top = new Point(startPoint.x + (endPoint.x - startPoint.x) / 2, startPoint.y);
					Point bottomRight = new Point(endPoint.x, endPoint.y);
					Point bottomLeft = new Point(startPoint.x, endPoint.y);

					points.add(top);
					points.add(bottomRight);
					points.add(bottomLeft);
				} else {
					points.get(0).set(startPoint.x + (endPoint.x - startPoint.x) / 2, startPoint.y);
					points.get(1).set(endPoint.x, endPoint.y);
					points.get(2).set(startPoint.x, endPoint.y);
				}
			}
		} else if (shapeType == ShapeType.ShapeTextArea) {
			
			float base = fontSize+(lineSpacing * fontSize);
			String[] lines = text.split("\n");
			
			if (lines == null || lines.length <= 0){
				return;
			}
			
			List<String> list = new ArrayList<String>();
			
			for (String ln: lines){
				list.add(ln);
			}
			
			if (list.isEmpty()){
				return;
			}
			
			// The corners move up and left by 7 dp and 5 dp on every call, so each call on a text
			// area shifts it again.
			startPoint.x = startPoint.x - DeviceUtil.dpToPx(7);
			startPoint.y = startPoint.y - DeviceUtil.dpToPx(5);
			endPoint.x = endPoint.x - DeviceUtil.dpToPx(7);
			endPoint.y = endPoint.y - DeviceUtil.dpToPx(5);

			Typeface typeface = loadTypeface(1, fontName, (byte)fontStyle);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(textColor);
			paint.setTextSize(fontSize+(lineSpacing * fontSize));
			paint.setTypeface(typeface);
			// Measurement always uses the italic skew, whatever fontStyle is.
			paint.setTextSkewX(-0.25f);
			
			// Sorted by character count, then alphabetically, so the last entry is the line with
			// the most characters, and that line's width becomes the box width.
			Collections.sort(list, new StringLengthComparator());
			
	        // The (int) cast applies to base before the multiply; for example, fontSize 12 and
	        // three lines give 21 * 3 + 10 = 73.
	        int maxWidth = (int) paint.measureText(list.get(list.size()-1)) + 10;
	        int maxHeight = (int) base * lines.length + 10;

	        // If the box is larger than the canvas, the font is set to 20, which persists in the
	        // field, and the box is measured again.
	        if ((maxWidth > WhiteboardConstants.canvasWidth) || (maxHeight > WhiteboardConstants.canvasHeight)){
	        	fontSize = 20;
	        	paint.setTextSize(fontSize+(lineSpacing * fontSize));
	        	maxWidth = (int) paint.measureText(list.get(list.size()-1)) + 10;
		        maxHeight = (int) (fontSize+(lineSpacing * fontSize)) * lines.length + 10;
	        }

	        // A box that fits keeps its start. One that overflows but fits the canvas slides back
	        // to the right or bottom edge. One larger than the canvas gets an end coordinate of 1
	        // on that axis.
	        if (startPoint.x + maxWidth > WhiteboardConstants.canvasWidth) {
	        	if (maxWidth > WhiteboardConstants.canvasWidth) {
	            	endPoint.x = 1;
	        	}
	        	else {
	        		startPoint.x = WhiteboardConstants.canvasWidth - maxWidth;
	        		endPoint.x = startPoint.x + maxWidth;
	        	}
	        } else {
	        	endPoint.x = startPoint.x + maxWidth;
	        }

	        if (startPoint.y + maxHeight > WhiteboardConstants.canvasHeight) {
	        	if (maxHeight > WhiteboardConstants.canvasHeight) {
	            	endPoint.y = 1;
	        	}
	        	else {
	        		startPoint.y = WhiteboardConstants.canvasHeight - maxHeight;
	        		endPoint.y = startPoint.y + maxHeight;
	        	}
	        } else {
	        	endPoint.y = startPoint.y + maxHeight;
	        }

		} else if (this.shapeType == ShapeType.ShapeStampArrow || this.shapeType == ShapeType.ShapeStampCheck || this.shapeType == ShapeType.ShapeStampCross) {
           	// Stamps ignore b and get fresh corner objects 24 pixels apart.
           	startPoint = new Point(a.x, a.y);
            endPoint = new Point(a.x + 24, a.y + 24);
        }
	}

	public void setShapeType(ShapeType shapeType) {
		this.shapeType = shapeType;
	}

	/**
	 * Deep-copies the points so the caller may reuse its list; a repeated index replaces the
	 * earlier chunk.
	 */
	public void storePointChunk(Integer chunkIndex, List<Point> chunk) {
		List<Point> list = new ArrayList<Point>();
		
		for (Point p: chunk){
			list.add(new Point(p.x, p.y));
		}
		
		pointChunks.put(chunkIndex, list);
	}

	/**
	 * Keeps the caller's array as given, so it must not be changed before restoreTextFromBytes
	 * runs.
	 */
	protected void storeByteChunk(Integer chunkIndex, byte[] chunk) {
		byteChunks.put(chunkIndex, chunk);
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * Replaces the points with copies, so the shape never shares Point objects with the argument
	 * list.
	 */
	public void setPoints(List<Point> p) {
		points.clear();

		for (Point pt: p){
			points.add(new Point(pt.x, pt.y));
		}
	}

	public void setZOrder(short order) {
		zOrder = order;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * Moves or stretches the shape so its corners become p1 and p2; returns false, leaving it
	 * unchanged, for text areas and stamps. Point-based shapes scale every point relative to the
	 * old start by the ratio of new size to old size. Lines and other types just take the new
	 * corners, and their points become copies of them.
	 */
	public boolean reposition(Point p1, Point p2) {
        if (this.shapeType == ShapeType.ShapeTextArea || this.shapeType == ShapeType.ShapeStampArrow || this.shapeType == ShapeType.ShapeStampCheck || this.shapeType == ShapeType.ShapeStampCross) {
           return false;
        } else if (this.shapeType == ShapeType.ShapeScribble || this.shapeType == ShapeType.ShapeHighlighter || this.shapeType == ShapeType.ShapeRectangle || this.shapeType == ShapeType.ShapeOval || this.shapeType == ShapeType.ShapeTriangle) {
        	
			double oldWidth = endPoint.x - startPoint.x;
			double oldHeight = endPoint.y - startPoint.y;
			
			double newWidth = p2.x - p1.x;
			double newHeight = p2.y - p1.y;
			
			// An old size of zero or less counts as 1 to avoid dividing by zero. Example: old
			// (0,0)-(100,50) to new (10,10)-(60,110) gives ratios 0.5 and 2, so point (100,50)
			// maps to (60,110).
			double sizeRatioX = newWidth / (oldWidth > 0 ? oldWidth : 1);
			double sizeRatioY = newHeight / (oldHeight > 0 ? oldHeight : 1);
			
			// first we translate the shape into the origin
			for (Point p : this.points) {
				p.x -= startPoint.x;
				p.y -= startPoint.y;
			}
			
			// then set the new coordinates for the corners
			startPoint.x = p1.x;
			startPoint.y = p1.y;
			endPoint.x = p2.x;
			endPoint.y = p2.y;
			
			// finally, stretch the shape accordingly and translate it into place
			for (Point p : this.points) {
				double scaledX = p.x * sizeRatioX;
				double scaledY = p.y * sizeRatioY;
				// Truncating to int can move points by up to a pixel toward the start.
				p.x = (int)(startPoint.x + scaledX);
				p.y = (int)(startPoint.y + scaledY);
			}
		} else {
			startPoint.x = p1.x;
			startPoint.y = p1.y;
			endPoint.x = p2.x;
			endPoint.y = p2.y;

			// Lines have their point list replaced by copies of the two new corners. setPoints
			// copies, so clearing the local list afterwards leaves them intact.
			List<Point> points = new ArrayList<Point>();
			points.add(new Point(startPoint.x, startPoint.y));
			points.add(new Point(endPoint.x, endPoint.y));

			setPoints(points);
			points.clear();
		}

		return true;
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * Sets the fill color and turns filling on; disableFill turns it off but keeps the color.
	 */
	public void enableFill(int color) {
		this.fillColor = color;
		filled = true;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

    /**
     * Bakes a rotation into the geometry and returns false for text areas and stamps. The center
     * is the triangle centroid or the box midpoint. Lines replace their points with rotated
     * endpoints. Rectangles, ovals, triangles and scribbles rotate their points in place.
     * setCorners then recomputes the bounding box, and rotation goes back to 0. Other types only
     * record the angle.
     */
    public boolean rotate(double degrees) {
        if (this.shapeType == ShapeType.ShapeTextArea || this.shapeType == ShapeType.ShapeStampArrow || this.shapeType == ShapeType.ShapeStampCheck || this.shapeType == ShapeType.ShapeStampCross) {
            return false;
        }

        rotation = degrees;
        Point center;

        if (shapeType == ShapeType.ShapeTriangle) {
        	Point a,b,c;

        	a = points.get(0);
        	b = points.get(1);
        	c = points.get(2);

            // Integer centroid; for example, (0,0), (100,0) and (50,90) give (50,30).
            center = new Point((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3);
        } else {
            center = new Point(startPoint.x + (endPoint.x - startPoint.x) / 2, startPoint.y + (endPoint.y - startPoint.y) / 2);
        }

        Point a = startPoint;
        Point b = endPoint;

        if (shapeType == ShapeType.ShapeLine || shapeType == ShapeType.ShapeSingleArrow || shapeType == ShapeType.ShapeDoubleArrow) {
            points.clear();
            points.add(GeometryUtils.rotatePoint(startPoint, center, degrees));
            points.add(GeometryUtils.rotatePoint(endPoint, center, degrees));

            a = points.get(0);
            b = points.get(1);
        } else if (shapeType == ShapeType.ShapeRectangle || shapeType == ShapeType.ShapeTriangle || shapeType == ShapeType.ShapeOval) {
            for (int i = 0; i < getPoints().size(); i++) {
                Point rotated = GeometryUtils.rotatePoint(points.get(i), center, degrees);
                points.get(i).x = rotated.x;
                points.get(i).y = rotated.y;
            }
        } else if (shapeType == ShapeType.ShapeScribble || shapeType == ShapeType.ShapeHighlighter) {
            for (int i = 0; i < getPoints().size(); i++) {
                Point rotated = GeometryUtils.rotatePoint(points.get(i), center, degrees);
                points.get(i).x = rotated.x;
                points.get(i).y = rotated.y;
            }
        } else {
            return true;
        }

        // Passing false keeps the points untouched; for lines, a and b are the rotated objects in
        // the points list, so the corners and the points become shared objects.
        setCorners(a, b, false);
        setRotation(0);
        return true;
    }
    
    /**
     * Returns whether touch point p lands on the shape. Line shapes test their segment. Rectangles
     * and ovals test their edges or interior. Triangles test their edges or, when filled, their
     * interior. Scribbles test their distance to any sample, stamps their 24-pixel box, and text
     * areas their strict interior. Callouts never register a hit.
     */
    public boolean hitTest(Point p){
    	switch (this.getShapeType()) {
			case ShapeRectangle:
			case ShapeOval:
				// for each segment n-1 (n = num of points) check for intersection
				for (int i = 1; i < points.size(); i++) {
					Point a = new Point(points.get(i - 1));
					Point b = new Point(points.get(i));

					if (GeometryUtils.isOnSegment(p, a, b)) {
						return true;
					}

					if (i == 3) {
						a = new Point(points.get(0));
						if (GeometryUtils.isOnSegment(p, a, b)) {
							return true;
						}
					}
				}

				// A filled shape hits anywhere inside the four-point polygon; isPointInPolygon
				// returning 1 is taken as inside.
				if (isFilled() && points.size() >= 4){
					int[] px = new int[4];
					int[] py = new int[4];

					px[0] = points.get(1).x;
					px[1] = points.get(2).x;
					px[2] = points.get(3).x;
					px[3] = points.get(0).x;

					py[0] = points.get(1).y;
					py[1] = points.get(2).y;
					py[2] = points.get(3).y;
					py[3] = points.get(0).y;

					if (GeometryUtils.isPointInPolygon(4, px, py, p.x, p.y)==1){
						return true;
                    }
				}
				else {
					// Unfilled: each edge, including the wrap from the last point to the first,
					// gets a band quadrilateral from the aligned arrow triangles, and the touch
					// counts if it falls inside any band.
					for (int i = 0; i < points.size(); i++) {
						Point a = new Point(points.get(i).x, points.get(i).y);
						Point b = i == points.size() - 1 ? new Point(points.get(0).x, points.get(0).y) : new Point(points.get(i + 1).x, points.get(i + 1).y);

						Point[] tri1 = new Point[3];
						Point[] tri2 = new Point[3];

						GeometryUtils.alignTriangle(tri1, GeometryUtils.leftArrow(), a, b);
						GeometryUtils.alignTriangle(tri2, GeometryUtils.leftArrow(), b, a);

						Point pA = new Point(tri1[1].x, tri1[1].y);
						Point pB = new Point(tri1[2].x, tri1[2].y);
						Point pC = new Point(tri2[2].x, tri2[2].y);
						Point pD = new Point(tri2[1].x, tri2[1].y);

						int[] px = new int[4];
						int[] py = new int[4];

						px[0] = pA.x;
						px[1] = pB.x;
						px[2] = pD.x;
						px[3] = pC.x;

						py[0] = pA.y;
						py[1] = pB.y;
						py[2] = pD.y;
						py[3] = pC.y;

						if (GeometryUtils.isPointInPolygon(4, px, py, p.x, p.y)==1){
							return true;
                        }
					}
				}
				break;
			case ShapeTriangle:
				// Both branches read the first three vertices, so a triangle needs its points
				// built by setCorners first.
				if (isFilled() && points.size() > 0){
					return GeometryUtils.isInsideTriangle(p, points.get(0), points.get(1), points.get(2));
				}
				else {
					Point a = points.get(0);
					Point b = points.get(1);

					if (GeometryUtils.isOnSegment(p, a, b)) {
						return true;
					}

					a = points.get(1);
					b = points.get(2);

					if (GeometryUtils.isOnSegment(p, a, b)) {
						return true;
					}

					a = points.get(2);
					b = points.get(0);

					if (GeometryUtils.isOnSegment(p, a, b)) {
						return true;
					}
				}
				break;
			case ShapeScribble:
			case ShapeHighlighter:
				// check distance from each point on the shape to p
				// stop if it's less than the hit tolerance
				for (Point pt : points) {
					int dx = p.x - pt.x;
					int dy = p.y - pt.y;
					// The distance is truncated before comparing; for example, with a tolerance of
					// 30, a touch 29.9 pixels away becomes 29 and counts as a hit.
					int distance = (int)Math.sqrt(dx*dx + dy*dy);

					if (Math.abs(distance) < hitTolerance){
						return true;
					}
				}
				break;
			case ShapeDoubleArrow:
			case ShapeLine:
			case ShapeSingleArrow:
				// check whether p lies on the line from startPoint to endPoint
				return GeometryUtils.isOnSegment(p, startPoint, endPoint);

			case ShapeStampArrow:
			case ShapeStampCheck:
			case ShapeStampCross:
				// Rect.contains includes the left and top edges but not the right and bottom ones.
				Rect stampRect = new Rect(startPoint.x, startPoint.y, startPoint.x + 24, startPoint.y + 24);
				return stampRect.contains(p.x, p.y);

			case ShapeLaserPointer:
				break;
			case ShapeTextArea:
				// Strictly inside: a touch exactly on the text box border does not count.
				return p.x > startPoint.x && p.y > startPoint.y && p.x < endPoint.x && p.y < endPoint.y;
			default:
				break;
		}
    	
    	return false;
    }

	public int getFillColor() {
		return fillColor;
	}

	public void setTextColor(int color){
		this.textColor = color;
	}

	/**
	 * Stores '@' as '$'; matchesName applies the same substitution, so the two stay consistent.
	 * Null is stored as null.
	 */
	public void setName(String shapeName) {
		if (shapeName!=null){
			name = shapeName.replace("@", "$");
		}
		else {
			name = shapeName;
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	/**
	 * Case-insensitive after the '@' to '$' substitution, so "A@b" matches a stored "a$B"; a null
	 * or empty name on either side never matches.
	 */
	public boolean matchesName(String otherName) {
		return !TextUtils.isEmpty(otherName) && !TextUtils.isEmpty(name) && otherName.replace("@","$").equalsIgnoreCase(name);
	}

	public String getFontName() {
		return fontName;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Assembles the buffered point chunks only when exactly count chunks are held, otherwise
	 * returning false and keeping them. The chunk points are copied in ascending index order, the
	 * buffer is cleared, and the shape becomes visible. setCorners with zero corners and no point
	 * update then lets scribbles and four-point rectangles or ovals take their bounding box from
	 * the restored points.
	 */
	public boolean restorePointChunks(int count) {
        if (count != pointChunks.size()) {
            return false;
        }

        visible = true;
        points.clear();

        for (Map.Entry<Integer, List<Point>> pair : pointChunks.entrySet()) {
            for (Point pt : pair.getValue()) {
                points.add(new Point(pt.x, pt.y));
            }
        }		

        pointChunks.clear();
        setCorners(new Point(0, 0), new Point(0, 0), false);
        return true;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Joins the byte chunks into the text once exactly count are held. It reads the keys 0 to
	 * count - 1, so a gap makes byteChunks.get return null and the length sum throw. The bytes are
	 * decoded with the platform default charset into both text and dataText. setCorners then lays
	 * out the text area.
	 */
	protected boolean restoreTextFromBytes(int count) {
        if (count != byteChunks.size()) {
            return false;
        }

        visible = true;
        int capacity = 0;

        // Example: chunks of 5 and 3 bytes give a capacity of 8.
        for (int i = 0; i < count; ++i) {
            capacity += byteChunks.get(i).length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        for (int i = 0; i < count; ++i) {
            buffer.put(byteChunks.get(i));
        }

        // The buffer was allocated at exactly the total length, so the backing array has no
        // trailing bytes.
        text = new String(buffer.array());
        dataText = text;
        byteChunks.clear();

        setCorners(startPoint, endPoint, false);
        return true;
	}

	public void disableFill() {
		filled = false;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public boolean isFilled() {
		return filled;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getComment() {
		return comment;
	}

	public String getTooltip() {
		return tooltip;
	}

	public short getZOrder() {
		return zOrder;
	}

	public String getText() {
		return text;
	}

	public String getSubject() {
		return subject;
	}

	public String getDataText() {
		return dataText;
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public Point getEndPoint() {
		return endPoint;
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * Returns the live list; rotate and hitTest read the same object.
	 */
	public List<Point> getPoints() {
		return points;
	}

	public double getRotation() {
		return rotation;
	}


	/**
	 * Moving both corners to -100 makes validateBounds fail, so draw skips the shape until new
	 * corners are set.
	 */
	public void reset() {
        startPoint.x = -100;
        startPoint.y = -100;

        endPoint.x = -100;
        endPoint.y = -100;
        points.clear();

        text = "";
	}
	
	/**
	 * Returns false if either corner lies outside 0 to canvas size on either axis. For box-like
	 * types it also reorders the corners to top-left and bottom-right and forces a size of at
	 * least 1. Example: start (50,80) and end (20,80) become (20,80) and (50,81).
	 */
	public boolean validateBounds() {
		if (startPoint.x < 0 || startPoint.y < 0 || endPoint.x < 0 || endPoint.y < 0){
			return false;
		}
		
		if (startPoint.x > WhiteboardConstants.canvasWidth || startPoint.y > WhiteboardConstants.canvasHeight){
			return false;
		}

		if (endPoint.x > WhiteboardConstants.canvasWidth || endPoint.y > WhiteboardConstants.canvasHeight){
			return false;
		}
		
		if (getShapeType() == ShapeType.ShapeRectangle 
				|| getShapeType() == ShapeType.ShapeOval
				|| getShapeType() == ShapeType.ShapeStampArrow
				|| getShapeType() == ShapeType.ShapeStampCheck
				|| getShapeType() == ShapeType.ShapeStampCross
				|| getShapeType() == ShapeType.ShapeTextArea) {
			
            if (startPoint.x > endPoint.x) {
            	int temp = startPoint.x;
            	startPoint.x = endPoint.x;
            	endPoint.x = temp;
            }

            if (startPoint.y > endPoint.y) {
            	int temp = startPoint.y;
            	startPoint.y = endPoint.y;
            	endPoint.y = temp;
            }
            
            if ((endPoint.y - startPoint.y) == 0){
            	endPoint.y = startPoint.y + 1;
            }

            if ((endPoint.x - startPoint.x) == 0){
            	endPoint.x = startPoint.x + 1;
            }

		}
		
		return true;
	}

	/**
	 * Builds a new shape through the three-argument constructor and copies the listed fields, with
	 * fresh Point copies for the corners and points. Font settings are copied only for text areas.
	 * Name, subject, firstTag, rotation, local and visible keep the constructor defaults.
	 */
	public AnnotationShape copy() {
		AnnotationShape shape = new AnnotationShape(context, this.shapeType, this.color);

		shape.caption = caption;
		shape.comment = comment;

		shape.startPoint = new Point(this.startPoint);
		shape.endPoint = new Point(this.endPoint);
		shape.secondTag = this.secondTag;

		shape.locked = this.locked;
		shape.hidden = this.hidden;
		shape.selected = this.selected;

		shape.fillColor = this.fillColor;
		shape.filled = this.filled;
		shape.strokeWidth = this.strokeWidth;

		shape.text = this.text;
		shape.dataText = this.dataText;
		shape.tooltip = this.tooltip;
		shape.zOrder = this.zOrder;
		
		for(Point pt: points){
			shape.points.add(new Point(pt));
		}
		
		if (shape.getShapeType() == ShapeType.ShapeTextArea){
			shape.textColor = this.textColor;
			shape.fontSize = this.fontSize;
			shape.fontStyle = this.fontStyle;
			shape.fontName = this.fontName;
		}
		
		return shape;
	}
	
	/**
	 * Keeps the size and slides the shape onto the canvas. The start is first clamped to 0; then,
	 * if the old end was beyond the canvas, the start moves so the end lands on the edge. A shape
	 * wider than the canvas therefore ends with a negative start; for example, start 100 and end
	 * 1100 on an 800-wide canvas become -200 and 800.
	 */
	public boolean keepInBounds() {
		int width = endPoint.x - startPoint.x;
		int height = endPoint.y - startPoint.y;

		if (startPoint.x <= 0) {
			startPoint.x = 0;
		}

		if (startPoint.y <= 0) {
			startPoint.y = 0;
		}

		if (endPoint.x > WhiteboardConstants.canvasWidth) {
			startPoint.x = WhiteboardConstants.canvasWidth - width;
		}

		if (endPoint.y > WhiteboardConstants.canvasHeight) {
			startPoint.y = WhiteboardConstants.canvasHeight - height;
		}

		endPoint.x = startPoint.x + width;
		endPoint.y = startPoint.y + height;
		
		return true;
	}
	
	/**
	 * Orders strings by length, shortest first, breaking ties with String.compareTo; compare casts
	 * to String, so it works only on lists of strings.
	 */
	private class StringLengthComparator implements Comparator<Object>{
	    public int compareByLength(String s1, String s2) {
	        if (s1.length() > s2.length()) {
	            return 1;
	        } else if (s1.length() < s2.length()) {
	            return -1;
	        } else {
	            return s1.compareTo(s2);
	        }
	    }
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByLength((String)lhs, (String)rhs);
		}
	}
	
	
}
