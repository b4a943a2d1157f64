/*
 * Receives the replaced color id and the color chosen to replace it.
 */
package com.midania.crossstitcheditorpro;

public interface OnColorChangeListener {
    public void onColorChanged(int originalColorId, Integer color);
}
