/*
 * Shows an autocomplete list of color ids taken from the application's unused colors, displays
 * each by its color name, passes a picked color to a listener and then empties the typed filter.
 * Completions only appear after setColorSelectedListener, since that is where the adapter is
 * installed.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * A special AutoCompleteTextView for colors.  The completions are colors, but
 * the editor text that contains the user's filter string is cleared after a
 * selection.
 */
public class ColorAutoCompleteTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {
    private final CrossStitchEditorApplication application;
    
    public interface ColorSelectListener {
        void onColorSelected(Integer color);
    }

    public ColorAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        application = (CrossStitchEditorApplication)getContext().getApplicationContext();
    }

    public void setColorSelectedListener(final ColorSelectListener listener) {
        Context context = getContext();

        final SortedColorAdapter adapter = new SortedColorAdapter(context,
            CrossStitchEditorApplication.getUnusedColorIds(),
            context.getResources().getColor(R.color.weak_text_color));
        setAdapter(adapter);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Items are Integer color ids; any exception from the cast or the listener is
                    // swallowed, which also skips clearing the filter text.
                    Integer color = (Integer)adapter.getItem(position);
                    listener.onColorSelected(color);
                    setText("");
                } catch (Exception e) {}
            }
        });
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // On selection the field is filled with the color's name rather than its id, and the click
        // handler then clears it.
        return application.getColorName((Integer) selectedItem);
    }
}
