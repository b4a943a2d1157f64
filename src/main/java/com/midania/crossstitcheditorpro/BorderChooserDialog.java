/*
 * Shows a grid of four anchor icons for either the beginning or the ending of a line. It saves the
 * picked anchor as an "x;y" string in the default shared preferences and reports it, with its
 * icon, to the hosting fragment. Static helpers read the saved anchor back and find its icon
 * without opening the dialog. Grid positions and saved points convert through two inverse
 * functions: anchorPointFor when the user picks, and anchorIndex when a saved point is looked up.
 * Both icon lists are built once, on first use, and shared by every dialog and helper call.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Choose an anchor to align the line with the grid.
 *
 */
public class BorderChooserDialog extends Dialog {
    /**
     * Selects which end of the line is being anchored, and with it the icon list, preference key,
     * title and x offsets used.
     */
    public enum AnchorType {Beginning, Ending}

    final AnchorType type;
    OnAnchorSelectListener listener;

    public interface OnAnchorSelectListener {
        public void onAnchorSelected(AnchorType type, Point newAnchor, Drawable newDrawable);
    }

    /**
     * The fragment must implement OnAnchorSelectListener, or construction fails with a
     * ClassCastException; the dialog itself is attached to the fragment's activity.
     */
    public BorderChooserDialog(AnchorType type, android.support.v4.app.Fragment activity) {
        super(activity.getActivity());
        this.type = type;
        try {
            this.listener = (OnAnchorSelectListener) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnLineAnchorSelectDialogListener");
        }
    }

    /**
     * Inverse of anchorPointFor: the index is 2*y + x, plus one for Ending, so that Ending's x
     * range of -1..0 lands on the same 0..3 as Beginning. For example, Ending (-1, 1) gives 2 - 1
     * + 1 = 2, and the default (0, 0) gives 0 for Beginning but 1 for Ending.
     */
    private static int anchorIndex(AnchorType type, Point point) {
        int index = (2 * point.y) + point.x;
        return (type == AnchorType.Ending) ? index + 1 : index;
    }

   /**
    * Positions 0 and 1 are the top row (y = 0) and 2 and 3 the bottom row (y = 1). Beginning uses
    * x = 0 on the left and 1 on the right, while Ending uses -1 on the left and 0 on the right.
    * Any other position yields (0, 0).
    */
   private static Point anchorPointFor(AnchorType type, int index) {
        final Point point = new Point(0,0);

        switch(index) {
            case 0:
                if (type == AnchorType.Ending) {
                    point.x = -1;
                }
                break;
            case 1:
                if (type == AnchorType.Beginning) {
                    point.x = 1;
                }
                break;
            case 2:
                point.y = 1;
                if (type == AnchorType.Ending) {
                    point.x = -1;
                }
                break;
            case 3:
                point.y = 1;
                if (type == AnchorType.Beginning) {
                    point.x = 1;
                }
                break;
            default:
                break;
        }

        return point;
    }

    /**
     * The default is "0;0". A value that does not split on ';' into exactly two parts leaves the
     * point at (0, 0).
     */
    private static Point loadAnchor(String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        final Point point = new Point();

        String anchor = preferences.getString(key, "0;0");
        final String [] xy = anchor.split(";");
        if (xy.length == 2) {
            point.x = Integer.valueOf(xy[0]);
            point.y = Integer.valueOf(xy[1]);
        }

        return point;
    }

    public static Point getBeginningAnchor() {
        return loadAnchor("LineBeginningAnchor");
    }

    public static Point getEndingAnchor() {
        return loadAnchor("LineEndingAnchor");
    }

    /**
     * Grid position and list index are the same number, so the order of each list must match the
     * positions anchorPointFor expects.
     */
    private static List<Drawable> beginningDrawables = new ArrayList<>();
    private static List<Drawable> endingDrawables = new ArrayList<>();

    private static List<Drawable> getAnchorDrawables(AnchorType type) {
        if (beginningDrawables.isEmpty()) {
            final Resources resources = ((CrossStitchEditorApplication) CrossStitchEditorApplication.getAppContext().getApplicationContext()).getResources();

            beginningDrawables.add(resources.getDrawable(2131230820));
            beginningDrawables.add(resources.getDrawable(2131230819));
            beginningDrawables.add(resources.getDrawable(2131230817));
            beginningDrawables.add(resources.getDrawable(2131230816));
        }

        if (endingDrawables.isEmpty()) {
            final Resources resources = ((CrossStitchEditorApplication) CrossStitchEditorApplication.getAppContext().getApplicationContext()).getResources();

            endingDrawables.add(resources.getDrawable(2131230819));
            endingDrawables.add(resources.getDrawable(2131230821));
            endingDrawables.add(resources.getDrawable(2131230816));
            endingDrawables.add(resources.getDrawable(2131230818));
        }

        return (type == AnchorType.Beginning) ? beginningDrawables : endingDrawables;
    }

    /**
     * Returns null when the saved point maps outside 0..3. For example, a saved Beginning point of
     * (-1, 0) gives index -1.
     */
    public static Drawable getAnchorDrawable(AnchorType type) {
        final Point anchor = (type == AnchorType.Beginning) ? getBeginningAnchor() : getEndingAnchor();
        final int index = anchorIndex(type, anchor);
        final List<Drawable> drawables = getAnchorDrawables(type);

        return ((index >= 0) && (index < drawables.size())) ? drawables.get(index) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131427392);

        TextView title = ((TextView) findViewById(R.id.textViewTitle));
        title.setText((type == AnchorType.Beginning) ? 2131689676 : 2131689680);

        final List<Drawable> drawables = getAnchorDrawables(type);
        final IconAdapter adapter = new IconAdapter(getContext(), drawables);
        final GridView drawableGrid = findViewById(R.id.gridView);
        drawableGrid.setAdapter(adapter);

        drawableGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position doubles as the anchor index, and the point saved here is
                // what getBeginningAnchor or getEndingAnchor return afterwards.
                final Point anchor = anchorPointFor(type, position);
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                final String key = (type == AnchorType.Beginning) ? "LineBeginningAnchor" : "LineEndingAnchor";
                // commit() writes synchronously, so the new anchor can already be read when the
                // listener runs below.
                preferences.edit().putString(key, anchor.x + ";" + anchor.y).commit();
                if (listener != null) {
                    final ImageView imageView = view.findViewById(R.id.iconImageView);
                    // Passes the icon shown in the clicked cell rather than looking it up again in
                    // the cached lists.
                    listener.onAnchorSelected(type, anchor, imageView.getDrawable());
                }

                dismiss();
            }
        });
    }

}
