/*
 * Shows and stores a completeness mode (mark stitch or mark area) and offers two buttons that
 * either mark the whole design complete or reset it. The mode lives in the default shared
 * preferences under the key "CompletenessMode". Clicking a mode button commits the new value, and
 * then updateCompletenessLabel reads it back, shows the matching text and reports the mode to the
 * host activity through the listener interface. The listener is taken in onAttach and cleared in
 * onDetach. onCreateView must set rootView before the first label update, and the static getter
 * lets other code read the mode without an instance.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class CompletenessFragment extends Fragment {
    public enum CompletenessMode {
    	MARK_STITCH,
    	MARK_AREA
    }
    
    public interface CompletenessModeListener {
        public void onCompletenessModeChanged(CompletenessMode mode);
    }
    
    private CompletenessModeListener callback;
    private View rootView = null;

    /**
     * Maps the stored name back to an enum constant and falls back to MARK_AREA when nothing is
     * stored yet. Enum.valueOf throws IllegalArgumentException for a string that names no
     * constant, so the value must always be written from a constant's toString, as the click
     * handlers do.
     */
    public static CompletenessMode getCompletenessMode() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        return CompletenessMode.valueOf(sharedPrefs.getString("CompletenessMode", CompletenessMode.MARK_AREA.toString()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(context instanceof Activity)) {
        	// A context that is not an Activity leaves callback unset, so it stays null.
        	return;
        }
        
        // The cast fails when the activity does not implement CompletenessModeListener, and the
        // exception is rethrown with a clearer message.
        try {
        	callback = (CompletenessModeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement CompletenessActionChangedCallback.");
        }
    }

    private void updateCompletenessLabel() {
        // Before onCreateView has run there is no layout and no label to set.
        if (rootView == null) {
            return;
        }

        TextView textView = rootView.findViewById(R.id.textView_StitchingVision);

        // Reads the preference instead of taking the mode as a parameter, so the label and the
        // listener always get the value that was last committed.
        CompletenessMode completenessMode = getCompletenessMode();
        
        switch(completenessMode) {
	        case MARK_STITCH:
	        	textView.setText(getContext().getResources().getString(R.string.completeness_mode_stitch));
	        	break;
	        	
	        case MARK_AREA:
	        	textView.setText(getContext().getResources().getString(R.string.completeness_mode_area));
                break;
        	default:
        		break;
        }

        // Notify current mode
        callback.onCompletenessModeChanged(completenessMode);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_completeness, container, false);
        
        // Complete all
        // Handle RadioButton - 'Complete All'
        RadioButton radioButton = this.rootView.findViewById(R.id.completeAll);
        
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searches from the window's root view because the design view lies outside this
                // fragment's own layout. If it is not found, the click does nothing.
                DesignView designView = getView().getRootView().findViewById(R.id.designView);
                
                if (designView == null) {
                	return;
                }
                
                designView.setCompleteAll(true);
            }
        });
        
        // Reset all
        // Handle RadioButton - 'Reset All'
        radioButton = this.rootView.findViewById(R.id.resetAll);
        
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DesignView designView = getView().getRootView().findViewById(R.id.designView);
                
                if (designView == null) {
                	return;
                }
                
                designView.setCompleteAll(false);
            }
        });
        
        // Completeness action
        // Fill completeness action field
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                
        CompletenessMode completenessMode = getCompletenessMode();
        
        // Handle RadioButton - 'Mark Stitch'
        radioButton = this.rootView.findViewById(R.id.radioButton_MarkStitch);
        
        // Checks only the button that matches the stored mode, so the initial radio state agrees
        // with the preference.
        radioButton.setChecked(completenessMode == CompletenessMode.MARK_STITCH);
        
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit stores the value before updateCompletenessLabel reads it back through
                // getCompletenessMode, so the label and the listener see the new mode rather than
                // the old one.
                if (((RadioButton)view).isChecked()) {
                    sharedPrefs.edit().putString("CompletenessMode", CompletenessMode.MARK_STITCH.toString()).commit();
                    updateCompletenessLabel();
                }
            }
        });
        
        // Handle RadioButton - 'Mark Area'
        radioButton = this.rootView.findViewById(R.id.radioButton_MarkArea);
        
        radioButton.setChecked(completenessMode == CompletenessMode.MARK_AREA);
        
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((RadioButton)view).isChecked()) {
                    sharedPrefs.edit().putString("CompletenessMode", CompletenessMode.MARK_AREA.toString()).commit();
                    updateCompletenessLabel();
                }
            }
        });
        
        // Runs after rootView is assigned, so the label is filled and the activity learns the mode
        // loaded from preferences as soon as the view exists.
        this.updateCompletenessLabel();
        
		return this.rootView;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference set in onAttach.
        callback = null;
    }
}
