/*
 * An undo action that holds an overlay map and a stitch map, both keyed by color id, and hands out
 * only unmodifiable views of them.
 */
package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ReadOnlyChartMaps extends UndoAction {

    private Map<Integer, ArrayList<Stitch>> stitchesByColor = new HashMap<>();
    private Map<Integer, ArrayList<Stitch>> overlayByColor = new HashMap<>();

    /**
     * putAll copies only the map entries. The stitch lists are still shared with the caller, and
     * the unmodifiable views do not stop changes to those lists.
     */
    public ReadOnlyChartMaps(Map<Integer, ArrayList<Stitch>> overlay, Map<Integer, ArrayList<Stitch>> stitches) {
        overlayByColor.putAll(overlay);
        stitchesByColor.putAll(stitches);
    }

    public Map<Integer, ArrayList<Stitch>> getStitchesByColor() {
        return Collections.unmodifiableMap(stitchesByColor);
    }

    public Map<Integer, ArrayList<Stitch>> getOverlayByColor() {
        return Collections.unmodifiableMap(overlayByColor);
    }
}
