/*
 * Lists font names, each drawn in its own typeface, and keeps one selected name that a tap on a
 * row changes. The constructor loads a typeface for every name from a name-to-file-path map;
 * getView highlights the selected row in light gray and moves the highlight on click.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;

class FontListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final HashMap<String, Typeface> typefaces = new HashMap<>();
    private String selectedFont;

    public FontListAdapter(final Context context, final String chosenFont, HashMap<String, String> fonts) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        selectedFont = chosenFont;
        // Items appear in the map's key order, which a HashMap does not define.
        addAll(fonts.keySet());

        for (String fontName : fonts.keySet()) {
            try {
                String path = fonts.get(fontName);
                // An empty path maps to the default typeface; a file that fails to load gets no
                // typeface entry, while its name still stays in the list.
                Typeface f = path.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(path);
                typefaces.put(fontName, f);
            } catch (Exception e) {
            }
        }
    }

    public String getSelectedFont() {
        return selectedFont;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so convertView is not reused.
        view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        final String name = getItem(position);
        view.setBackgroundColor(name.equals(selectedFont) ? Color.LTGRAY : Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedFont = name;
                // Redraws all rows so the gray highlight moves to the new selection.
                notifyDataSetChanged();
            }
        });
        TextView label = view.findViewById(android.R.id.text1);
        Typeface typeface = typefaces.get(name);
        label.setTypeface(typeface);
        label.setText(name);
        return view;
    }
}
