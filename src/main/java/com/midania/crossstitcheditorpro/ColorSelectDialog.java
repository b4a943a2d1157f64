/*
 * A dialog that lists the application's unused color ids in a palette and lets the user pick
 * colors there or find one by searching names. When it stops, it passes the palette adapter's
 * selected colors to the fragment it was built with. That fragment must implement
 * ColorSelectListener, or the constructor throws a ClassCastException. A match from the name
 * search arrives through onColorSelected, which marks the color in the adapter and scrolls the
 * list to it.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

public class ColorSelectDialog extends Dialog
        implements ColorAutoCompleteTextView.ColorSelectListener {

    ColorSelectListener listener = null;

    public ColorSelectDialog(android.support.v4.app.Fragment activity) {
        super(activity.getActivity());
        try {
            listener = (ColorSelectListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnColorSelectDialogListener");
        }
    }

    @Override
    public void onColorSelected(Integer color) {
        // Returns without effect if the list or its adapter is not there yet, for example before
        // onCreate has set the content view.
        ListView v = findViewById(R.id.color_palette);
        if (v == null) {
            return;
        }
        ColorPaletteAdapter adapter = (ColorPaletteAdapter) v.getAdapter();
        if (adapter == null) {
            return;
        }
        final int pos = adapter.selectColor(color);
        v.smoothScrollToPositionFromTop(pos, 0, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_select_popup);

        ListView colorView = findViewById(R.id.color_palette);
        // The unused ids are copied into a new ArrayList, so the adapter gets a list separate from
        // the application's collection.
        ArrayList<Integer> idList = new ArrayList<>(CrossStitchEditorApplication.getUnusedColorIds());
        colorView.setAdapter(new ColorPaletteAdapter(getContext(), idList));

        ColorAutoCompleteTextView autoColorView = findViewById(R.id.search_color_name);
        autoColorView.setColorSelectedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listener == null) {
            return;
        }
        // Relies on onCreate having run, because the list view and its adapter are used here
        // without null checks.
        ListView v = findViewById(R.id.color_palette);
        ColorPaletteAdapter adapter = (ColorPaletteAdapter) v.getAdapter();
        listener.onColorsSelected(adapter.getSelectedColors());
    }
}
