/*
 * A stitch at an integer (first, second) position with a mutable type and highlight flag; shift
 * moves it in place.
 */
package com.midania.crossstitcheditorpro;

import android.util.Pair;

import java.lang.reflect.Field;

/**
 * Represents cross-stitch, or 1/2 of the stitch: half left, half right
 */
public final class Stitch extends Pair<Integer, Integer> {
	public enum StitchType { Cross, HalfLeft, HalfRight }

	public boolean highlighted;

    public StitchType type;

	public Stitch(Stitch stitch) {
		super(new Integer(stitch.first), new Integer(stitch.second));

		highlighted = stitch.highlighted;
        type = stitch.type;
	}

	/**
	 * New stitches are not highlighted and default to a full cross.
	 */
	public Stitch(Integer i, Integer j) {
		super(new Integer(i), new Integer(j));

		highlighted = false;
        type = StitchType.Cross;
	}

    /**
     * Overwrites Pair's final fields through reflection; if that fails, the stitch stays where it
     * was and no error is raised. For example, (3, 4) shifted by (1, -2) becomes (4, 2). Equality
     * and hash code follow the new position.
     */
    public void shift(int dx, int dy) {
        try {
            final int x = first;
            final int y = second;

            final Field first = Pair.class.getDeclaredField("first");
            first.setAccessible(true);
            first.set(this, x + dx);
            final Field second = Pair.class.getDeclaredField("second");
            second.setAccessible(true);
            second.set(this, y + dy);
        } catch (Exception ignore) {
        }
    }
}
