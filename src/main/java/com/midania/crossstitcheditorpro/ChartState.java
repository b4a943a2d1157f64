/*
 * Keeps the chart being edited: its title, width and height, an origin, a current offset, and a
 * ChartData of stitches grouped by color id. Added stitches are wrapped in new objects before
 * being stored. setInfo puts the offset back at the origin, and shiftOffset then moves every
 * stored stitch by the distance from the last stored offset to the new one.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Map;

public final class ChartState {

    private String title = new String();

    private Point offset = new Point();
    private Point origin = new Point();

    private int width = 0;
    private int height = 0;

    private ChartData chartData = new ChartData();

    /**
     * The back-stitch list for a color is created on first use, so any color id can be passed
     * without being registered first.
     */
    public void addBackStitch(Integer colorId, LineSegment stitch) {
        if (!chartData.backStitches.containsKey(colorId)) {
            chartData.backStitches.put(colorId, new ArrayList<LineSegment>());
        }
        chartData.backStitches.get(colorId).add(new LineSegment(stitch));
    }

    public void addStitch(Integer colorId, Stitch stitch) {
        if (!chartData.stitches.containsKey(colorId)) {
            chartData.stitches.put(colorId, new ArrayList<Stitch>());
        }
        chartData.stitches.get(colorId).add(new Stitch(stitch));
    }

    public void reset() {
        origin.set(0, 0);
        offset.set(0, 0);
        chartData.clear();
        width = 0;
        height = 0;
        title = new String();
    }

    /**
     * Both getters return the live maps, so callers that change them change the chart itself.
     */
    public Map<Integer, ArrayList<LineSegment>> getBackStitches() {
        return chartData.backStitches;
    }

    public Map<Integer, ArrayList<Stitch>> getStitches() {
        return chartData.stitches;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Sets the offset equal to the origin without moving any stitch, so the next shiftOffset
     * measures from this point.
     */
    public void setInfo(int originX, int originY, int width, int height, String title) {
        this.origin.x = originX;
        this.origin.y = originY;

        this.offset.x = originX;
        this.offset.y = originY;

        this.width = width;

        this.height = height;

        this.title = title;
    }

    /**
     * Moves each stitch by the change in offset. For example, with the offset at (2, 3), calling
     * shiftOffset(5, 3) gives dx 3 and dy 0, shifts every stitch right by 3 and stores (5, 3).
     * Calling it again with (5, 3) returns at once.
     */
    public void shiftOffset(int x, int y) {
        if (x == this.offset.x && y == this.offset.y) {
            return;
        }
        int dx = x - this.offset.x;
        int dy = y - this.offset.y;

        this.offset.set(x, y);

        for (Integer colorId : chartData.backStitches.keySet()) {
            for (LineSegment stitch : chartData.backStitches.get(colorId)) {
                stitch.offset(dx, dy);
            }
        }

        for (Integer colorId : chartData.stitches.keySet()) {
            for (Stitch stitch : chartData.stitches.get(colorId)) {
                stitch.shift(dx, dy);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }
}
