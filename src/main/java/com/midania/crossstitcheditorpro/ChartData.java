package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stitches and backstitches, each grouped by color id.
 */
public final class ChartData {

    public Map<Integer, ArrayList<Stitch>> stitches = new HashMap<>();
    public Map<Integer, ArrayList<StitchLine>> backStitches = new HashMap<>();

    public void clear() {
        stitches.clear();
        backStitches.clear();
    }

    /**
     * A color key with an empty list still counts as content.
     */
    public boolean isEmpty() {
        return stitches.isEmpty() && backStitches.isEmpty();
    }

    public ChartData() {}

    /**
     * Keeps the given map itself rather than a copy, and adds an empty backstitch list for every
     * stitch color.
     */
    public ChartData(Map<Integer, ArrayList<Stitch>> otherStitches) {
        stitches = otherStitches;
        for (Integer id: stitches.keySet()) {
            backStitches.put(id, new ArrayList<>());
        }
    }

    public ChartData(ChartData other) {
        // Deep copy made while holding other's lock, so code that also synchronizes on it cannot
        // change it mid-copy.
        synchronized (other) {
            for (Map.Entry<Integer, ArrayList<Stitch>> pair : other.stitches.entrySet()) {
                ArrayList<Stitch> list = new ArrayList<>();
                for (Stitch stitch : pair.getValue()) {
                    list.add(new Stitch(stitch));
                }
                stitches.put(pair.getKey(), list);
            }

            for (Map.Entry<Integer, ArrayList<StitchLine>> pair : other.backStitches.entrySet()) {
                ArrayList<StitchLine> list = new ArrayList<>();
                for (StitchLine line: pair.getValue()) {
                    list.add(new StitchLine(line));
                }
                backStitches.put(pair.getKey(), list);
            }
        }
    }
}
