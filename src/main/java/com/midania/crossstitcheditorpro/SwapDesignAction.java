/*
 * An UndoAction that carries two ChartData values, first and second, set together by the
 * three-argument constructor and left null by the empty one.
 */
package com.midania.crossstitcheditorpro;

import java.util.List;

public final class SwapDesignAction extends UndoAction {
    private ChartData first = null;
    private ChartData second = null;

    public SwapDesignAction() {
    }

    public SwapDesignAction(ChartData first, ChartData second, List<Integer> points) {
        this.first = first;
        this.second = second;
    }

    public ChartData getSecond() {
        return second;
    }

    public ChartData getFirst() {
        return first;
    }

}
