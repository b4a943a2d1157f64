/*
 * Shows the colors from CrossStitchEditorApplication.getUnusedColorIds in a list, alongside a
 * color-name autocomplete field, and reports the chosen color for one slot. The constructor binds
 * the slot index and the owning fragment as the OnColorChangeListener, and onCreate builds the
 * list. A row tap and onColorSelected from the autocomplete both call onColorChanged(slotIndex,
 * color) and then dismiss the dialog.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to pick a new color for a color slot
 *
 */
public class ColorPickerDialog  extends Dialog implements
        ColorAutoCompleteTextView.ColorSelectListener {

    /**
     * Slot passed back with every color change; it stays -1 until the constructor stores the
     * caller's value.
     */
    int slotIndex = -1;

    OnColorChangeListener listener = null;

    public ColorPickerDialog(int colorSlot, android.support.v4.app.Fragment currentFragment) {
        super(currentFragment.getActivity());

        slotIndex = colorSlot;

        // Check that current Fragment implements OnColorChangeListener
        try {
            // The fragment must implement OnColorChangeListener; otherwise construction fails with
            // a ClassCastException naming the fragment.
            listener = (OnColorChangeListener) currentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(currentFragment.toString()
                    + " must implement OnColorChangeDialogListener");
        }
    }

    @Override
    public void onColorSelected(Integer newColor) {

        // Callback from the autocomplete field registered in onCreate; the dialog closes even when
        // listener is null.
        if (listener != null) listener.onColorChanged(slotIndex, newColor);
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_color);

        ListView colorsList = findViewById(R.id.changeColorList);

        // Copied into a new list so the adapter holds its own collection.
        List<Integer> unusedColorIds = new ArrayList<>(CrossStitchEditorApplication.getUnusedColorIds());

        SortedColorAdapter colorAdapter = new SortedColorAdapter(getContext(), unusedColorIds, -1);

        colorsList.setAdapter(colorAdapter);

        colorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    ImageView imgView = view.findViewById(R.id.color_entry_image);

                    // Relies on each row's swatch background being a ColorDrawable; any other
                    // background makes this cast throw.
                    ColorDrawable cd = (ColorDrawable) imgView.getBackground();

                    // The chosen color is read back from the row's swatch, not from the adapter
                    // data.
                    listener.onColorChanged(slotIndex, cd.getColor());
                }
                dismiss();
            }
        });

        ColorAutoCompleteTextView at = findViewById(R.id.colorName);

        at.setColorSelectedListener(this);
    }
}
