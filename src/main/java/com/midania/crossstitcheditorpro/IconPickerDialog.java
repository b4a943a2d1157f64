/*
 * Shows a title-less grid of symbol drawables not yet used by any palette entry. It passes the
 * tapped one, together with the symbol number given at construction, to the fragment that opened
 * it, then closes. The opening fragment must implement IconPickerListener, or the constructor
 * throws.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class IconPickerDialog extends Dialog {
    public interface IconPickerListener {
        void onIconChosen(int symbol, Drawable drawable);
    }

    /**
     * Symbol number supplied by the caller and returned unchanged with the choice.
     */
    final int iconIndex;

    IconPickerListener listener = null;

    public IconPickerDialog(int symbol, android.support.v4.app.Fragment fragment) {
        super(fragment.getActivity());

        this.iconIndex = symbol;

        try {
            listener = (IconPickerListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement OnIconChangeDialogListener");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_symbols);

        CrossStitchEditorApplication app = (CrossStitchEditorApplication)(this.getContext().getApplicationContext());

        GridView g = findViewById(R.id.gridView);

        // Works on a copy, so removing used symbols leaves the application's list intact. Each
        // in-range palette number removes the drawable at that index, and out-of-range numbers are
        // skipped; with 10 drawables and numbers 2 and 12, only drawable 2 is removed.
        List<Drawable> drawables = new ArrayList<>(app.getDrawables());
        for(ThreadEntry entry : app.getPalette()) {
            // Trying to process previously corrupted palette
            try {
                int symbol = entry.getNumber();
                if(symbol >= 0 && symbol < app.getDrawables().size()) {
                    drawables.remove(app.getDrawables().get(symbol));
                }
            } catch(Exception ex) {
                // Any failure while reading an entry is treated as a broken design and ends the
                // app with a warning.
                CrossStitchEditorApplication.showFatalErrorAndExit(app.getString(R.string.app_error_design_not_correct), android.R.drawable.stat_sys_warning);
            }
        }
        IconAdapter adapter = new IconAdapter(this.getContext(), drawables);
        g.setAdapter(adapter);

        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(listener != null) {
                    ImageView imageView = v.findViewById(R.id.iconImageView);
                    // The drawable is taken from the tapped cell rather than by position, because
                    // removals make grid positions differ from symbol indices.
                    listener.onIconChosen(IconPickerDialog.this.iconIndex, imageView.getDrawable());
                }

                dismiss();
            }
        });
    }
}
