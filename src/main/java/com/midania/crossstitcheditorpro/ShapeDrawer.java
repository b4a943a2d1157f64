/*
 * Holds a rectangle, ellipse or line dragged between a start and an end point, builds its outline
 * as a Path, paints it with a solid color or a black-and-white gradient, and tests design squares
 * against it. Only the point setters recompute the cached Region, so setShape and setStrokeSize
 * affect intersects only after the next point change. A stroke size of zero gives an axis-aligned
 * shape spanning the two points; a nonzero size gives a band that many squares tall, rotated along
 * the line from start to end.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public final class ShapeDrawer {
    private ShapeType shape = ShapeType.RECTANGLE;
    private FillMode fillMode = FillMode.BORDER;
    private float strokeSize = 0;
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Region region = null;

    /**
     * Lines are stroked with round joins and caps, strokeSize squares wide; rectangles and
     * ellipses get a fixed 10-pixel outline in BORDER mode or a fill in ALL mode.
     */
    private void drawShape(Canvas canvas, Paint fillPaint) {
        switch (shape) {
            case LINE:
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeJoin(Paint.Join.ROUND);
                fillPaint.setStrokeCap(Paint.Cap.ROUND);
                fillPaint.setStrokeWidth(DesignView.getSquareSize() * strokeSize);
                canvas.drawPath(buildShapePath(), fillPaint);
                break;
            case RECTANGLE:
            case ELLIPSE:
                switch (fillMode) {
                    case BORDER:
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(10);
                        canvas.drawPath(buildShapePath(), fillPaint);
                        break;
                    case ALL:
                        fillPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(buildShapePath(), fillPaint);
                        break;
                }
                break;
            default:
                canvas.drawPath(buildShapePath(), fillPaint);
                break;
        }
    }

    /**
     * Samples 100 evenly spaced points around the oval, maps them through the rotation and joins
     * them into a closed polygon, since addOval only makes axis-aligned ovals.
     */
    private Path createEllipsePath(Matrix matrix, RectF bounds) {
        Path path = new Path();
        path.addOval(bounds, Path.Direction.CW);

        PathMeasure pm = new PathMeasure(path, false);
        float totalDistance = pm.getLength();
        int sampleCount = 100;

        float[] points = new float[sampleCount * 2]; // x, y for each sample
        for (int i = 0; i < sampleCount; i++) {
            float[] pos = new float[2];

            pm.getPosTan(i * totalDistance / sampleCount, pos, new float[2]);
            points[i * 2] = pos[0];
            points[i * 2 + 1] = pos[1];
        }

        matrix.mapPoints(points);

        Path resultPath = new Path();
        resultPath.moveTo(points[0], points[1]);
        for (int i = 1; i < sampleCount; i++) {
            resultPath.lineTo(points[i * 2], points[i * 2 + 1]);
        }
        resultPath.close();
        return resultPath;
    }

    private Path createRectanglePath(Matrix matrix, RectF bounds) {
        Path path = new Path();
        float[] pts = new float[]{bounds.left, bounds.top, bounds.right, bounds.top,
                bounds.right, bounds.bottom, bounds.left, bounds.bottom};
        matrix.mapPoints(pts);
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.close();
        return path;
    }

    /**
     * Builds the outline from the current points, shape and stroke size; a line with equal points
     * yields an empty path.
     */
    private Path buildShapePath() {
        Path rect = new Path();
        if (shape == ShapeType.LINE) {
            if (startPoint.x == endPoint.x && startPoint.y == endPoint.y)
                return rect;
            rect.moveTo(startPoint.x, startPoint.y);
            rect.lineTo(endPoint.x, endPoint.y);
            return rect;
        }
        if (strokeSize == 0) {
            switch (shape) {
                case RECTANGLE:
                    rect.addRect(getBounds(), Path.Direction.CW);
                    return rect;
                case ELLIPSE:
                    rect.addOval(getBounds(), Path.Direction.CW);
                    return rect;
            }
        } else {
            float x = endPoint.x - startPoint.x;
            float y = endPoint.y - startPoint.y;
            // Example: start (0,0) and end (30,40) give x=30, y=40 and a band 50 pixels long.
            int length = (int) Math.round(Math.sqrt(x * x + y * y));
            int height = (int) (strokeSize * DesignView.getSquareSize());
            float angle;
            // atan covers only -90 to 90 degrees, so 180 is added when the end lies left of the
            // start: x=-30, y=40 gives -53.13 + 180 = 126.87. A vertical line uses 90 going down
            // and -90 otherwise.
            if (x != 0f) {
                angle = (float) Math.toDegrees(Math.atan(y / x)) + (x > 0.0f ? 0 : 180);
            } else if (y > 0) {
                angle = 90;
            } else {
                angle = -90;
            }
            // The half-stroke is truncated before scaling: strokeSize 3 with square size 10 gives
            // (int)1.5 = 1, so the band starts 10 pixels above the start point and is 30 tall.
            int topOffset = (int) (strokeSize / 2) * DesignView.getSquareSize();
            RectF bounds = new RectF(0, 0, length, height);
            bounds.offsetTo(startPoint.x, startPoint.y - topOffset);

            // Even stroke sizes shift the pivot half a square right and down, odd ones half a
            // square right only, and a fractional size shifts nothing. With square size 10 and
            // strokeSize 3, the pivot sits 5 pixels right of the band's left edge at its vertical
            // center.
            float oddWidthOffset = strokeSize % 2 == 0 ? 0.5f * DesignView.getSquareSize() : 0;
            float oddHeightOffset = strokeSize % 2 == 1 ? 0.5f * DesignView.getSquareSize() : 0;

            Matrix rotation = new Matrix();
            rotation.setRotate(angle, bounds.left + oddWidthOffset + oddHeightOffset, bounds.centerY() + oddWidthOffset);
            switch (shape) {
                case RECTANGLE:
                    return createRectanglePath(rotation, bounds);
                case ELLIPSE:
                    return createEllipsePath(rotation, bounds);
            }
        }
        return rect;
    }

    private RectF getBounds() {
        RectF rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // Sorting keeps left no greater than right and top no greater than bottom, whatever
        // direction the drag went.
        rect.sort();
        return rect;
    }

    private Region computeRegion() {
        if (startPoint.equals(endPoint))
            return null;
        RectF rectF = new RectF();
        buildShapePath().computeBounds(rectF, true);
        // The clip is the path bounds grown by one square on each side and rounded to whole
        // pixels, so setPath keeps the whole shape; a zero-size shape gets no region at all.
        rectF.inset(-DesignView.getSquareSize(), -DesignView.getSquareSize());
        Rect rc = new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
        Region rgn = new Region(rc);
        rgn.setPath(buildShapePath(), rgn);
        return rgn;
    }

    /**
     * Returns false for lines and while no region exists. In ALL mode, and in BORDER mode with a
     * stroke size above zero and up to 2, a square hits when its center lies in the region.
     */
    public boolean intersects(Rect square) {
        if (region == null)
            return false;
        switch (shape) {
            case RECTANGLE:
            case ELLIPSE:
                switch (fillMode) {
                    case ALL:
                        return region.contains(square.centerX(), square.centerY());
                    case BORDER:
                        if (strokeSize == 0 || strokeSize > 2) {
                            // Otherwise a square hits only when it overlaps the region and its
                            // copy grown by one pixel also reaches outside it, so it straddles the
                            // shape's edge; op returns whether its result is non-empty.
                            Region squareRegion = new Region(square);
                            Region grownRegion = new Region(square.left - 1, square.top - 1, square.right + 1, square.bottom + 1);
                            return squareRegion.op(region, Region.Op.INTERSECT) && grownRegion.op(region, Region.Op.DIFFERENCE);
                        }
                        return region.contains(square.centerX(), square.centerY());
                }
                break;
        }
        return false;
    }

    public void drawGradientFill(Canvas canvas) {
        if (startPoint.equals(endPoint))
            return;
        // The gradient runs diagonally from the start point over 20 pixels and mirrors beyond
        // that, giving repeating black and white stripes across the shape.
        LinearGradient gradient = new LinearGradient(startPoint.x, startPoint.y, startPoint.x + 20, startPoint.y + 20,
                new int[]{Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK}, new float[]{0.125f, 0.375f, 0.625f, 0.875f}, Shader.TileMode.MIRROR);
        Paint fillPaint = new Paint();
        fillPaint.setShader(gradient);
        drawShape(canvas, fillPaint);
    }

    public void drawColorFill(Canvas canvas, int data) {
        if (startPoint.equals(endPoint))
            return;
        Paint fillPaint = new Paint();
        // data is used directly as the ARGB paint color.
        fillPaint.setColor(data);
        drawShape(canvas, fillPaint);
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public Point getStartPoint() {
        // Returns the live point; changing it directly skips the region update that the setters
        // do.
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public ShapeType getShape() {
        return shape;
    }

    public float getStrokeSize() {
        return strokeSize;
    }

    public void reset() {
        // clear points
        setStartPoint(0, 0);
        // Once the end matches the start, the region is cleared to null.
        setEndPoint(0, 0);
    }

    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    public void setStartPoint(int x, int y) {
        startPoint.set(x, y);
        region = computeRegion();
    }

    public void setEndPoint(int x, int y) {
        endPoint.set(x, y);
        region = computeRegion();
    }

    public void setShape(ShapeType shape) {
        this.shape = shape;
    }

    public void setStrokeSize(float strokeSize) {
        this.strokeSize = strokeSize;
    }

    public enum ShapeType {RECTANGLE, ELLIPSE, LINE}

    public enum FillMode {BORDER, ALL}
}
