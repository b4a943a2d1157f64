/*
 * Lets the user set the stroke width of a line shape and choose its start and end anchors.
 * setShape must be called before the view is created: it forces the ShapeDrawer into LINE mode
 * with the stored width, and without it onCreateView returns the bare layout. The width is stored
 * under "LineWidth" as a fraction string. The picker shows it in tenths, displayed as percentages,
 * and writes each change to both the shape and preferences. The anchor radio buttons open a
 * BorderChooserDialog, which reports back through onAnchorSelected.
 */
package com.midania.crossstitcheditorpro;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.text.NumberFormat;

/**
 * A simple {@link Fragment} subclass.
 */
public class LineWidthFragment extends android.support.v4.app.Fragment implements BorderChooserDialog.OnAnchorSelectListener
{
    private ShapeDrawer shape = null;
    private View view = null;

    public LineWidthFragment() {
        // Required empty public constructor
    }

    /**
     * Parses the stored fraction. The default "1" means full width, and a stored value that is not
     * a number makes Float.valueOf throw.
     */
    private static float getLineWidth()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        return Float.valueOf(prefs.getString("LineWidth", "1"));
    }

    /**
     * Puts the dialog's drawable on the start button for Beginning, and on the end button for any
     * other anchor.
     */
    @Override
    public void onAnchorSelected(BorderChooserDialog.AnchorType anchor, Point offset, Drawable drawable)
    {
        ((RadioButton)view.findViewById(anchor == BorderChooserDialog.AnchorType.Beginning ? R.id.lineStart : R.id.lineEnd))
                .setButtonDrawable(drawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_line_width, container, false);

        if (shape == null)
        {
            Log.i("Shape Error", "Shape is null!");
            return view;
        }

        final NumberPicker picker = view.findViewById(R.id.lineWidth);
        try {
            // Finds NumberPicker's internal text field by reflection and clears its input filters,
            // so typed input is not limited by the picker's own filter. If the field is missing or
            // inaccessible, the stack trace is printed and the picker keeps its defaults.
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
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Each step is shown as its share of the maximum, so step 3 of 10 is shown as 30%
                // in the locale's percent format.
                return NumberFormat.getPercentInstance().format((float)value/(float)picker.getMaxValue());
            }
        });

        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The stored fraction is scaled to a step and truncated: 0.5 gives 5, and the default 1
        // gives 10.
        picker.setValue((int)(getLineWidth() * picker.getMaxValue()));
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Changes are ignored once the shape has been switched away from LINE.
                if (shape.getShape() != ShapeDrawer.ShapeType.LINE)
                    return;

                // Stores the fraction rather than the step, so getLineWidth and setShape read back
                // the same value: step 7 saves "0.7".
                float scaledVal = (float)picker.getValue()/(float)picker.getMaxValue();
                shape.setStrokeSize(scaledVal);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
                preferences.edit().putString("LineWidth", String.valueOf(scaledVal)).apply();
            }
        });

        RadioButton lineStart = view.findViewById(R.id.lineStart);
        lineStart.setButtonDrawable(BorderChooserDialog.getAnchorDrawable(BorderChooserDialog.AnchorType.Beginning));
        lineStart.setChecked(false);
        lineStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BorderChooserDialog dialog = new BorderChooserDialog(BorderChooserDialog.AnchorType.Beginning, LineWidthFragment.this);
                dialog.show();
            }
        });

        RadioButton lineEnd = view.findViewById(R.id.lineEnd);
        lineEnd.setButtonDrawable(BorderChooserDialog.getAnchorDrawable(BorderChooserDialog.AnchorType.Ending));
        lineEnd.setChecked(false);
        lineEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BorderChooserDialog dialog = new BorderChooserDialog(BorderChooserDialog.AnchorType.Ending, LineWidthFragment.this);
                dialog.show();
            }
        });

        return view;
    }

    public void setShape(ShapeDrawer shape)
    {
        this.shape = shape;
        // Hands the fragment its drawer, switched to LINE mode with the saved width restored.
        this.shape.setShape(ShapeDrawer.ShapeType.LINE);
        this.shape.setStrokeSize(getLineWidth());
    }
}
