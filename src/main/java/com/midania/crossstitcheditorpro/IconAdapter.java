/*
 * Feeds a list of drawables to an adapter view as one light-gray-backed image cell per entry,
 * reusing cells the view hands back.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class IconAdapter extends ArrayAdapter<Drawable> {
    private final Context context;
    private final List<Drawable> drawables;

    public IconAdapter(Context context, List<Drawable> values) {
        // Rows don't come from this layout, because getView inflates the symbol layout itself.
        super(context, R.layout.activity_symbols, values);
        this.context = context;
        this.drawables = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.symbol, parent, false);
        }

        ImageView imageView = rowView.findViewById(R.id.iconImageView);
        imageView.setImageDrawable(drawables.get(position));
        imageView.setBackgroundColor(Color.LTGRAY);

        return rowView;
    }
}
