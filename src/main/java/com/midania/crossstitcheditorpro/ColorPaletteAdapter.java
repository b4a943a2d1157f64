/*
 * Lists palette colors from darkest to brightest with their names, and lets the user toggle a
 * selection by tapping rows. The selection is kept in selectedColors by color value. Each row's
 * background is drawn from that list (light gray when selected, white when not) and is read back
 * on a tap to decide whether to add or remove the color.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ColorPaletteAdapter controls display of colors that can be selected and
 * their names.
 *
 */
public class ColorPaletteAdapter extends ArrayAdapter<Integer> {
    private final Context context;
    private final List<Integer> colors;
    private List<Integer> selectedColors = new ArrayList<Integer>();

    public ColorPaletteAdapter(Context context, List<Integer> colors) {
        super(context, 2131427361);
        this.context = context;
        this.colors = new ArrayList<Integer>(colors);
        // Sorts a private copy by ascending SortedColorAdapter.brightness, so the caller's list
        // keeps its own order.
        Collections.sort(this.colors, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return Float.compare(SortedColorAdapter.brightness(lhs), SortedColorAdapter.brightness(rhs));
            }
        });

        this.addAll(this.colors);
    }

    /**
     * Adds the color to the selection only once and redraws. It returns the color's row, which
     * ArrayAdapter.getPosition reports as -1 for a color not in the adapter.
     */
    public int selectColor(Integer color) {
        if (!selectedColors.contains(color)) {
            selectedColors.add(color);
            notifyDataSetChanged();
        }

        return this.getPosition(color);
    }

    /**
     * Returns the live list, so later taps keep changing what the caller holds.
     */
    public List<Integer> getSelectedColors() {
        return selectedColors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(2131427361, parent, false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the color from the swatch rather than from a position, so a recycled row
                // toggles the color it currently shows.
                Integer background = ((ColorDrawable) view.getBackground()).getColor();
                Integer rgb = ((ColorDrawable) view.findViewById(R.id.colorView).getBackground()).getColor();
                if (background == Color.LTGRAY) {
                    view.setBackgroundColor(Color.WHITE);
                    // rgb is an Integer, so this calls remove(Object) and drops the value rather
                    // than an index.
                    selectedColors.remove(rgb);
                }
                else {
                    view.setBackgroundColor(Color.LTGRAY);
                    selectedColors.add(rgb);
                }

            }
        });

        Integer color = getItem(position);
        convertView.setBackgroundColor(selectedColors.contains(color) ? Color.LTGRAY : Color.WHITE);

        CrossStitchEditorApplication application = (CrossStitchEditorApplication) convertView.getContext().getApplicationContext();
        TextView colorTextView = convertView.findViewById((R.id.colorText));
        colorTextView.setText(application.getColorName(color));
        ImageView colorImageView = convertView.findViewById(R.id.colorView);
        colorImageView.setBackgroundColor(color);

        return convertView;
    }
}
