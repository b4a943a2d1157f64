/*
 * Callback that receives, as one list, the color ids a selection dialog collected.
 */
package com.midania.crossstitcheditorpro;

import java.util.List;

public interface ColorSelectListener {
    void onColorsSelected(List<Integer> colors);
}
