/*
 * Shows the application's palette as a list of thread entries, with the theme name and color count
 * above it, three sort buttons, add and clear buttons, and an enable-all toggle. Dialog callbacks
 * report an adapter position, which findIndexInList maps to a palette index by id. The callback
 * then changes the application state and calls reloadList, which builds a new adapter and sorts it
 * again with currentSort. The chosen comparator is static, so it is shared by all instances and
 * persists when the view is rebuilt.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StitchListFragment extends Fragment implements ColorSelectListener,
        IconPickerDialog.IconPickerListener, RenameDialog.OnBadgeChangeListener, OnColorChangeListener {


    /**
     * Each comparator orders ascending by subtracting the two keys. For example, counts 7 and 3
     * give 4, so the entry with 3 comes first.
     */
    private static Comparator<ThreadEntry> sortByPosition =
            (a, b) -> a.getNameNumber() - b.getNameNumber();

    private static Comparator<ThreadEntry> sortByCount =
            (a, b) -> a.getCount() - b.getCount();

    /**
     * Orders by the brightness value that SortedColorAdapter computes from each entry id.
     */
    private static Comparator<ThreadEntry> sortByCode =
            (a, b) -> SortedColorAdapter.brightness(a.getId()) - SortedColorAdapter.brightness(b.getId());

    /**
     * Static, so a sort picked in one view is applied again by onCreateView and reloadList. Its
     * identity selects which sort button is shown as selected.
     */
    private static Comparator<ThreadEntry> currentSort = sortByPosition;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static StitchListFragment newInstance(int sectionNumber) {
        // The section number is kept in the arguments so onAttach can pass it to
        // MainActivity.updateTitle.
        StitchListFragment fragment = new StitchListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs an attached activity and an existing view. It replaces the adapter with a fresh one
     * built over the palette, then sorts again, so the list never shows the new data unsorted.
     */
    final void reloadList(){
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();
        ListView listView = getView().findViewById(R.id.content_list);
        listView.setAdapter(new ThreadListAdapter(getActivity(), application.getPalette()));
        applySort(getView(), currentSort);
    }

    /**
     * Sorts the adapter's item list in place and calls notifyDataSetChanged to redraw the rows.
     * Exactly one of the three buttons ends up selected. For example, sortByCount selects only
     * btn_sort_amount.
     */
    private void applySort(View view, Comparator<ThreadEntry> sort){
        currentSort = sort;
        ListView listView = view.findViewById(R.id.content_list);
        ThreadListAdapter adapter = (ThreadListAdapter) listView.getAdapter();
        Collections.sort(adapter.getItems(), currentSort);
        adapter.notifyDataSetChanged();
        ImageButton button = view.findViewById(R.id.btn_sort_position);
        button.setSelected(currentSort == sortByPosition);
        button = view.findViewById(R.id.btn_sort_color);
        button.setSelected(currentSort == sortByCode);
        button = view.findViewById(R.id.btn_sort_amount);
        button.setSelected(currentSort == sortByCount);
    }

    /**
     * Translates a position in the sorted list into the matching palette index by comparing ids.
     * For example, if the entry at position 0 has the id found at palette index 3, it returns 3.
     * Integer.MIN_VALUE is the sentinel for a detached fragment or an id that isn't found, and
     * every caller checks for it.
     */
    private int findIndexInList(int position){
        if(getActivity() == null || getView() == null){
            return Integer.MIN_VALUE;
        }

        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();
        ListView listView = getView().findViewById(R.id.content_list);
        ThreadListAdapter adapter = (ThreadListAdapter) listView.getAdapter();
        Integer id = adapter.getItems().get(position).getId();
        List<ThreadEntry> palette = application.getPalette();
        for(int index = 0; index < palette.size(); index++){
            if(palette.get(index).getId() == id){
                return index;
            }
        }
        return  Integer.MIN_VALUE;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, and the arguments must have been set, as newInstance
        // does.
        super.onAttach(activity);
        ((MainActivity) activity).updateTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void renameItem(int position, String name) {
        // Rename, color change and icon change all follow the same pattern: map the position to a
        // palette index, do nothing on the sentinel, update the application, then reload.
        int index = findIndexInList(position);
        if(index == Integer.MIN_VALUE){
            return;
        }
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();
        application.setLabelAt(index, name);
        reloadList();
    }

    @Override
    public void onColorChanged(int position, Integer newColor) {
        int index = findIndexInList(position);
        if(index == Integer.MIN_VALUE){
            return;
        }
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();
        application.replaceColor(index, newColor);
        reloadList();
    }

    @Override
    public void onIconChosen(int position, Drawable drawable) {
        int index = findIndexInList(position);
        if(index == Integer.MIN_VALUE){
            return;
        }
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();
        application.setIconAt(index, drawable);
        reloadList();
    }

    @Override
    public void onColorsSelected(List<Integer> selectedColors) {
        // An empty selection leaves the palette and the list untouched.
        if (selectedColors.isEmpty()) {
            return;
        }
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();

        application.addColors(selectedColors);
        reloadList();
        ListView listView = getView().findViewById(R.id.content_list);
        List<ThreadEntry> items = ((ThreadListAdapter)listView.getAdapter()).getItems();
        // After reloading and sorting, this scrolls to the row whose id matches the first selected
        // color and stops at the first match.
        for(int i = 0; i< items.size(); i++){
            ThreadEntry entry = items.get(i);
            if(entry.getId() == selectedColors.get(0)){ //Select the first added color
                listView.setSelection(i);
                break;
            }
        }
        // Redraws the rows, then updates the header, because adding colors changes the palette
        // size and the theme name that is shown.
        listView.invalidateViews();
        TextView viewSymbolCount = getView().findViewById(R.id.text_symbols_count);
        viewSymbolCount.setText(String.valueOf(application.getPalette().size()));
        TextView viewName = getView().findViewById(R.id.text_name);
        viewName.setText(application.getThemeName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stitch_list,
                container, false);

        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().
                getApplicationContext();

        // Called before the adapter is built from the palette and before the sort is applied.
        application.updateColorCounts();

        final TextView countView = rootView.findViewById(R.id.text_symbols_count);
        countView.setText(String.valueOf(application.getPalette().size()));

        final TextView nameView = rootView.findViewById(R.id.text_name);
        nameView.setText(application.getThemeName());

        final ListView listView = rootView.findViewById(R.id.content_list);
        listView.setAdapter(new ThreadListAdapter(getActivity(), application.getPalette()));

        ImageButton btn = rootView.findViewById(R.id.btn_clear_design);
        // The clear listener gets the header views so its confirm step can refresh them after a
        // deletion.
        btn.setOnClickListener(new ClearClickListener(this, application, nameView, countView));

        // Inside the anonymous listener, this would mean the listener, so the dialogs get this
        // alias as their callback target.
        final StitchListFragment fragment  = this;
        btn = rootView.findViewById(R.id.btn_add_color);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the design reports busy, a toast is shown and no dialog opens.
                if (application.getDesign().isBusy()) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER,
                            getString(R.string.import_design_busy));
                    return;
                }

                // The preference defaults to true. The color finder starts from the currently
                // selected color, while the plain select dialog gets only the fragment.
                boolean useColorFinder = application.getAppPreferences().getBoolean(
                        "useColorFinder", true);
                if(useColorFinder){
                    new ColorFinderDialog(fragment, CrossStitchEditorApplication.
                            getSelectedColor()).show();
                } else {
                    new ColorSelectDialog(fragment).show();
                }
            }
        });

        btn = rootView.findViewById(R.id.btn_sort_position);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the inflated rootView captured here, since each sort button lives inside
                // it.
                applySort(rootView, sortByPosition);
            }
        });
        btn = rootView.findViewById(R.id.btn_sort_color);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySort(rootView, sortByCode);
            }
        });
        btn = rootView.findViewById(R.id.btn_sort_amount);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySort(rootView, sortByCount);
            }
        });

        ImageButton chkAll = rootView.findViewById(R.id.chk_enable_all_colors);
        // The toggle starts out selected only when the application reports that all colors are
        // active.
        chkAll.setSelected(application.areAllColorsActive());
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the toggle first, then copies its new state into every palette entry.
                v.setSelected(!v.isSelected());
                for(ThreadEntry entry: application.getPalette()){
                    entry.setEnabled(v.isSelected());
                }
                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();

                // Only the visible rows are updated directly. getChildAt counts from the first
                // visible row, so positions 5 to 9 map to children 0 to 4.
                for (int i = firstVisible; i <= lastVisible; i++) {
                    ImageButton button = listView.getChildAt(i -
                            listView.getFirstVisiblePosition()).
                            findViewById(R.id.enable_color);
                    button.setSelected(v.isSelected());
                }
            }
        });

        // Applies the static sort right away, so a rebuilt view keeps the earlier order and the
        // selected sort button.
        applySort(rootView, currentSort);

        return rootView;
    }
}
