/*
 * Shows a single-list font chooser built from a static name-to-file-path map and reports the
 * choice to a listener as a FontOption. loadFonts fills that map from FontScanner and always adds
 * the default font name mapped to an empty path, which FontOption.getTypeface turns into
 * Typeface.DEFAULT. Dialogs built before loadFonts runs see an empty list. When a listener is set,
 * OK, Cancel and cancelling without a button each end in one listener call.
 */
package com.midania.crossstitcheditorpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

public class FontPickerDialog {
    /**
     * Font settings handed back to the listener; a new option starts at text size 12, normal
     * style, not selected and not underlined.
     */
    public static class FontOption {
        public FontOption(String name, String typefacePath) {
            this.name = name;
            this.typefacePath = typefacePath;
            textSize = 12;
            style = Typeface.NORMAL;
            selected = false;
        }

        /**
         * Uses the localized default font name with an empty path, so getTypeface returns
         * Typeface.DEFAULT.
         */
        public FontOption() {
            this(CrossStitchEditorApplication.getAppContext().getResources().getString(R.string.app_default_font), "");
        }

        /**
         * Loads the typeface from the file on every call; an empty path means the system default
         * instead.
         */
        public Typeface getTypeface() {
            return (typefacePath.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(typefacePath));
        }

        String name;
        private String typefacePath;
        int textSize;
        int style;
        boolean underlined;
        boolean selected;
    }

    final AlertDialog dialog;

    /**
     * Font name to file path, shared by every dialog and replaced by each loadFonts call.
     */
    private static HashMap<String, String> fontNames = new HashMap<>();

    final FontPickerListener listener;

    public FontPickerDialog(Context context, String chosenFont, FontPickerListener listener) {
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.fontpicker, null);

        ListView fontListView = dialogView.findViewById(R.id.fontListView);

        final FontListAdapter adapter = new FontListAdapter(context, chosenFont, fontNames);
        fontListView.setAdapter(adapter);

        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends null when nothing is selected; otherwise it sends a fresh
                        // FontOption with the selected name and its path from fontNames, so its
                        // other settings are the defaults.
                        if(FontPickerDialog.this.listener != null) {
                            FontOption chosenFont = null;
                            if(adapter.getSelectedFont() != null) {
                                String fontName = adapter.getSelectedFont();
                                chosenFont = new FontOption(fontName, fontNames.get(fontName));
                            }
                            FontPickerDialog.this.listener.onFontChosen(FontPickerDialog.this, chosenFont);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(FontPickerDialog.this.listener != null) {
                            FontPickerDialog.this.listener.onFontCancelled(FontPickerDialog.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(FontPickerDialog.this.listener != null) {
                            FontPickerDialog.this.listener.onFontCancelled(FontPickerDialog.this);
                        }
                    }
                })
                .create();
        // Zero spacing around the custom view.
        dialog.setView(dialogView, 0, 0, 0, 0);
    }

    public static void loadFonts() {
        fontNames = FontScanner.scanFontFiles();
        // A null scan result is treated as no fonts found, which leaves only the default entry.
        if (fontNames == null) fontNames = new HashMap<>();
        fontNames.put(CrossStitchEditorApplication.getAppContext().getResources().getString(R.string.app_default_font), "");
    }

    public void show() {
        dialog.show();
    }

    public interface FontPickerListener {
        public void onFontChosen(FontPickerDialog dialog, FontOption fontOption);
        public void onFontCancelled(FontPickerDialog dialog);
    }
}
