/*
 * Integer preference edited in a dialog that holds a message, a large value label and a seek bar.
 * The constructor reads the message, unit suffix, default and maximum from android-namespace XML
 * attributes and loads the stored value. showDialog routes the positive button to onClick, which
 * stores the bar's progress and closes the dialog.
 */
package com.midania.crossstitcheditorpro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private SeekBar seekBar;
    private TextView messageView;
    private TextView valueView;
    private String unitSuffix;
    private String dialogMessage;
    private int currentValue = 0;
    private int defaultValue;
    private int maxValue;
    private Context context;

    public SeekBarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        final String androidns = "http://schemas.android.com/apk/res/android";

        // Each text attribute may be a resource reference or a literal string; a resource id of 0
        // means it was given literally or is missing, and a missing one leaves the field null.
        int resourceId = attrs.getAttributeResourceValue(androidns, "dialogMessage", 0);
        dialogMessage = resourceId == 0 ? attrs.getAttributeValue(androidns, "dialogMessage") : this.context.getString(resourceId);

        resourceId = attrs.getAttributeResourceValue(androidns, "text", 0);
        unitSuffix = resourceId == 0 ? attrs.getAttributeValue(androidns, "text") : this.context.getString(resourceId);

        // Without these attributes, the default is 0 and the maximum is 100.
        defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
        maxValue = attrs.getAttributeIntValue(androidns, "max", 100);

        currentValue = getPersistedInt(defaultValue);
    }

    public int getValue() {
        return currentValue;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        // Runs each time the dialog view is bound and resets the bar to the stored range and
        // value.
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
    }

    @Override
    public void onClick(final View v) {
        // currentValue is set before persistInt, so shared-preference listeners that call getValue
        // see the new value; when the preference does not persist, the progress is discarded.
        if (shouldPersist()) {
            currentValue = seekBar.getProgress();

            persistInt(seekBar.getProgress());
            callChangeListener(seekBar.getProgress());
        }

        // Close the dialog
        ((AlertDialog) getDialog()).dismiss();
    }

    @Override
    protected View onCreateDialogView() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        // Build a custom view containing some instructions
        messageView = new TextView(context);
        messageView.setPadding(30, 10, 30, 10);

        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }

        layout.addView(messageView);

        // Current value label
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Reloads the stored value each time the dialog is built, so a drag that was not confirmed
        // earlier is not shown.
        if (shouldPersist()) {
            currentValue = getPersistedInt(defaultValue);
        }

        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);

        return layout;
    }

    @Override
    public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch) {
        // Progress 40 with a suffix shows the number, a space and the suffix; without a suffix
        // only the number appears.
        String text = String.valueOf(value);
        if (unitSuffix != null) {
            text += " " + unitSuffix;
        }

        valueView.setText(text);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // With restoreValue, the stored int is used, or 0 when the preference does not persist;
        // otherwise defaultValue must be a non-null Integer, because it is unboxed into
        // currentValue.
        currentValue = restoreValue ? ((this.shouldPersist()) ? getPersistedInt(this.defaultValue) : 0) : (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seek) {
    }

    @Override
    public void showDialog(final Bundle state) {
        super.showDialog(state);

        // The button exists only after super.showDialog creates the dialog. This listener replaces
        // the default one, so a click no longer closes the dialog by itself, which is why onClick
        // dismisses it.
        final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }
}
