package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class StitchGroupList extends UndoAction {

    public class StitchGroup {
        public Integer xPos = null;
        public Integer yPos = null;

        private ArrayList<Stitch> stitches = new ArrayList<Stitch>();

        /**
         * Stores a new Stitch built from each given one rather than the caller's objects.
         * Positions may be null.
         */
        public StitchGroup(Integer xPos, Integer yPos, Collection<Stitch> stitches) {
            this.xPos = xPos;
            this.yPos = yPos;
            for(Stitch stitch : stitches) {
                this.stitches.add(new Stitch(stitch));
            }
        }

        /**
         * This is a read-only view; changing it throws UnsupportedOperationException.
         */
        public List<Stitch> getStitches() {
            return Collections.unmodifiableList(stitches);
        }
    }

    private ArrayList<StitchGroup> groups = new ArrayList<StitchGroup>();

    public StitchGroupList() {}

    public StitchGroupList(Integer posX, Integer posY, Collection<Stitch> stitches) {
        groups.add(new StitchGroup(posX, posY, stitches));
    }

    public void addGroup(Integer posX, Integer posY, List<Stitch> stitches) {
        groups.add(new StitchGroup(posX, posY, stitches));
    }

    /**
     * Groups come back in insertion order as a read-only view.
     */
    public List<StitchGroup> getGroups() {
        return Collections.unmodifiableList(groups);
    }

}
