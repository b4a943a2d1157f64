/*
 * Lets the user pick the stitch type and marking mode with radio buttons, storing both in default
 * shared preferences under "StitchType" and "StitchTypeMode" and writing the type into the Stitch
 * given by setStitch. Each change rebuilds a "type, mode" label and tells the host activity the
 * current type. setStitch must be called before the view is created; without a stitch, only a log
 * line is written and the buttons get no listeners.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class StitchTypeFragment extends android.support.v4.app.Fragment {
    public enum StitchTypeMode { MARK_STITCH, MARK_AREA }

    public interface StitchTypeChangedCallback {
        void onStitchTypeChanged(Stitch.StitchType type);
    }

    /**
     * Maps each type radio button id to the type it selects; used both to check the stored type
     * and to attach the click handlers.
     */
    private static final android.support.v4.util.Pair<Integer, Stitch.StitchType>[] stitchTypeButtons = new android.support.v4.util.Pair[] {
            android.support.v4.util.Pair.create(R.id.crossStitch, Stitch.StitchType.Cross),
            android.support.v4.util.Pair.create(R.id.halfFilledLeftButton, Stitch.StitchType.HalfLeft),
            android.support.v4.util.Pair.create(R.id.halfFilledRightButton, Stitch.StitchType.HalfRight)
    };

    private StitchTypeChangedCallback callback;

    /**
     * Null until onCreateView runs, so refreshLabel does nothing before then.
     */
    private View view = null;

    /**
     * Shared with the caller, whose type field is overwritten from preferences when the view is
     * built and on each type click.
     */
    private Stitch stitch = null;

    /**
     * Parses the stored mode name, defaulting to the name of CompletenessMode.MARK_AREA; valueOf
     * throws IllegalArgumentException if the stored text names no StitchTypeMode constant.
     */
    public static StitchTypeMode currentMode() {
        return StitchTypeMode.valueOf(PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext())
                .getString("StitchTypeMode", CompletenessFragment.CompletenessMode.MARK_AREA.toString()));
    }

    /**
     * Falls back to Cross when no type is stored; an unknown stored name throws
     * IllegalArgumentException.
     */
    public static Stitch.StitchType currentType() {
        return Stitch.StitchType.valueOf(PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext())
                .getString("StitchType", Stitch.StitchType.Cross.toString()));
    }

    /**
     * Builds the label from the stitch's type and the mode read back from preferences, then
     * notifies the host. For example, HalfLeft in MARK_AREA gives the half-left text, ", " and the
     * area text. The callback must be set, so the fragment needs an Activity host.
     */
    private void refreshLabel() {
        if(view == null) {
            return;
        }

        String str = "";
        switch(stitch.type) {
            case Cross:
                str = getContext().getResources().getString(R.string.app_stitch_cross) + ", ";
                break;
            case HalfLeft:
                str = getContext().getResources().getString(R.string.app_stitch_half_left) + ", ";
                break;
            case HalfRight:
                str = getContext().getResources().getString(R.string.app_stitch_half_right) + ", ";
                break;
        }
        switch(currentMode()) {
            case MARK_AREA:
                str += getContext().getResources().getString(R.string.app_mode_area);
                break;
            case MARK_STITCH:
                str += getContext().getResources().getString(R.string.app_mode_stitch);
                break;
        }
        ((TextView)view.findViewById(R.id.stitchTypeLabel)).setText(str);

        // Notify host activity about stitch type change
        callback.onStitchTypeChanged(stitch.type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With a non-Activity context, the callback stays null.
        if(!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity)context;
        try {
            callback = (StitchTypeChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement StitchTypeChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.stitchtype, container, false);

        if(stitch != null) {
            // The stored preference wins over whatever type the stitch came with.
            stitch.type = currentType();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Mark selected button as checked
            for(int i = 0; i < stitchTypeButtons.length; i++) {
                final android.support.v4.util.Pair<Integer, Stitch.StitchType> entry = stitchTypeButtons[i];
                final RadioButton button = view.findViewById(entry.first);
                button.setChecked(stitch.type == entry.second);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton button = (RadioButton)v;
                        if(button.isChecked()) {
                            // The type is set on the stitch first, because refreshLabel reads it
                            // from there.
                            stitch.type = entry.second;
                            prefs.edit().putString("StitchType", stitch.type.toString()).commit();
                            refreshLabel();
                        }
                    }
                });
            }

            final StitchTypeMode mode = currentMode();

            (((RadioButton)view.findViewById(R.id.stitchByStitchMode))).setChecked(mode == StitchTypeMode.MARK_STITCH);
            (((RadioButton)view.findViewById(R.id.stitchByStitchMode))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton button = (RadioButton)v;
                    if(button.isChecked()) {
                        // The mode is saved before refreshLabel, because the label reads it back
                        // through currentMode.
                        prefs.edit().putString("StitchTypeMode", CompletenessFragment.CompletenessMode.MARK_STITCH.toString()).commit();
                        refreshLabel();
                    }
                }
            });

            (((RadioButton)view.findViewById(R.id.stitchByAreaMode))).setChecked(mode == StitchTypeMode.MARK_AREA);
            (((RadioButton)view.findViewById(R.id.stitchByAreaMode))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton button = (RadioButton)v;
                    if(button.isChecked()) {
                        prefs.edit().putString("StitchTypeMode", CompletenessFragment.CompletenessMode.MARK_AREA.toString()).commit();
                        refreshLabel();
                    }
                }
            });

            refreshLabel();
        } else {
            Log.i("Stitch Error", "Stitch is null!");
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    public void setStitch(Stitch stitch) {
        this.stitch = stitch;
    }
}
