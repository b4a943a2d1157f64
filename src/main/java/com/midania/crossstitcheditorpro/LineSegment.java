package com.midania.crossstitcheditorpro;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Used to store single line segment for displaying or saving to file.
 *
 */
public final class LineSegment {
    private Point start;
    private Point end;
    private float width = 0;
    /**
     * About 0.707, measured in scaled units.
     */
    private final double tolerance = Math.sqrt(2) / 2;

    public LineSegment(Point start, Point end, float width) {
        // The given Points are kept, not copied, so offset also moves them for any other holder.
        this.start = start;
        this.end = end;
        this.width = width;
    }

    public LineSegment(LineSegment line) {
        // Deep copy; offsetting the copy leaves the source line unchanged.
        start = new Point(line.start.x, line.start.y);
        end = new Point(line.end.x, line.end.y);
        width = line.getWidth();
    }

    public static Point toPixelPoint(PointF measuredPoint, int cellSize, int xOffset, int yOffset, int originX, int originY) {
        return new Point((int) ((measuredPoint.x - originX) * cellSize) + xOffset, (int) ((measuredPoint.y - originY) * cellSize) + yOffset);
    }

    // Contains test with some tolerance
    public boolean containsPoint(Point testPoint) {
        PointF mStart = scaledStart();
        PointF mEnd = scaledEnd();
        double dBC = Math.sqrt(Math.pow(mStart.x - mEnd.x, 2) + Math.pow(mStart.y - mEnd.y, 2));
        double dAB = Math.sqrt(Math.pow(testPoint.x - mStart.x, 2) + Math.pow(testPoint.y - mStart.y, 2));
        double dAC = Math.sqrt(Math.pow(testPoint.x - mEnd.x, 2) + Math.pow(testPoint.y - mEnd.y, 2));
        // Near an endpoint, or dAB + dAC barely longer than the segment. Example: scaled segment
        // (0,0)-(4,0), point (2,1): 2·√5 − 4 ≈ 0.47 < 0.707, so it is contained; for (2,2), ≈
        // 1.66, it is not.
        return dAB <= tolerance || dAC <= tolerance || Math.abs(dBC - dAB - dAC) < tolerance;
    }

    public float getWidth() {
        return width;
    }

    // Equal end points and width make equal lines, so undo finds a line in a copied design too.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LineSegment)) {
            return false;
        }
        LineSegment line = (LineSegment) other;
        return start.equals(line.start) && end.equals(line.end) && width == line.width;
    }

    @Override
    public int hashCode() {
        return 31 * start.hashCode() + end.hashCode();
    }

    // Offset this line segment by delta in measured points
    public void offset(int dx, int dy) {
        // Coordinates are stored at twice the scaled units, so the delta is doubled.
        start.offset(dx * 2, dy * 2);
        end.offset(dx * 2, dy * 2);
    }

    // Scaled
    public PointF scaledStart() {
        return new PointF(start.x * 0.5f, start.y * 0.5f);
    }

    // Scaled
    public PointF scaledEnd() {
        return new PointF(end.x * 0.5f, end.y * 0.5f);
    }


    public RectF bounds() {
        PointF mStart = scaledStart();
        PointF mEnd = scaledEnd();
        RectF res = new RectF(mStart.x, mStart.y, mEnd.x, mEnd.y);
        res.sort();
        return res;
    }

    // Serialize this line segment to string
    // colorIndex is index of it's color
    public String serialize(int colorIndex) {
        // Writes the stored doubled coordinates, not the scaled ones.
        return start.x + " " + start.y + " " + end.x + " " + end.y + " " + colorIndex + " " + width + "\n";
    }

}
