package com.pelvino.tritonsdk;

import android.graphics.Color;
import android.graphics.Point;

public class GeometryUtils {
    // geometry and color helpers for the whiteboard

    /**
     * @param a end point
     * @param b end point
     * @return distance as double
     */
    public static double distance(Point a, Point b) {
        // Coordinate products are int, so differences beyond about 46340 overflow before the
        // square root.
        return Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
    }

    /**
     * @param pixel     original
     * @param hasOpaque true with alpha 0xFF, false with alpha 0x00
     * @return a new pixel whose alpha is replaced
     */
    public static int withAlpha(int pixel, boolean hasOpaque) {
        // The channels occupy separate bits, so adding them equals OR-ing them.
        int alpha = hasOpaque ? 0xFF000000 : 0x00000000;
        int red = 0x00FF0000 & (Color.red(pixel) << 16);
        int green = 0x0000FF00 & (Color.green(pixel) << 8);
        int blue = 0x000000FF & Color.blue(pixel);
        return alpha + red + green + blue;
    }

    /**
     * ray casting algorithm for finding whether a point is inside a polygon
     *
     * @param maxId   polygon's sides
     * @param xCoords array for polygon's x points
     * @param yCoords array for polygon's y points
     * @param x       testing x point
     * @param y       testing y point
     * @return 0 for false and 1 for true
     */
    public static int isPointInPolygon(int maxId, int[] xCoords, int[] yCoords, int x, int y) {
        // Even-odd rule: each edge crossing a rightward ray from (x, y) flips result. Only edges
        // spanning y are tested, so the divisor is never zero. maxId is the vertex count, and both
        // arrays need at least that many entries.
        int i, j;
        int result = 0;
        for (i = 0, j = maxId - 1; i < maxId; j = i++) {
            if ((yCoords[i] > y) != (yCoords[j] > y) &&
                    (x < (xCoords[j] - xCoords[i]) * (y - yCoords[i]) / (yCoords[j] - yCoords[i]) + xCoords[i])) {
                result = result ^ 1;
            }
        }
        return result;
    }

    /**
     * get angle between a and b, c and d
     */
    public static int angleBetween(Point a, Point b, Point c, Point d) {
        // In degrees, negated and truncated toward zero. The result lies between -359 and 359.
        return (int) -(180 * (Math.atan2(a.y - b.y, a.x - b.x) - Math.atan2(c.y - d.y, c.x - d.x)) / Math.PI);
    }

    /**
     * get rotated point after rotation with certain degree
     */
    public static Point rotatePoint(Point point, Point center, double degree) {
        // Result coordinates are truncated toward zero.
        double rad = degree * Math.PI / 180;
        return new Point((int) (Math.cos(rad) * (point.x - center.x) - Math.sin(rad) * (point.y - center.y) + center.x),
                (int) (Math.sin(rad) * (point.x - center.x) + Math.cos(rad) * (point.y - center.y) + center.y));
    }

    /**
     * align triangle along the direction from c to p and place it at c
     *
     * @param dest triangle destination points
     * @param src  raw triangle
     * @param p    point giving the direction
     * @param c    point the triangle is placed at
     */
    public static void alignTriangle(Point[] dest, Point[] src, Point p, Point c) {
        // Rotates src so its +x axis points from c toward p, then moves it to c, so leftArrow
        // placed this way points at p. If p equals c, both divisions give NaN and every point
        // becomes (0, 0).
        double cos = (p.y - c.y) / distance(p, c);
        double sine = (p.x - c.x) / distance(p, c);
        for (int i = 0; i < 3; i++) {
            Point tmp = new Point((int) (src[i].x * sine - src[i].y * cos + c.x),
                    (int) (src[i].x * cos + src[i].y * sine + c.y));
            dest[i] = new Point(tmp.x, tmp.y);
        }
    }

    /**
     * @param pixel query pixel
     * @return true if the pixel is fully opaque
     */
    public static boolean isOpaque(int pixel) {
        return (pixel & 0xFF000000) == 0xFF000000;
    }

    /**
     * @param query query point
     * @param a     end point
     * @param b     end point
     * @return true if point on the segment of two point, else false
     */
    public static boolean isOnSegment(Point query, Point a, Point b) {
        // By the triangle inequality, the two distances sum to the segment length only near the
        // segment. Distances are truncated to int before being compared with hitTolerance.
        return Math.abs(intDistance(a, query) + (intDistance(b, query)) - intDistance(a, b)) < AnnotationShape.hitTolerance;
    }

    /**
     * @return left arrow points
     */
    public static Point[] leftArrow() {
        Point[] points = new Point[3];
        // The tip is at the origin, with the base 10 units back along -x.
        points[0] = new Point(0, 0);
        points[1] = new Point(-10, 5);
        points[2] = new Point(-10, -5);
        return points;
    }

    /**
     * @param a end point
     * @param b end point
     * @return int distance
     */
    public static int intDistance(Point a, Point b) {
        return (int) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * get cross product from query to the segment
     *
     * @param query point
     * @param a     end point
     * @param b     end point
     * @return product value
     */
    private static int crossProduct(Point query, Point a, Point b) {
        // The sign tells which side of line a-b the query lies on.
        return (a.y - b.y) * (query.x - b.x) - (a.x - b.x) * (query.y - b.y);
    }

    /**
     * @param pixel query pixel
     * @return true if the pixel is fully opaque
     */
    public static boolean isOpaqueColor(int pixel) {
        return (pixel & 0xFF000000) == 0xFF000000;
    }

    /**
     * get cross product from query to three points
     *
     * @param query point
     * @param a     triangle point
     * @param b     triangle point
     * @param c     triangle point
     * @return true if point is inside triangle
     */
    public static boolean isInsideTriangle(Point query, Point a, Point b, Point c) {
        // Using cross product to detect point in triangle
        boolean side1 = crossProduct(query, a, b) < 0;
        // Equal signs on all three edges mean inside, for either winding. A zero product on an
        // edge counts as the non-negative side.
        boolean side2 = crossProduct(query, b, c) < 0;
        boolean side3 = crossProduct(query, c, a) < 0;
        return (side1 == side2 && side2 == side3);
    }

    /**
     * @return right arrow points
     */
    public static Point[] rightArrow() {
        Point[] points = new Point[3];
        // The tip is at the origin, with the base 10 units along +x.
        points[0] = new Point(0, 0);
        points[1] = new Point(10, 5);
        points[2] = new Point(10, -5);
        return points;
    }

    /**
     * @param pixel original
     * @return a new pixel whose alpha value is set to 0xFF
     */
    public static int stripAlpha(int pixel) {
        // Color.rgb sets alpha to 0xFF.
        return Color.rgb((pixel & 0xFF0000) >> 16,
                (pixel & 0x00FF00) >> 8,
                pixel & 0x0000FF);
    }
}
