/*
 * Drawer panel with a thumbnail of the design and five option switches. A tap on the thumbnail
 * scrolls the design view so the tapped square is centered where the edges allow; toggling a
 * switch sends an "id:checked" URI to the activity through ToolsDrawerCallbacks. Switch states are
 * loaded from the app's preferences when the view is created and saved in onPause. openDrawerOnce
 * keeps opening the drawer until a flag in the default shared preferences records that it has been
 * shown.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class ToolsDrawerFragment extends android.support.v4.app.Fragment {
    /**
     * switchIds and prefKeys are parallel: index i pairs a switch with its preference key, so both
     * must keep the same length and order.
     */
    private final int[] switchIds = new int[]{R.id.gridSwitch, R.id.colorsSwitch, R.id.iconsSwitch, R.id.currentActionSwitch, R.id.recentColorsViewSwitch};
    private final String[] prefKeys = new String[]{"gridSwitch", "colorsSwitch", "iconsSwitch", "currentActionSwitch", "recentColorsViewSwitch"};

    /**
     * Mirrors the "tool_options_learned" flag in the default shared preferences.
     */
    private boolean optionsLearned;
    private ToolsDrawerCallbacks callbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (ToolsDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ToolsDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        optionsLearned = mPrefs.getBoolean("tool_options_learned", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_options, container, false);
        final ImageView imageView = view.findViewById(R.id.toolsImage);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Returns the image origin inside the view as [y, x], vertical first: the matrix
            // translation, plus top and left padding and margin when the flag is true. The layout
            // params must be margin params for that cast to succeed.
            private int[] getImageOffset(ImageView iv, Boolean useTopAndLeftOnly) {
                // edge offset is the margins plus distance from the edge of the view in scaled pix to matrix origin
                int[] curImageOffset = new int[2];
                float[] matrixValues = new float[9];

                iv.getImageMatrix().getValues(matrixValues);

                curImageOffset[0] = (int) matrixValues[Matrix.MTRANS_Y];
                curImageOffset[1] = (int) matrixValues[Matrix.MTRANS_X];

                if (useTopAndLeftOnly) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
                    int paddingTop = iv.getPaddingTop();
                    int paddingLeft = iv.getPaddingLeft();
                    int marginTop = lp.topMargin;
                    int marginLeft = lp.leftMargin;

                    curImageOffset[0] += paddingTop + marginTop;
                    curImageOffset[1] += paddingLeft + marginLeft;
                }

                return curImageOffset;
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            public boolean onTouch(View v, MotionEvent event) {
                // Every event except a single-finger release is consumed without action; returning
                // true for the initial down is what lets the release arrive.
                if (event.getPointerCount() != 1 || v.getId() != R.id.toolsImage || event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                int[] imgOfs = getImageOffset(imageView, true);
                float[] matrixValues = new float[9];
                imageView.getImageMatrix().getValues(matrixValues);
                // Converts the touch to a thumbnail pixel, which is used as a square index: x 130
                // with a 10-pixel offset and scale 4 gives column 30.
                int tappedX = (int) ((event.getX() - imgOfs[1]) / matrixValues[Matrix.MSCALE_X]);
                int tappedY = (int) ((event.getY() - imgOfs[0]) / matrixValues[Matrix.MSCALE_Y]);
                if (tappedX < 0) tappedX = 0;
                if (tappedY < 0) tappedY = 0;
                DesignView design = getView().getRootView().findViewById(R.id.designView);
                if (design != null) {
                    Rect drawBounds = new Rect();
                    design.getGlobalVisibleRect(drawBounds);
                    // Counts the whole squares that the visible part of the design view can show.
                    int visColNum = drawBounds.width() / DesignView.getSquareSize();
                    int visRowNum = drawBounds.height() / DesignView.getSquareSize();
                    // Subtracting half the visible span puts the tapped square in the center:
                    // column 30 with 20 visible columns gives left column 20.
                    tappedX -= visColNum / 2;
                    if (tappedX < 0) {
                        tappedX = 0;
                    }
                    tappedY -= visRowNum / 2;
                    if (tappedY < 0) {
                        tappedY = 0;
                    }
                    if (imageView.getDrawable() != null) {
                        // Caps the start so the viewport does not run past the image's right or
                        // bottom edge.
                        if (tappedX > imageView.getDrawable().getIntrinsicWidth() - visColNum) {
                            tappedX = imageView.getDrawable().getIntrinsicWidth() - visColNum;
                        }
                        if (tappedY > imageView.getDrawable().getIntrinsicHeight() - visRowNum) {
                            tappedY = imageView.getDrawable().getIntrinsicHeight() - visRowNum;
                        }
                    }

                    // Square indices become pixel scroll offsets, shifted by the design view's
                    // padding.
                    int px = tappedX * DesignView.getSquareSize() + design.getPaddingLeft();
                    int py = tappedY * DesignView.getSquareSize() + design.getPaddingTop();
                    android.support.v4.app.Fragment parent = getParentFragment();
                    // Both scroll containers live in the parent fragment's view, and the design
                    // view is told the same position; without that view nothing scrolls.
                    if (parent != null && parent.getView() != null) {
                        parent.getView().findViewById(R.id.design_h_scroll).scrollTo(px, 0);
                        parent.getView().findViewById(R.id.design_v_scroll).scrollTo(0, py);
                        design.setScrollPosition(new Pair<>(px, py));
                    }
                }
                return true;
            }
        });
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Encodes the changed switch as its view id and new state, such as "<id>:true".
                Uri optionResult = Uri.parse(buttonView.getId() + ":" + isChecked);
                if (callbacks != null) {
                    callbacks.onToolOptionChanged(optionResult);
                }
            }
        };
        SharedPreferences mPrefs = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getAppPreferences();
        for (int i = 0; i < switchIds.length; i++) {
            CompoundButton toggle = view.findViewById(switchIds[i]);
            toggle.setOnCheckedChangeListener(onCheckedChangeListener);
            // Every switch defaults to on except the icons switch.
            boolean defaultValue = switchIds[i] != R.id.iconsSwitch;
            // The listener is set before the state is restored, so a restored value that differs
            // from the layout's initial state is also reported to the callbacks.
            toggle.setChecked(mPrefs.getBoolean(prefKeys[i], defaultValue));
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later switch changes are then not reported.
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences mPrefs = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getAppPreferences();
        for (int i = 0; i < switchIds.length; i++) {
            CompoundButton toggle = getView().findViewById(switchIds[i]);
            // commit writes each key synchronously on the calling thread.
            mPrefs.edit().putBoolean(prefKeys[i], toggle.isChecked()).commit();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void openDrawerOnce(DrawerLayout drawerLayout) {
        // The flag is set only after openDrawer succeeds; any exception is swallowed, leaving the
        // flag false so a later call tries again.
        if (optionsLearned) return;
        try {
            drawerLayout.openDrawer(getView(), true);
            // This flag goes to the default shared preferences read in onCreate, not to the app
            // preferences used for the switches.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tool_options_learned", true).apply();
            optionsLearned = true;
        } catch (Exception e) {
        }
    }

    public interface ToolsDrawerCallbacks {
        /**
         * Called when a tool's option has changed.
         */
        void onToolOptionChanged(Uri itemUri);
    }
}
