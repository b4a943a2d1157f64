/*
 * Empty base type for undoable actions, extended by StitchSelection.
 */
package com.midania.crossstitcheditorpro;

public class UndoAction {
	public UndoAction() {
	}
}
