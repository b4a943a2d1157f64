/*
 * Shows three radio buttons for copy, cut and paste mode and reports each mode change to the
 * hosting activity. The chosen mode lives in a static field, so it outlasts a recreated fragment
 * and other code can read it through getCurrentMode. onAttach takes the activity as the callback.
 * onCreateView builds the buttons and calls updateModeLabel, which sets the hint text and tells
 * the activity the current mode. onDetach drops the callback again.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class CopyPasteFragment extends android.support.v4.app.Fragment {

    public enum CopyPasteMode {
        COPY,
        CUT,
        PASTE
    }

    public interface CopyPasteChangedCallback {
        void onModeChanged(CopyPasteMode mode);
    }

    private CopyPasteChangedCallback callback;
    private View rootView = null;
    /**
     * Static and shared by every instance, so all copy-paste fragments see and change one mode.
     */
    private static CopyPasteMode currentMode = CopyPasteMode.COPY;

    public static CopyPasteMode getCurrentMode() { return currentMode; }

    private void updateModeLabel() {
        // Before onCreateView has inflated the layout there is no label, so the call returns
        // without notifying the callback either.
        if (rootView == null) {
            return;
        }
        TextView label = rootView.findViewById(R.id.copy_paste_hint);
        switch (currentMode) {
            case COPY:
                label.setText(getContext().getResources().getString(R.string.copy_mode));
                break;
            case CUT:
                label.setText(getContext().getResources().getString(R.string.cut_mode));
                break;
            case PASTE:
                label.setText(getContext().getResources().getString(R.string.paste_mode));
                break;
        }
        // Runs on every label update, including the first one from onCreateView, so the activity
        // learns the mode even if the user never taps a button.
        callback.onModeChanged(currentMode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is taken as the callback; any other context leaves callback
        // unset.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity a = (Activity) context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            callback = (CopyPasteChangedCallback) a;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement CopyPasteChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.copy_paste_tabs, container, false);

        RadioButton b = rootView.findViewById(R.id.toggle_copy_mode);
        // Each button's checked state starts from the static mode, so a recreated fragment shows
        // the mode that was chosen before.
        b.setChecked(currentMode == CopyPasteMode.COPY);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode changes only when the click leaves this button checked.
                if (((RadioButton) v).isChecked()) {
                    currentMode = CopyPasteMode.COPY;
                    updateModeLabel();
                }
            }
        });

        b = rootView.findViewById(R.id.toggle_cut_mode);
        b.setChecked(currentMode == CopyPasteMode.CUT);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((RadioButton) v).isChecked()) {
                    currentMode = CopyPasteMode.CUT;
                    updateModeLabel();
                }
            }
        });

        b = rootView.findViewById(R.id.toggle_paste_mode);
        b.setChecked(currentMode == CopyPasteMode.PASTE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((RadioButton) v).isChecked()) {
                    currentMode = CopyPasteMode.PASTE;
                    updateModeLabel();
                }
            }
        });

        updateModeLabel();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // callback stays null until onAttach sets it again, so updateModeLabel must not run in between.
        callback = null;
    }
}
