/*
 * Binds ThreadEntry rows in a color list. Each row shows the name, the usage count, a color swatch
 * and a symbol icon, highlights the application's selected color, and has buttons to pick a new
 * color, change the symbol and switch the color on or off. The adapter keeps its own copy of the
 * entries in items and draws rows from it, while the superclass holds the list that was passed in.
 * Dialogs opened from a row receive the row position and the fragment in the mainContent
 * container.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ThreadListAdapter extends ArrayAdapter<ThreadEntry> {

    private final Context context;
    private final List<ThreadEntry> items;

    public ThreadListAdapter(Context context, List<ThreadEntry> items) {
        super(context, R.layout.thread_entry, items);
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public List<ThreadEntry> getItems() { return items; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.thread_entry, parent, false);
        }
        // With no entries, the inflated row is returned without any data bound to it.
        if (items.isEmpty()) {
            return view;
        }
        final ListView listView = (ListView) parent;
        final CrossStitchEditorApplication applicationContext =
                (CrossStitchEditorApplication) view.getContext().getApplicationContext();
        // A position outside items falls back to the first entry instead of throwing.
        final ThreadEntry entry =
                position >= 0 && position < this.items.size() ?
                        this.items.get(position) :
                        this.items.get(0);

        // The highlight comes from the application's selected color, so it is correct again
        // whenever a row is rebound after scrolling.
        view.setBackgroundColor(entry.getId().equals(CrossStitchEditorApplication.getSelectedColor()) ?
                Color.LTGRAY : Color.WHITE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the highlight from every visible row before marking the tapped one.
                // getChildAt returns null for positions past the visible children, which is why
                // each child is checked.
                for(int ii = 0; ii < listView.getCount(); ++ii) {
                    View child = listView.getChildAt(ii);
                    if (child != null) {
                        child.setBackgroundColor(Color.WHITE);
                    }
                }
                v.setBackgroundColor(Color.LTGRAY);
                // Stores the choice in the application, so later getView calls highlight the same
                // entry.
                CrossStitchEditorApplication.setSelectedColor(entry.getId());

            }
        });

        TextView title = view.findViewById(R.id.color_entry_text);
        TextView count = view.findViewById(R.id.color_count);

        ImageButton mainColor = view.findViewById(R.id.color_entry_box);
        mainColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.mainContent);
                // The useColorFinder preference, true by default, picks ColorFinderDialog;
                // otherwise ColorPickerDialog is shown.
                if (applicationContext.getAppPreferences().getBoolean("useColorFinder", true)) {
                    ColorFinderDialog dialog = new ColorFinderDialog(position, f, entry.getId().intValue());
                    dialog.show();
                    return;
                }
                Dialog dialog = new ColorPickerDialog(position, f);
                dialog.show();
            }
        });

        ImageButton colorRename = view.findViewById(R.id.rename_color);
        colorRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.mainContent);
                // When the palette holds 256 colors, this button shows a toast instead of opening
                // a dialog.
                if (applicationContext.getPalette().size() == 256) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getContext().getString(R.string.max_color_alert));
                } else {
                    Dialog dialog = null;
                    // The useTextColorBadges preference, false by default, chooses the text rename
                    // dialog over the icon picker.
                    if (applicationContext.getAppPreferences().getBoolean("useTextColorBadges", false)) {
                        dialog = new RenameDialog(position, f, entry);
                    } else {
                        dialog = new IconPickerDialog(position, f);
                    }
                    dialog.show();
                }
            }
        });

        ImageButton enabled = view.findViewById(R.id.enable_color);
        enabled.setSelected(entry.isEnabled());
        enabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the button's selected state and copies the new state into the entry.
                view.setSelected(!view.isSelected());
                entry.setEnabled(view.isSelected());
                android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) getContext();
                android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
                ImageButton button = fragment.getView().findViewById(R.id.chk_enable_all_colors);
                CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();
                // Recomputes the enable-all button after each toggle, because a single change can
                // make all colors active or stop them being so.
                button.setSelected(app.areAllColorsActive());
            }
        });

        title.setText(entry.getName());
        count.setText("(" + entry.getCount() + ")");
        mainColor.setImageDrawable(new ColorDrawable(entry.getId()));
        int icon = entry.getNumber();
        // A symbol number outside the drawable list, including the -1 kept for text symbols, gets
        // a 32x32 bitmap with the text symbol drawn in bold monospace instead of a stock icon.
        if (icon < 0 || icon >= applicationContext.getDrawables().size()) {
            Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.TRANSPARENT);

            Rect topRect= new Rect();

            Paint txtPaint = new Paint();
            txtPaint.setColor(Color.BLACK);
            txtPaint.setAntiAlias(true);
            txtPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            txtPaint.setTextSize(24);

            txtPaint.getTextBounds(entry.getTextValue(), 0, entry.getTextValue().length(), topRect);
            Rect paintRect = new Rect(0, 0, bitmap.getWidth(), (int) txtPaint.getFontSpacing());
            // Centers the text horizontally: xPos is the bitmap's center of 16 minus the center of
            // the text bounds, so text whose bounds run from 0 to 20 is drawn at 16 - 10 = 6.
            int xPos = paintRect.centerX() - topRect.centerX();

            // The baseline is at y 24, the same as the text size.
            canvas.drawText(entry.getTextValue(), xPos, 24, txtPaint);

            colorRename.setImageDrawable(new BitmapDrawable(applicationContext.getResources(), bitmap));
        } else {
            // In this branch the number is a valid index into the application's drawable list.
            colorRename.setImageDrawable((Drawable) applicationContext.getDrawables().get(icon));
        }
        return view;
    }
}
