/*
 * Presents RGB color values as rows ordered from dark to light, each row showing the color's name
 * and a swatch on a fixed background color. The constructor sorts a private copy of the values by
 * brightness and loads it into the adapter. The filter always searches that full sorted copy, so
 * results keep the brightness order however often the text changes, and a non-empty result
 * replaces the adapter's contents.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedColorAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    private final List<Integer> colors;
    private final int backgroundColor;

    public SortedColorAdapter(Context context, List<Integer> values, int backgroundColor) {
        super(context, R.layout.color_name_entry);
        this.backgroundColor = backgroundColor;
        this.context = context;
        colors = new ArrayList<>(values);
        Collections.sort(colors, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // brightness returns an int, which is widened to float for the comparison; equal
                // brightness compares as 0, leaving ties in the order the input list had them.
                return Float.compare(brightness(o1), brightness(o2));
            }
        });
        addAll(colors);
    }

    /**
     * Weighted luma of the red, green and blue bytes, truncated to an int from 0 to 255; the alpha
     * byte is masked off. For example, pure red 0xFFFF0000 gives 255 × 0.299 = 76.245, which
     * becomes 76.
     */
    public static int brightness(Integer rgb) {
        return (int) (((rgb >> 16) & 0xff) * 0.299f + ((rgb >> 8) & 0xff) * 0.587f + (rgb & 0xff) * 0.114f);
    }

    @Override
    public Filter getFilter() {
        final CrossStitchEditorApplication appObj = (CrossStitchEditorApplication) this.getContext().getApplicationContext();
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves the results empty with count 0, which publishResults
                // treats the same as no match.
                if (constraint != null) {
                    List<Integer> resultList = new ArrayList<>();
                    for (Integer value : colors) {
                        // Case-insensitive substring match on the color name, so the text "blue"
                        // matches a name such as "Light Blue".
                        if (appObj.getColorName(value).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            resultList.add(value);
                        }
                    }
                    results.values = resultList;
                    results.count = resultList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // When nothing matches, the previous rows stay in place and the view is only
                // invalidated; the list is not emptied.
                if (filterResults != null && filterResults.count > 0) {
                    SortedColorAdapter.this.clear();
                    SortedColorAdapter.this.addAll((List<Integer>) filterResults.values);
                    SortedColorAdapter.this.notifyDataSetChanged();
                } else {
                    SortedColorAdapter.this.notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.color_name_entry, parent, false);
        }
        // Every row, including a recycled one, is repainted with the fixed background before
        // binding.
        view.setBackgroundColor(this.backgroundColor);
        Integer value = getItem(position);
        CrossStitchEditorApplication appObj = (CrossStitchEditorApplication) view.getContext().getApplicationContext();
        ((TextView) view.findViewById(R.id.color_entry_text)).setText(appObj.getColorName(value));
        ((ImageView) view.findViewById(R.id.color_entry_image)).setBackgroundColor(value);
        return view;
    }
}
