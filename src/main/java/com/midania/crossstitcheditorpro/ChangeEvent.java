package com.midania.crossstitcheditorpro;

/**
 * ChangeEvent describes the parameters of a stitch or color action for the undo queue to use.
 *
 */
public final class ChangeEvent extends UndoAction {
    public enum Operation {
        ADD, REMOVE
    }

    private Integer colorId = null;
    private LineSegment target = null;
    private Operation operation = Operation.ADD;

    /**
     * Defaults to no color, no target and ADD. The fields have no setters, so an event never
     * changes once built.
     */
    public ChangeEvent() {}

    public ChangeEvent(Integer colorId, LineSegment target, Operation operation) {
        this.colorId = colorId;
        this.target = target;
        this.operation = operation;
    }

    public Integer getColorId() {
        return colorId;
    }

    public LineSegment getTarget() {
        return target;
    }

    public Operation getOperation() {
        return operation;
    }
}
