/*
 * Zoom panel that sets the design view's scale to one of a fixed ladder of steps through a seek
 * bar, or back to the base scale through a radio button. applyScale finds the design view in the
 * window, zooms it, and then updateScaleControls shows a percentage and moves the seek bar to the
 * nearest step. When the fragment sits inside a DrawerLayout, opening the drawer resyncs the
 * controls with DesignView's current scale, and onDestroyView removes that listener.
 */
package com.midania.crossstitcheditorpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ZoomFragment extends Fragment {

    private View rootView;
    private DrawerLayout drawerLayout;

    /**
     * Seek bar progress indexes this array, and the nearest-step search in updateScaleControls
     * relies on the values rising from start to end.
     */
    private final float[] scaleSteps = new float[] {
            DesignView.minScale,
            0.25f,
            0.5f,
            0.75f,
            DesignView.baseScale,
            2.0f,
            5.0f,
            10.0f,
            DesignView.maxScale
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_zoom, container, false);

        SeekBar seekBar = rootView.findViewById(R.id.seekBarZoom);
        // With nine steps, progress runs from 0 to 8, one position per step.
        seekBar.setMax(scaleSteps.length - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in updateScaleControls fires this callback with fromUser false.
                // Ignoring those calls stops a snapped position from zooming the design away from
                // the scale that was actually set.
                if (!fromUser || (progress < 0) || (progress >= scaleSteps.length)) {
                    return;
                }

                applyScale(scaleSteps[progress]);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Handle auto-resize RadioButton
        RadioButton radioButton = rootView.findViewById(R.id.radioButton_AutoResize);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyScale(DesignView.baseScale);
            }
        });

        // Walks up from the container's parent to find an enclosing DrawerLayout, if one exists.
        ViewParent parent = container == null ? null : container.getParent();
        while (parent != null) {
            if (parent instanceof DrawerLayout) {
                drawerLayout = (DrawerLayout)parent;
                // setDrawerListener replaces whatever listener the drawer had before.
                drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        updateScaleControls(DesignView.getScaleFactor());
                    }
                });
                break;
            }
            parent = parent.getParent();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener set in onCreateView so the drawer no longer calls into this fragment.
        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(null);
        }
        super.onDestroyView();
    }

    private void applyScale(float scaleFactor) {
        View view = rootView.getRootView().findViewById(R.id.designView);
        if (view == null) {
            return;
        }

        ((DesignView)view).zoomTo(scaleFactor, null);
        updateScaleControls(scaleFactor);
    }

    private void updateScaleControls(float scaleFactor) {
        TextView textView = rootView.findViewById(R.id.textView_Zoom);
        if (textView != null) {
            // The cast truncates, so 0.75 shows "75%" and 1.999 shows "199%".
            textView.setText(((int)(scaleFactor * 100.0f)) + "%");
        }

        SeekBar seekBar = rootView.findViewById(R.id.seekBarZoom);
        if (seekBar == null) {
            return;
        }

        for (int index = 0; index < scaleSteps.length; index++) {
            // Each threshold is the midpoint to the next step, so a scale snaps to the nearest
            // step. For example, 0.3 passes index 1 because (0.25 + 0.5) / 2 = 0.375 >= 0.3. The
            // last step uses Float.MAX_VALUE, so any larger scale lands on the last index.
            float nextStep = index == scaleSteps.length - 1 ? Float.MAX_VALUE : 0.5f * (scaleSteps[index] + scaleSteps[index + 1]);
            if (nextStep >= scaleFactor) {
                seekBar.setProgress(index);
                break;
            }
        }
    }
}
