/*
 * Hosts the design canvas (DesignView) inside nested horizontal and vertical scroll views and
 * drives it from a set of floating buttons: a main button that expands or collapses ten tool
 * buttons plus undo, redo and center buttons. A tool chosen from a tool button or an options menu
 * entry is stored as an index in selectedTool, the dial collapses, and the index is passed to
 * DesignView. The main button then mirrors the selected tool's icon, themed and tinted with the
 * application's selected color for color tools. The public update*Icon methods change per-tool
 * icons and record them in each button's tag, so collapsing can restore them. Undo and redo run on
 * a background AsyncTask under the application's saving flag, and scroll offsets are forwarded to
 * DesignView as they change; onCreateView must run first, because the icon and dial methods rely
 * on the buttons it looks up.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * Created through newInstance so that onAttach can read the section number argument; the hosting
 * activity must be a MainActivity.
 */
public class DesignFragment extends Fragment {
    // options menu item IDs
    private int[] menuItemIds = new int[] {
            R.id.menu_action_pick_color,
            R.id.menu_action_draw_stitch_continuous,
            R.id.menu_action_draw_stitch_individual,
            R.id.menu_action_tools_more
    };

    // actions buttons state
    private boolean toolsExpanded = false;

    // spacing between fab buttons
    private float buttonSpacing = 50.f;

    // currently selected tool
    private int selectedTool = 0;

    // FloatingActionButtons
    private FloatingActionButton mainFab = null;
    /**
     * Ten tool slots indexed the same way as selectedTool; onCreateView fills each one from the
     * view id named tool<i>_fab, and the update*Icon methods address slots 5 to 8 by fixed index.
     */
    private FloatingActionButton[] toolFabs = new FloatingActionButton[10];
    private FloatingActionButton undoFab = null;
    private FloatingActionButton redoFab = null;
    private FloatingActionButton centerFab = null;

    /**
     * Null until onCreateView finds it; several callbacks check it before forwarding tool, zoom,
     * scroll and redraw requests.
     */
    private DesignView designView = null;

    /**
     * A single listener instance is shared by the observers of both scroll views; it is attached
     * on a scroll view's first touch, not at creation, and removed again in onDestroyView.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

    public DesignFragment() {
        // required empty constructor
    }

    /**
     * The index is recorded before collapsing, so it survives even if collapseTools throws a
     * NullPointerException, for example when it runs before mainFab is set; DesignView is told
     * only when it exists.
     */
    private void selectTool(int toolIndex) {
        try {
            selectedTool = toolIndex;
            collapseTools();

            if (designView != null) {
                designView.setTool(selectedTool);
            }
        } catch (NullPointerException ignored) {
        }
    }

    // sets a tool's icon and updates the main fab icon if necessary
    private void setToolIcon(int toolIndex, int icon) {
        // Indexes outside the ten slots are ignored.
        if (toolIndex < 0 || toolIndex >= toolFabs.length) {
            return;
        }

        // update tool icon
        toolFabs[toolIndex].setImageResource(icon);
        // The tag keeps the resource id, because collapseTools needs an id rather than a drawable
        // to find the matching _bright variant later.
        toolFabs[toolIndex].setTag(icon);

        // update main button icon, if necessary
        if (selectedTool == toolIndex) {
            Integer selectedColor = CrossStitchEditorApplication.getSelectedColor();
            int mainIcon;
            // A color of 0 keeps the plain icon; any other color picks a themed variant through
            // resolveThemedIcon, and the tint is left unchanged here.
            if (selectedColor != 0) {
                mainIcon = resolveThemedIcon(icon, selectedColor);
            } else {
                mainIcon = icon;
            }

            mainFab.setImageResource(mainIcon);
        }
    }

    /**
     * Fans the non-selected tool buttons out along one axis and undo, redo and center along the
     * other, then refreshes the icons that depend on saved tool options.
     */
    private void expandTools() {

        toolsExpanded = true;

        // Portrait spreads the tools vertically and the three action buttons horizontally; any
        // other orientation swaps the axes.
        boolean isVertical = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // translate buttons
        int ti = 0;
        // ti counts only the buttons that move, so the selected one leaves no gap. With
        // selectedTool 2 and buttonSpacing -50, tools 0, 1, 3 and 9 land at -50, -100, -150 and
        // -450.
        for (int i = 0; i < toolFabs.length; ++i) {
            if (i != selectedTool) {
                if (isVertical) {
                    toolFabs[i].animate().translationY(buttonSpacing * (++ti));
                } else {
                    toolFabs[i].animate().translationX(buttonSpacing * (++ti));
                }
            }
        }

        // The negative spacing computed in onCreateView moves these toward the left or top, at
        // one, two and three spacings from the main button.
        if (isVertical) {
            redoFab.animate().translationX(buttonSpacing);
            undoFab.animate().translationX(buttonSpacing * 2);
            centerFab.animate().translationX(buttonSpacing * 3);
        } else {
            redoFab.animate().translationY(buttonSpacing);
            undoFab.animate().translationY(buttonSpacing * 2);
            centerFab.animate().translationY(buttonSpacing * 3);
        }

        // update stitch and shape tool icons for the expanded set
        updateStitchIcon(StitchTypeFragment.currentType());
        // A throwaway ShapeDrawer only carries the saved shape and fill mode into updateShapeIcon.
        ShapeDrawer d = new ShapeDrawer();
        d.setShape(ShapeOptionsFragment.loadDrawMode());
        d.setFillMode(ShapeOptionsFragment.loadFillMode());
        updateShapeIcon(d);

        updateClipboardIcon(CopyPasteFragment.getCurrentMode());
    }

    /**
     * Pulls the dial back and rebuilds the main button so it shows the selected tool, themed and
     * tinted for color tools.
     */
    private void collapseTools() {
        toolsExpanded = false;
        // A main button shifted sideways means setActionsHidden(false) pushed the whole group
        // away; in that case the other buttons keep that offset instead of snapping back to 0.
        boolean touching = (mainFab.getTranslationX() == 0f);
        if (touching) {
            for (int i = 0; i < toolFabs.length; ++i) {
                toolFabs[i].animate().translationY(0);
                toolFabs[i].animate().translationX(0);
            }
            undoFab.animate().translationY(0);
            undoFab.animate().translationX(0);
            redoFab.animate().translationY(0);
            redoFab.animate().translationX(0);
            centerFab.animate().translationY(0);
            centerFab.animate().translationX(0);
        }

        // The main button first takes the tool button's current drawable with the default tint;
        // only color tools with a nonzero selected color get further changes.
        if (selectedTool >= 0 && selectedTool < toolFabs.length) {
            mainFab.setImageDrawable(toolFabs[selectedTool].getDrawable());
            mainFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(
                    R.color.default_fab_color)));

            // set to selected color if appropriate
            if ((selectedTool >= DesignView.Tool.PICK_COLOR.ordinal()
                    && selectedTool <= DesignView.Tool.DRAW_SHAPE.ordinal()) ||
                    selectedTool == DesignView.Tool.DRAW_TEXT.ordinal()) {
                // This is reached only for tools whose ordinal lies from PICK_COLOR to DRAW_SHAPE,
                // or equals DRAW_TEXT.
                Integer selectedColor = CrossStitchEditorApplication.getSelectedColor();

                if (selectedColor != 0) {
                    Object tag = toolFabs[selectedTool].getTag();

                    int selectedIcon;
                    // With no tag, setToolIcon has never run for this slot, so the default
                    // drawable is looked up by name, for example tool3 for slot 3.
                    if (tag == null) {
                        String toolIconName = "tool" + selectedTool;
                        String packageName = getContext().getPackageName();
                        selectedIcon = getResources().getIdentifier(toolIconName, "drawable",
                                packageName);
                    } else {
                        selectedIcon = (Integer)tag;
                    }

                    // resolve themed icon
                    selectedIcon = resolveThemedIcon(selectedIcon, selectedColor);

                    mainFab.setImageResource(selectedIcon);
                    // The value 16777216 is tinted with the default fab color; every other nonzero
                    // color tints the button with itself.
                    mainFab.setBackgroundTintList(ColorStateList.valueOf(
                            selectedColor == 16777216 ?
                                    getResources().getColor(R.color.default_fab_color)
                                    : selectedColor));
                }
            }
        }

        // on Lollipop or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A high elevation keeps the main button drawn above the tool buttons stacked under
            // it.
            mainFab.setTranslationZ(100);
        }
    }

    /**
     * The section number stored here is read in onAttach to set the activity title.
     */
    public static DesignFragment newInstance(int sectionNumber) {
        DesignFragment fragment = new DesignFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Applies a newly chosen color to the main button, but only for color tools; the icon comes
     * from the default tool<i> drawable indexed by selectedTool, not from any tag set by
     * setToolIcon.
     */
    public void updateColorIcon(Integer color) {
        // only update icons for color-related tools
        if ((selectedTool >= DesignView.Tool.PICK_COLOR.ordinal() &&
                selectedTool <= DesignView.Tool.DRAW_SHAPE.ordinal()) ||
                selectedTool == DesignView.Tool.DRAW_TEXT.ordinal()) {
            // resolve proper icon for selected tool
            int[] resIds = new int[] {
                    R.drawable.tool0,
                    R.drawable.tool1,
                    R.drawable.tool2,
                    R.drawable.tool3,
                    R.drawable.tool4,
                    R.drawable.tool5,
                    R.drawable.tool6,
                    R.drawable.tool7,
                    R.drawable.tool8,
                    R.drawable.tool9
            };

            // update main fab icon and color
            mainFab.setImageResource(resolveThemedIcon(resIds[selectedTool], color));
            // Both 0 and 16777216 fall back to the default tint.
            mainFab.setBackgroundTintList(ColorStateList.valueOf(
                    (color != 0 && color != 16777216) ? color
                            : getResources().getColor(R.color.default_fab_color)));

            // update recent colors view
            if (selectedTool == DesignView.Tool.PICK_COLOR.ordinal()) {
                // The color joins the recent colors view only while the picker tool is selected;
                // the view is searched from the root view and skipped if it is absent.
                RecentColorsView recentColorsView =
                        getView().getRootView().findViewById(
                                R.id.recent_colors_view);
                if (recentColorsView != null) {
                    recentColorsView.addRecentColor(color);
                }
            } else if (selectedTool == DesignView.Tool.DRAW_SHAPE.ordinal()) {
                // update shape icon
                ShapeDrawer d = new ShapeDrawer();
                // Re-applying the shape icon also re-themes the main button with the new color
                // through setToolIcon when slot 5 is the selected one.
                d.setShape(ShapeOptionsFragment.loadDrawMode());
                d.setFillMode(ShapeOptionsFragment.loadFillMode());
                updateShapeIcon(d);
            }
        }
    }

    /**
     * Any mode other than MARK_STITCH shows tool7_none; the main button changes too only if slot 7
     * is selected.
     */
    public void updateMarkIcon(CompletenessFragment.CompletenessMode mode) {
        setToolIcon(7, mode == CompletenessFragment.CompletenessMode.MARK_STITCH ?
                2131231551 :
                R.drawable.tool7_none);
    }

    // update copy/paste tool icon
    public void updateClipboardIcon(CopyPasteFragment.CopyPasteMode mode) {
        int icon;
        switch (mode) {
            case COPY:
                icon = R.drawable.tool8_copy;
                break;
            case CUT:
                icon = R.drawable.tool8_cut;
                break;
            case PASTE:
                icon = R.drawable.tool8_paste;
                break;
            default:
                return; // tool icon doesn't change
        }

        setToolIcon(8, icon);
    }

    /**
     * Moves every button, the main one included, to a common horizontal offset and clears all
     * vertical offsets, which also collapses the dial. true gives offset 0, while false gives
     * fab_size plus two fab_spacing, for example 56 + 2 × 16 = 88 px to the right.
     */
    public void setActionsHidden(boolean hidden) {
        toolsExpanded = false;
        int maxWidth = hidden ? 0 : (int)getResources().getDimension(R.dimen.fab_size)
                + (int)getResources().getDimension(R.dimen.fab_spacing) * 2;

        mainFab.animate().translationY(0);
        mainFab.animate().translationX(maxWidth);

        for (int i = 0; i < toolFabs.length; ++i) {
            toolFabs[i].animate().translationY(0);
            toolFabs[i].animate().translationX(maxWidth);
        }

        undoFab.animate().translationY(0);
        undoFab.animate().translationX(maxWidth);
        redoFab.animate().translationY(0);
        redoFab.animate().translationX(maxWidth);
        centerFab.animate().translationY(0);
        centerFab.animate().translationX(maxWidth);
    }

    /**
     * Uses the same pattern for the recent colors view, but shifted left: true keeps it at 0, and
     * false moves it by recent_colors_width plus two fab_spacing. Nothing happens when the view
     * isn't in the hierarchy.
     */
    public void moveRecentColorsView(boolean hidden) {
        // get recent color view
        RecentColorsView v = getView().getRootView().findViewById(
                R.id.recent_colors_view);
        if (v == null) {
            return;
        }

        // move recent colors view
        int pos = hidden ? 0 : (int)getResources().getDimension(R.dimen.recent_colors_width)
                + (int)getResources().getDimension(R.dimen.fab_spacing) * 2;
        v.animate().translationY(0);
        v.animate().translationX(-pos);
    }

    /**
     * Slot 5 shows an empty or filled rectangle or ellipse, with BORDER meaning empty; any other
     * shape uses the generic tool5 icon.
     */
    public void updateShapeIcon(ShapeDrawer d) {
        int icon;
        switch (d.getShape()) {
            case RECTANGLE:
                icon = d.getFillMode() == ShapeDrawer.FillMode.BORDER ? R.drawable.tool5_rect_empty :
                        R.drawable.tool5_rect_filled;
                break;
            case ELLIPSE:
                icon = d.getFillMode() == ShapeDrawer.FillMode.BORDER ? R.drawable.tool5_ellipse_empty :
                        R.drawable.tool5_ellipse_filled;
                break;
            default:
                icon = R.drawable.tool5;
                break;
        }

        setToolIcon(5, icon);
    }

    /**
     * Slot 6 picks a marked or unmarked half-left, half-right or full cross icon from the stitch
     * type and StitchTypeFragment's current mode; other types use one fixed resource id.
     */
    public void updateStitchIcon(Stitch.StitchType stitchType) {
        int icon;
        StitchTypeFragment.StitchTypeMode mode = StitchTypeFragment.currentMode();
        switch (stitchType) {
            case HalfLeft:
                icon = mode == StitchTypeFragment.StitchTypeMode.MARK_STITCH ?
                        R.drawable.tool6_half_marked_left : R.drawable.tool6_half_unmarked_left;
                break;
            case HalfRight:
                icon = mode == StitchTypeFragment.StitchTypeMode.MARK_STITCH ?
                        R.drawable.tool6_half_marked_right : R.drawable.tool6_half_unmarked_right;
                break;
            case Cross:
                icon = mode == StitchTypeFragment.StitchTypeMode.MARK_STITCH ?
                        R.drawable.tool6_full_marked : R.drawable.tool6_full_unmarked;
                break;
            default:
                icon = 2131231626;
                break;
        }

        setToolIcon(6, icon);
    }

    /**
     * Returns a drawable named like the given one plus _bright if it exists, and otherwise the
     * given id. The _bright name is tried when the color is nonzero with a brightness under 200,
     * or when it equals 16777216. For example, tool3 with a color of brightness 80 looks up
     * tool3_bright; if no such drawable exists, getIdentifier gives 0 and tool3 is returned.
     */
    int resolveThemedIcon(int tentativeResId, Integer color) {
        int luminance = SortedColorAdapter.brightness(color);
        try {
            Resources r = getResources();
            // try to get needed resource name
            String resName = color != 0 && (luminance < 200) || color == 16777216 ?
                    r.getResourceEntryName(tentativeResId) + "_bright" :
                    r.getResourceEntryName(tentativeResId);
            // The thrown exception only jumps to the catch block, which returns the given id.
            if (color == 16777216 &&
                    (selectedTool == DesignView.Tool.PICK_COLOR.ordinal() ||
                            selectedTool == DesignView.Tool.DRAW_TEXT.ordinal())) {
                throw new Exception(); // keep the regular icon for the picker and text tools
            }

            // attempt to get proper icon
            String packageName = getContext().getPackageName();
            int dstIcon = r.getIdentifier(resName, "drawable", packageName);
            return dstIcon != 0 ? dstIcon : tentativeResId;
        } catch (Exception ignored) {
            // Any other failure, such as an id with no resource entry name, also returns the given
            // id.
            return tentativeResId;
        }
    }

    /**
     * Requires the host to be a MainActivity and the section_number argument from newInstance;
     * otherwise the cast or the read fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).updateTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the menu entries get no listeners.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // add click listeners to menu entries
        for (int i = 0; i < menuItemIds.length; ++i) {
            final int id = menuItemIds[i];
            final int position = i;
            MenuItem menuItem = menu.findItem(id);
            // Entries missing from the menu are skipped; each found entry is made visible and
            // given a listener that captures its id and position.
            if (menuItem != null) {
                menuItem.setVisible(true);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // The last entry toggles the right-hand tools drawer rather than
                            // choosing a tool.
                            if (id == R.id.menu_action_tools_more) {
                                DrawerLayout drawer = getActivity().findViewById(
                                        R.id.drawer_layout_ppm);
                                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                                    drawer.closeDrawer(Gravity.RIGHT);
                                } else {
                                    drawer.openDrawer(Gravity.RIGHT);
                                }
                            } else {
                                // Positions 0 and 1 map to tools 1 and 2, and the
                                // individual-stitch entry at position 2 maps to tool 4.
                                selectTool(id == R.id.menu_action_draw_stitch_individual ?
                                        position + 2 : position + 1);
                            }
                        } catch (Exception ignored) {
                            // An exception, such as a missing drawer, reports the click as not
                            // handled.
                            return false;
                        }
                        return true;
                    }
                });
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Finds and wires every button, computes the fan spacing and restores the saved scroll
        // offsets; the other methods need the views found here.
        View rootView = inflater.inflate(R.layout.fragment_design, container, false);
        designView = rootView.findViewById(R.id.designView);

        // get screen size
        Point s = CrossStitchEditorApplication.getScreenSize();

        int margin = (int)getResources().getDimension(R.dimen.fab_spacing);
        // The longer screen side minus margins is split among twelve buttons (ten tools plus two),
        // capped by max_fab_spacing, and negated so the fans open toward the top or left. For
        // example, 1080 × 1920 with a 32 px margin gives max(1016, 1856) / 12 = 154, and a cap of
        // 120 makes the spacing -120.
        int maxSize = Math.max(s.x - margin * 2, s.y - margin * 2);
        int buttonCount = 2 + toolFabs.length;
        buttonSpacing = -Math.min(maxSize / buttonCount,
                getResources().getDimension(R.dimen.max_fab_spacing));

        // create a FAB for undo action
        undoFab = rootView.findViewById(R.id.fab_undo);

        undoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored unless the application's isNotSaving check passes;
                // UndoRedoTask raises the saving flag while it runs.
                if (!CrossStitchEditorApplication.isNotSaving()) {
                    return;
                }

                new UndoRedoTask(getActivity(), UndoRedoAction.UNDO).execute();
            }
        });

        // create a FAB for redo action
        redoFab = rootView.findViewById(R.id.fab_redo);

        redoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CrossStitchEditorApplication.isNotSaving()) {
                    return;
                }

                new UndoRedoTask(getActivity(), UndoRedoAction.REDO).execute();
            }
        });

        // create FAB to center canvas
        centerFab = rootView.findViewById(R.id.fab_center);

        centerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (designView != null) {
                    designView.zoomTo(DesignView.baseScale, null);
                }
            }
        });

        CrossStitchEditorApplication ea = (CrossStitchEditorApplication)
                getActivity().getApplicationContext();
        // The application holds the undo and redo buttons so that updateUndoRedoButtons, called
        // here and after each undo or redo, can act on them.
        ea.setUndoButton(undoFab);
        ea.setRedoButton(redoFab);
        ea.updateUndoRedoButtons();

        // create main fab
        mainFab = rootView.findViewById(R.id.fab_main);

        // create tool FABs
        for (int i = 0; i < toolFabs.length; ++i) {
            // get resource name and id
            String resName = "tool" + i + "_fab";
            String packageName = getContext().getPackageName();
            // Ids are resolved by name, from tool0_fab to tool9_fab; a view that can't be found
            // triggers the fatal error path.
            int resId = getResources().getIdentifier(resName, "id", packageName);

            // get fab view
            toolFabs[i] = rootView.findViewById(resId);
            if (toolFabs[i] == null) {
                CrossStitchEditorApplication.showFatalErrorAndExit(
                        getString(R.string.cant_initialize_fab_buttons),
                        android.R.drawable.stat_sys_warning);
            }

            // A named local class stores each loop index in its own field, so every button selects
            // its own slot.
            class ToolButtonClickListener implements View.OnClickListener {
                private final int buttonIndex;

                ToolButtonClickListener(int buttonIndex) {
                    this.buttonIndex = buttonIndex;
                }

                @Override
                public void onClick(View view) {
                    selectTool(buttonIndex);
                }
            }

            toolFabs[i].setOnClickListener(new ToolButtonClickListener(i));
        }

        // add click listener to main fab
        mainFab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!toolsExpanded) {
                    expandTools();
                } else {
                    collapseTools();
                }
            }
        });

        // listen to scrolling
        final HorizontalScrollView horizontalScroll = rootView.findViewById(
                R.id.design_h_scroll);
        final ScrollView verticalScroll = rootView.findViewById(R.id.design_v_scroll);

        // on scroll listener
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            // These are the last forwarded offsets; tree observers report scroll changes from any
            // view in the tree, so DesignView is told only about real changes.
            private int lastX = 0;
            private int lastY = 0;
            @Override
            public void onScrollChanged() {
                // The pair combines the horizontal scroller's X with the vertical scroller's Y,
                // because each scroll view moves along one axis only.
                int x = horizontalScroll.getScrollX();
                int y = verticalScroll.getScrollY();
                if (lastX != x || lastY != y) {
                    lastX = x;
                    lastY = y;
                    if (designView != null) {
                        designView.setScrollPosition(Pair.create(lastX, lastY));
                    }
                }
            }
        };

        // Registration is lazy: the first touch adds the shared listener to this view's tree
        // observer. Later touches do nothing while that observer is alive; once it has died, the
        // listener is removed from the current observer and added to it again. Returning false
        // leaves the touch to the scroll view.
        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
            ViewTreeObserver vto = null;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (vto != null) {
                    if (vto.isAlive()) {
                        return false;
                    } else {
                        horizontalScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    }
                }

                vto = horizontalScroll.getViewTreeObserver();
                vto.addOnScrollChangedListener(scrollListener);

                return false;
            }
        });

        // The vertical scroller uses the same lazy registration, with its own observer reference.
        verticalScroll.setOnTouchListener(new View.OnTouchListener() {
            ViewTreeObserver vto = null;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (vto != null) {
                    if (vto.isAlive()) {
                        return false;
                    } else {
                        verticalScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    }
                }

                vto = verticalScroll.getViewTreeObserver();
                vto.addOnScrollChangedListener(scrollListener);

                return false;
            }
        });

        // set initial scrolling position after a delay
        designView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A view holds posted work until it is attached to a window, so the saved
                // DesignView.savedScroll offsets are applied no earlier than that, not during
                // onCreateView.
                horizontalScroll.setScrollX(DesignView.savedScroll.first);
                verticalScroll.setScrollY(DesignView.savedScroll.second);

                // redraw the visible part of the design
                Rect r = new Rect();
                designView.getLocalVisibleRect(r);
                designView.invalidate(r);
            }
        }, 0);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // lay the expanded tools out again for the new orientation
        if (toolsExpanded) {
            // Collapsing clears the offsets on both axes when the buttons aren't pushed aside, so
            // expandTools, which sets only the axes for the new orientation, leaves no stale
            // offset behind.
            collapseTools();
            expandTools();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both preferences default to true, which keeps the buttons and the recent colors view at
        // offset 0.
        SharedPreferences appPrefs = ((CrossStitchEditorApplication)getContext().
                getApplicationContext()).getAppPreferences();

        // hide/show actions button
        setActionsHidden(appPrefs.getBoolean("currentActionSwitch", true));

        // hide/show recent colors view
        moveRecentColorsView(appPrefs.getBoolean("recentColorsViewSwitch", true));

        Activity a = getActivity();
        // The remaining steps need an activity and stop quietly if the fragment has none;
        // invalidating the menu runs onCreateOptionsMenu again to reattach the listeners.
        if (a == null) {
            return;
        }

        // update options menu
        a.invalidateOptionsMenu();

        // The tools drawer fragment is a child of this fragment; if present, it is handed the
        // drawer layout to open once.
        ToolsDrawerFragment t = (ToolsDrawerFragment)getChildFragmentManager().findFragmentById(
                R.id.tools_drawer_fragment);
        if (t != null) {
            t.openDrawerOnce((DrawerLayout)a.findViewById(R.id.drawer_layout_ppm));
        }
    }

    /**
     * Selects which application history call UndoRedoTask makes.
     */
    private enum UndoRedoAction {
        UNDO,
        REDO
    }

    /**
     * Runs one undo or redo off the main thread: onPreExecute raises the saving flag and shows a
     * modal, non-cancelable spinner, doInBackground calls the application, and onPostExecute
     * redraws, clears the flag and refreshes the buttons.
     */
    private class UndoRedoTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;
        private UndoRedoAction action;
        private Context context = null;
        private CrossStitchEditorApplication editorApplication = null;

        /**
         * Must be built while the fragment is attached, because it reaches the application through
         * getActivity().
         */
        public UndoRedoTask(Context context, UndoRedoAction action) {
            this.context = context;
            this.action = action;

            editorApplication = (CrossStitchEditorApplication)
                    getActivity().getApplicationContext();
        }

        /**
         * Always reports success; the application call is the only work done off the main thread.
         */
        protected Boolean doInBackground(Void... voids) {
            switch (action) {
                case UNDO:
                    editorApplication.undo();
                    break;
                case REDO:
                    editorApplication.redo();
                    break;
            }

            return true;
        }

        protected void onPostExecute(Boolean success) {
            if (success && designView != null) {
                designView.markDirty();
            }
            // The saving flag is cleared even if the dialog was never shown.
            editorApplication.setSaving(false);
            editorApplication.updateUndoRedoButtons();

            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity has gone; the exception is logged and
            // ignored.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        protected void onPreExecute() {
            CrossStitchEditorApplication.runGarbageCollection();

            // make sure context is not null
            if (context == null) {
                // Without a context, the task runs with no dialog and never raises the saving
                // flag, yet onPostExecute still clears it.
                Log.e("mContext", "mContext is null!");
                return;
            }

            // resolve dialog title
            String dialogTitle = "";
            switch (action) {
                case UNDO:
                    dialogTitle = getString(R.string.undo_progress_title);
                    break;
                case REDO:
                    dialogTitle = getString(R.string.redo_progress_title);
                    break;
            }

            // The flag stays raised until onPostExecute clears it.
            editorApplication.setSaving(true);

            progressDialog = ProgressDialog.show(context,
                    dialogTitle,
                    context.getString(R.string.please_wait), true, false);

        }
    }

}
