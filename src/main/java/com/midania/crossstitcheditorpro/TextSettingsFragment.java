/*
 * Lets the user edit the text and font options that other code reads through the static getters
 * getCurrentText and getCurrentFont. Both values live in static fields, so they outlive a single
 * fragment view. onCreateView first reloads currentFont from the TextFont JSON in default
 * SharedPreferences, fills the widgets from it and wires listeners that update the static state
 * and redraw the preview through updatePreview. onDestroyView writes currentFont back, while the
 * entered text is kept only in memory and not saved with the font.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Fragment with text and font settings
 */
public class TextSettingsFragment extends android.support.v4.app.Fragment {

    private View rootView = null;
    private static String currentText = "";
    private static FontPickerDialog.FontOption currentFont = new FontPickerDialog.FontOption();

    /**
     * Preview paint flags as inflated, captured before any change so that unchecking a box removes
     * only the flag this code added.
     */
    private int paintFlagsBase = 0;

    private void setStyle(boolean bold, boolean italic)
    {
        // Maps the two boxes to a Typeface style: bold and italic both on gives BOLD_ITALIC,
        // neither gives NORMAL.
        currentFont.style = bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
    }

    private void saveFont(){

        //Save font settings to SharedPreferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        SharedPreferences.Editor prefsEditor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(currentFont);
        prefsEditor.putString("TextFont", json);
        // commit writes synchronously, so the settings are stored before onDestroyView continues.
        prefsEditor.commit();
    }

    private void updatePreview(){
        // Any exception, such as a null rootView before onCreateView has run, is swallowed and
        // leaves the preview as it was.
        try {
            TextView preview = rootView.findViewById(R.id.font_preview);
            preview.setTypeface(Typeface.create(currentFont.getTypeface(), currentFont.style));
            preview.setText(currentFont.name);

            // The box with id selected drives the underline flag and the one with id underlined
            // drives strike-through, matching the listeners in onCreateView.
            CheckBox underline = rootView.findViewById(R.id.selected);
            CheckBox crossed = rootView.findViewById(R.id.underlined);

            int flags = paintFlagsBase;
            if (underline.isChecked())
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            if (crossed.isChecked())
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            preview.setPaintFlags(flags);
        } catch (Exception e) {}
    }

    public static FontPickerDialog.FontOption getCurrentFont()
    {
        return currentFont;
    }

    public static String getCurrentText()
    {
        return currentText;
    }

    private void loadFont(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        Gson gson = new Gson();
        // With nothing stored, the fallback is a freshly serialized default FontOption, so a first
        // run yields a default font.
        String json = pref.getString("TextFont", gson.toJson(new FontPickerDialog.FontOption()));
        currentFont = gson.fromJson(json, FontPickerDialog.FontOption.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_text_settings, container, false);

        // Default underline and striketrough attributes
        TextView preview = rootView.findViewById(R.id.font_preview);
        paintFlagsBase = preview.getPaintFlags();

        // Must run before the checkboxes and picker are set, since it replaces currentFont with
        // the stored copy.
        loadFont();

        EditText text = rootView.findViewById(R.id.text);
        text.setText(currentText);

        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hide the keyboard when the text field loses focus
                if (v.getId() == R.id.text && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores each edit at once, so getCurrentText reflects the field without waiting
                // for the view to close.
                currentText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final CheckBox bold = rootView.findViewById(R.id.bold);
        final CheckBox italic = rootView.findViewById(R.id.italic);

        int style = currentFont.style;
        // Both styles that include bold tick the bold box, and both that include italic tick the
        // italic box.
        bold.setChecked(style == Typeface.BOLD || style == Typeface.BOLD_ITALIC);
        italic.setChecked(style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC);

        bold.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setStyle(bold.isChecked(), italic.isChecked());
                updatePreview();
            }
        });

        italic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setStyle(bold.isChecked(), italic.isChecked());
                updatePreview();
            }
        });

        final CheckBox underline = rootView.findViewById(R.id.selected);
        underline.setChecked(currentFont.selected);
        underline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                currentFont.selected = underline.isChecked();
                updatePreview();
            }
        });

        final CheckBox crossed = rootView.findViewById(R.id.underlined);
        crossed.setChecked(currentFont.underlined);
        crossed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                currentFont.underlined = crossed.isChecked();
                updatePreview();
            }
        });

        // Size value picker
        final NumberPicker sizePicker = rootView.findViewById(R.id.textSizePicker);
        try {
            // Reflection on NumberPicker's private mInputText field clears its input filters, so
            // typed sizes are not held back by the picker's own filter; if the field is absent or
            // inaccessible, the stack trace is printed and the picker keeps its default behavior.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(sizePicker);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The size range 7..99 is set before the stored textSize is applied.
        sizePicker.setMinValue(7);
        sizePicker.setMaxValue(99);
        sizePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        sizePicker.setValue(currentFont.textSize);
        sizePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Reads the picker's current value rather than newVal; the size lives in the
                // static font and is saved with it.
                currentFont.textSize = numberPicker.getValue();
            }
        });

        Button fontButton = rootView.findViewById(R.id.selectFontButton);
        fontButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String currentFontName = getCurrentFont().name;
                FontPickerDialog fpd = new FontPickerDialog(getContext(), currentFontName, new FontPickerDialog.FontPickerListener(){
                    @Override
                    public void onFontChosen(FontPickerDialog dialog, FontPickerDialog.FontOption font) {
                        if (font != null) {
                            // The chosen option replaces the whole currentFont object, including
                            // its style, size and line flags; a null choice keeps the old font.
                            currentFont = font;
                            updatePreview();
                        }
                    }

                    @Override
                    public void onFontCancelled(FontPickerDialog dialog)
                    {
                    }
                });
                fpd.show();
            }
        });
        updatePreview();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Saving here persists every change made while the view existed, before the view is torn
        // down.
        saveFont();
        super.onDestroyView();
    }
}
