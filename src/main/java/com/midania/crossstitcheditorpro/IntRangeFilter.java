package com.midania.crossstitcheditorpro;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * EditText InputFilter to allow integers from range
 *
 */
public class IntRangeFilter implements InputFilter {

    private int maxValue = 0;
    private int minValue = 0;

    public IntRangeFilter(int min, int max)
    {
        minValue = min;
        maxValue = max;
    }

    private boolean isInRange(int a, int b, int c) {
        // Bounds are inclusive and accepted in either order.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * Returning null keeps the edit and "" rejects it. The check runs on the whole text as it
     * would read after the edit, e.g. "12" plus a typed "3" is tested as 123.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            //Remove the string out of destination that is to be replaced
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

            //Add the new string in
            newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
            // Empty text or a lone minus sign fails to parse and is rejected.
            int input = Integer.parseInt(newVal);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }
}
