/*
 * Offers a pen width from 1 to 10 and stores each choice in preferences under "PenWidth" as a
 * string. The static loadPenWidth reads the value without needing an instance of the fragment.
 */
package com.midania.crossstitcheditorpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * A simple {@link Fragment} subclass.
 */
public class PenWidthFragment extends android.support.v4.app.Fragment
{
    private View view = null;
    private int penWidth = 1;

    public PenWidthFragment() {
        // Required empty public constructor
    }

    public static int loadPenWidth()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        // Falls back to "1" when nothing is stored; a stored value that is not an integer makes
        // Integer.valueOf throw.
        return Integer.valueOf(prefs.getString("PenWidth", "1"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pen_width, container, false);

        final NumberPicker picker = view.findViewById(R.id.drawWidth);
        try {
            // Clears the input filters of the picker's internal text field, found by reflection,
            // so typed input is not limited; any failure is only printed.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        picker.setMinValue(1);
        picker.setMaxValue(10);
        picker.setValue(loadPenWidth());
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Each change is saved at once with apply, so the next loadPenWidth call returns
                // it.
                penWidth = picker.getValue();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
                preferences.edit().putString("PenWidth", String.valueOf(penWidth)).apply();
            }
        });

        return this.view;
    }
}
