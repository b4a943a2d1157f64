package com.midania.crossstitcheditorpro;

import java.util.Collections;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * ColorFinderDialog lets the user pick a color and reports the matching palette color to a listener.
 *
 */
public class ColorFinderDialog extends AmbilWarnaDialog {

    /**
     * Each constructor sets exactly one of the two listeners, so onOk notifies either the
     * selection listener or the change listener, never both.
     */
    private static class ColorPickerListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
        ColorSelectListener selectListener = null;
        OnColorChangeListener changeListener = null;
        int initialColor = -1;

        /**
         * Selection mode: the activity must implement ColorSelectListener, or a ClassCastException
         * is thrown.
         */
        public ColorPickerListener(android.support.v4.app.Fragment activity) {
            try {
                this.selectListener = (ColorSelectListener) activity;
            }
            catch (final ClassCastException e) {
                throw new ClassCastException(activity.toString()  + " must implement OnColorSelectDialogListener");
            }
        }

        /**
         * Change mode: the activity must implement OnColorChangeListener. initialColor is passed
         * back unchanged as the replaced color.
         */
        public ColorPickerListener(int initialColor, android.support.v4.app.Fragment activity) {
            this.initialColor = initialColor;
            try {
                this.changeListener = (OnColorChangeListener) activity;
            }
            catch (final ClassCastException e) {
                throw new ClassCastException(activity.toString()  + " must implement OnColorChangeDialogListener");
            }
        }

        @Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
            // The picked color is snapped to the nearest unused palette color, so listeners get a
            // color id, not the raw picked color.
            int colorId = ColorQuantizer.nearestColor(color, CrossStitchEditorApplication.getUnusedColorIds());
            if (selectListener != null) {
                selectListener.onColorsSelected(Collections.singletonList(colorId));
            }

            if (changeListener != null) {
                changeListener.onColorChanged(initialColor, colorId);
            }
        }

        /**
         * Cancelling notifies no listener.
         */
        @Override
        public void onCancel(AmbilWarnaDialog dialog) {

        }
    }


    /**
     * Give the activity and the initial color. The activity is notified of the selected color.
     *
     * @param activity The activity to implement the listener.
     * @param color The initial color.
     */
    public ColorFinderDialog(android.support.v4.app.Fragment activity, int color) {
        super(activity.getContext(), color, new ColorPickerListener(activity));
    }

    /**
     * Give the color being replaced, the activity and the initial color. The activity is notified of the change.
     *
     * @param initialColor The color being replaced.
     * @param activity The activity to implement the listener.
     * @param color The initial color.
     */
    public ColorFinderDialog(int initialColor, android.support.v4.app.Fragment activity, int color) {
        super(activity.getContext(), color, new ColorPickerListener(initialColor, activity));
    }
}
