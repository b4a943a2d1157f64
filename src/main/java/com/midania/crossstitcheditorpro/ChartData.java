/*
 * Holds a chart's stitches and back stitches, each grouped into lists keyed by an integer color
 * id, and answers status questions about the design by asking the application object for its name
 * and saving state. The copy constructor builds new lists with new elements for every entry while
 * holding the source's monitor. The map constructor instead keeps the given stitch map itself and
 * gives each of its color ids an empty back-stitch list.
 */
package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ChartData {

    public Map<Integer, ArrayList<Stitch>> stitches = new HashMap<>();
    public Map<Integer, ArrayList<LineSegment>> backStitches = new HashMap<>();
    /**
     * Nothing sets it yet, so every design is unprotected.
     */
    private boolean isProtected;

    public void clear() {
        stitches.clear();
        backStitches.clear();
    }

    public boolean isEmpty() {
        // A chart counts as empty only when neither map has any color key, so a color key whose
        // list is empty still makes it non-empty.
        return stitches.isEmpty() && backStitches.isEmpty();
    }

    /**
     * "current" is the unnamed design and "" the name before anything was opened.
     */
    public boolean hasFileName() {
        String name = CrossStitchEditorApplication.getDesignName();
        return name != null && !name.isEmpty() && !name.equals("current");
    }

    public boolean isBusy() {
        return !CrossStitchEditorApplication.isNotSaving();
    }

    public boolean isProtected() {
        return isProtected;
    }

    public ChartData() {}

    /**
     * The caller's map becomes this object's map, so later changes through either reference show
     * up in both.
     */
    public ChartData(Map<Integer, ArrayList<Stitch>> otherStitches) {
        stitches = otherStitches;
        for (Integer id: stitches.keySet()) {
            backStitches.put(id, new ArrayList<>());
        }
    }

    public ChartData(ChartData other) {
        synchronized (other) {
            for (Map.Entry<Integer, ArrayList<Stitch>> pair : other.stitches.entrySet()) {
                ArrayList<Stitch> list = new ArrayList<>();
                for (Stitch stitch : pair.getValue()) {
                    list.add(new Stitch(stitch));
                }
                stitches.put(pair.getKey(), list);
            }

            for (Map.Entry<Integer, ArrayList<LineSegment>> pair : other.backStitches.entrySet()) {
                ArrayList<LineSegment> list = new ArrayList<>();
                for (LineSegment line: pair.getValue()) {
                    list.add(new LineSegment(line));
                }
                backStitches.put(pair.getKey(), list);
            }
        }
    }
}
