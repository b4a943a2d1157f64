/*
 * Records a recolor action as one or more groups. Each group pairs a new color and an old color,
 * either of which may be null, with its own copies of the stitches. Groups keep the order they
 * were added in and are exposed only through unmodifiable lists.
 */
package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class StitchGroupList extends UndoAction {

    /**
     * This is a non-static inner class, so every group belongs to a StitchGroupList instance.
     */
    public class StitchGroup {
        public Integer newColor = null;
        public Integer oldColor = null;

        private ArrayList<Stitch> stitches = new ArrayList<Stitch>();

        /**
         * Stores a new Stitch built from each given one rather than the caller's objects.
         * Colors may be null.
         */
        public StitchGroup(Integer newColor, Integer oldColor, Collection<Stitch> stitches) {
            this.newColor = newColor;
            this.oldColor = oldColor;
            for(Stitch stitch : stitches) {
                this.stitches.add(new Stitch(stitch));
            }
        }

        public List<Stitch> getStitches() {
            return Collections.unmodifiableList(stitches);
        }
    }

    private ArrayList<StitchGroup> groups = new ArrayList<StitchGroup>();

    public StitchGroupList() {}

    public StitchGroupList(Integer newColor, Integer oldColor, Collection<Stitch> stitches) {
        groups.add(new StitchGroup(newColor, oldColor, stitches));
    }

    /**
     * Appends another group, so one StitchGroupList can carry several color changes.
     */
    public void addGroup(Integer newColor, Integer oldColor, List<Stitch> stitches) {
        groups.add(new StitchGroup(newColor, oldColor, stitches));
    }

    public List<StitchGroup> getGroups() {
        return Collections.unmodifiableList(groups);
    }

}
