package com.midania.crossstitcheditorpro;

import java.util.List;

/**
 * Undo action holding a pair of designs. Both are null after the no-argument constructor.
 */
public final class SwapDesignAction extends UndoAction {
    private Design first = null;
    private Design second = null;

    public SwapDesignAction() {
    }

    public SwapDesignAction(Design first, Design second, List<Integer> points) {
        this.first = first;
        this.second = second;
    }

    public Design getSecond() {
        return second;
    }

    public Design getFirst() {
        return first;
    }

}
