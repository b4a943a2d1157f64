/*
 * An undo record holding a group id plus lists of selected and extra stitches.
 */
package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a selection of stitches
 */

public final class StitchSelection extends UndoAction {
    public Integer groupId = null;
    private ArrayList<Stitch> extraStitches = new ArrayList<>();
    private ArrayList<Stitch> selectedStitches = new ArrayList<>();

    /**
     * Copies both lists into its own, so later changes to the caller's lists don't affect it,
     * though the Stitch objects are shared; null lists throw.
     */
    public StitchSelection(Integer groupId, List<Stitch> selectedStitches, List<Stitch> extraStitches) {
        super();
        this.groupId = groupId;
        this.selectedStitches.addAll(selectedStitches);
        this.extraStitches.addAll(extraStitches);
    }

    public List<Stitch> getExtraStitches() { return Collections.unmodifiableList(extraStitches); };
    public List<Stitch> getSelectedStitches() { return Collections.unmodifiableList(selectedStitches); };
}
