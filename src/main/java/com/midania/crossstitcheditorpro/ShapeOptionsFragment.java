/*
 * Lets the user pick a rectangle or an ellipse, drawn as a border only or filled, plus a stroke
 * width. These choices are kept in preferences under "DrawShape", "FillShape" and "ShapeWidth".
 * setShape must be called before onCreateView, because it loads the three stored values into the
 * ShapeDrawer; without it the view is returned unwired. Each choice changes the ShapeDrawer
 * directly, and updatePreview then saves shape and fill mode and rewrites the summary text. Radio
 * choices are also reported to the hosting activity through ShapeChangedCallback.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midania.crossstitcheditorpro.ShapeDrawer.FillMode;
import com.midania.crossstitcheditorpro.ShapeDrawer.ShapeType;

import java.lang.reflect.Field;

/**
 * A simple {@link Fragment} subclass.
 */
public class ShapeOptionsFragment extends android.support.v4.app.Fragment
{
    private ShapeDrawer shape = null;
    private View view = null;
    /**
     * Set only when attached to an Activity, and cleared again in onDetach.
     */
    private ShapeChangedCallback callback;

    public interface ShapeChangedCallback
    {
        void onShapeChanged(ShapeDrawer shape);
    }

    public ShapeOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Falls back to ALL when nothing is stored; a stored name that is not a FillMode constant
     * makes valueOf throw.
     */
    public static FillMode loadFillMode()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        return FillMode.valueOf(preferences.getString("FillShape", FillMode.ALL.toString()));
    }

    /**
     * Falls back to RECTANGLE when nothing is stored, with the same valueOf behavior for unknown
     * names.
     */
    public static ShapeType loadDrawMode()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        return ShapeType.valueOf(preferences.getString("DrawShape", ShapeType.RECTANGLE.toString()));
    }

    /**
     * Defaults to 0, which the preview treats as having no stroke width.
     */
    private static int loadShapeWidth()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        return Integer.valueOf(preferences.getString("ShapeWidth", "0"));
    }

    private void updatePreview()
    {
        // Before onCreateView there is no view, so nothing is refreshed or saved.
        if (view == null)
            return;

        NumberPicker picker = view.findViewById(R.id.drawWeight);
        // Takes focus off the width picker and hides the soft keyboard so that typed input is
        // finished; any exception from this is ignored.
        picker.clearFocus();

        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // hide the soft keyboard
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e)
        {
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Shape and fill mode are saved on every preview update, which is how radio choices reach
        // preferences; the width is saved separately by the picker listener.
        preferences.edit().putString("DrawShape", shape.getShape().toString()).apply();
        preferences.edit().putString("FillShape", shape.getFillMode().toString()).apply();

        TextView previewText = view.findViewById(R.id.drawPreview);
        String text = "";
        // Builds the summary from the shape label, a width label when the stroke is nonzero, and
        // the fill label. An ellipse with width 2 and border fill gives those three labels joined
        // by commas.
        switch (shape.getShape())
        {
            case RECTANGLE : text += getContext().getResources().getString(R.string.RectangleShape); break;
            case ELLIPSE : text += getContext().getResources().getString(R.string.EllipseShape); break;
        }

        if (shape.getStrokeSize() != 0)
            text += ", " + getContext().getResources().getString(R.string.ShapeWidthBoth);

        switch (shape.getFillMode())
        {
            case ALL :
                text += ", " + getContext().getResources().getString(R.string.ShapeFillAll);
                break;
            case BORDER :
                text += ", " + getContext().getResources().getString(R.string.ShapeFillBorder);
                break;
        }

        previewText.setText(text);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only an Activity host is taken as the callback; for any other context the callback stays
        // null.
        if (!(context instanceof Activity))
            return;

        Activity activity = (Activity) context;
        try {
            // An activity that does not implement ShapeChangedCallback fails here with a
            // ClassCastException.
            callback = (ShapeChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ShapeChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_shape_options, container, false);

        if (shape == null)
        {
            Log.i("Shape Error", "Shape is null!");
            return view;
        }

        ShapeType shapeType = loadDrawMode();
        FillMode fillMode = loadFillMode();

        final NumberPicker picker = view.findViewById(R.id.drawWeight);
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        picker.setMinValue(0);
        // The width ranges from 0 to the longer design side, for example 0 to 60 for a design 40
        // wide and 60 high.
        picker.setMaxValue(Math.max(CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight()));
        picker.setValue(loadShapeWidth());
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Width changes are ignored while the shape is LINE.
                if (shape.getShape() == ShapeType.LINE)
                    return;

                shape.setStrokeSize(picker.getValue());
                updatePreview();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
                // Saved as an integer string so that loadShapeWidth can parse it with
                // Integer.valueOf.
                preferences.edit().putString("ShapeWidth", String.valueOf((int)shape.getStrokeSize())).apply();
            }
        });

        RadioButton radio = view.findViewById(R.id.shapeEllipseBorder);
        // Each of the four buttons starts checked only for its own stored shape and fill pair, so
        // at most one is checked; a stored LINE checks none.
        radio.setChecked((shapeType == ShapeType.ELLIPSE) && (fillMode == FillMode.BORDER));
        radio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                // Acts only when the click leaves the button checked. It sets both shape and fill,
                // then refreshes and saves through updatePreview, and finally notifies the
                // activity.
                if (checked) {
                    shape.setShape(ShapeType.ELLIPSE);
                    shape.setFillMode(FillMode.BORDER);
                    updatePreview();
                    callback.onShapeChanged(shape);
                }
            }
        });

        radio = view.findViewById(R.id.shapeEllipseAll);
        radio.setChecked((shapeType == ShapeType.ELLIPSE) && (fillMode == FillMode.ALL));
        radio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShape(ShapeType.ELLIPSE);
                    shape.setFillMode(FillMode.ALL);
                    updatePreview();
                    callback.onShapeChanged(shape);
                }
            }
        });

        radio = view.findViewById(R.id.shapeRectBorder);
        radio.setChecked((shapeType == ShapeType.RECTANGLE) && (fillMode == FillMode.BORDER));
        radio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShape(ShapeType.RECTANGLE);
                    shape.setFillMode(FillMode.BORDER);
                    updatePreview();
                    callback.onShapeChanged(shape);
                }
            }
        });

        radio = view.findViewById(R.id.shapeRectAll);
        radio.setChecked((shapeType == ShapeType.RECTANGLE) && (fillMode == FillMode.ALL));
        radio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShape(ShapeType.RECTANGLE);
                    shape.setFillMode(FillMode.ALL);
                    updatePreview();
                    callback.onShapeChanged(shape);
                }
            }
        });

        // The first preview also writes the loaded shape and fill back to preferences.
        updatePreview();
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the activity reference held since onAttach.
        callback = null;
    }

    public void setShape(ShapeDrawer shape)
    {
        // Restores the stored shape, fill and width into the given drawer, replacing whatever mode
        // it had before, such as LINE.
        this.shape = shape;
        this.shape.setShape(loadDrawMode());
        this.shape.setFillMode(loadFillMode());
        this.shape.setStrokeSize(loadShapeWidth());
    }
}
