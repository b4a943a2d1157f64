/*
 * Robolectric tests that drive the design editor's tools through their buttons and simulated
 * touches, then check the stitches, lines, scale and preferences that result. Helpers open a tool
 * by clicking the main button and then the tool button found by resource name. Others find a
 * cell's colour or stitch by scanning every colour's stitch list, or draw the view into a bitmap
 * to read pixels. Most tests open a generated pattern with openPattern, choose a tool, set the
 * selected colour on CrossStitchEditorApplication and touch cells with drag. Several then call
 * undo and redo through the floating buttons to check that each action can be reversed.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.Window;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DesignToolsTest extends AppTestSupport {

    /**
     * Tool buttons are looked up by the name tool<index>_fab, so index must match the numbering in
     * the layout. The main button is clicked first each time to open the tool menu.
     */
    private void useTool(int index) {
        click(R.id.fab_main);
        click(activity.getResources().getIdentifier("tool" + index + "_fab", "id", activity.getPackageName()));
    }

    private Fragment toolPanel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tool_fragment_container);
    }

    /**
     * Returns the key of the first colour list that holds a stitch at (x,y). A missing cell fails
     * the test with an AssertionError instead of returning a default.
     */
    private int colorAt(int x, int y) {
        for (Integer color : app().getDesign().stitches.keySet()) {
            for (Stitch cell : app().getDesign().stitches.get(color)) {
                if (cell.first == x && cell.second == y) {
                    return color;
                }
            }
        }
        throw new AssertionError("no cell " + x + "," + y);
    }

    /**
     * Uses the same scan as colorAt but returns the stitch itself, so tests can set or read its
     * type and done mark.
     */
    private Stitch cellAt(int x, int y) {
        for (List<Stitch> cells : app().getDesign().stitches.values()) {
            for (Stitch cell : cells) {
                if (cell.first == x && cell.second == y) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell " + x + "," + y);
    }

    private void undo() {
        click(R.id.fab_undo);
    }

    private void redo() {
        click(R.id.fab_redo);
    }

    @Test
    public void mainButtonOpensTheToolsAndEachPutsItsPanelInPlace() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("navigation_drawer_learned", true).commit();
        openPattern(4, 3, 2, -1);
        FloatingActionButton pen = activity.findViewById(R.id.tool2_fab);
        // The pen button sits in place before the menu opens. After the main button is clicked and
        // a second of animation has run, it has moved.
        assertEquals(0f, pen.getTranslationY(), 0f);
        click(R.id.fab_main);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(0f, pen.getTranslationY(), 0f);

        // Expected panel class for each tool index; null marks tools 1 and 4, which put no panel
        // in the tool container.
        Class<?>[] panels = {ZoomFragment.class, null, PenWidthFragment.class, LineWidthFragment.class, null,
                ShapeOptionsFragment.class, StitchTypeFragment.class, CompletenessFragment.class, CopyPasteFragment.class,
                TextSettingsFragment.class};
        for (int tool = 0; tool < panels.length; tool++) {
            useTool(tool);
            Fragment panel = toolPanel();
            assertEquals("tool " + tool, panels[tool], panel == null ? null : panel.getClass());
            // A panel, if there is one, must be on screen, not only attached.
            assertTrue(panel == null || panel.getView().isShown());
        }

        // The options menu is built by hand. Choosing its continuous draw item must switch the
        // tool panel to the pen's width panel.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.menu_action_draw_stitch_continuous).isVisible());
        menu.performIdentifierAction(R.id.menu_action_draw_stitch_continuous, 0);
        idle();
        assertTrue(toolPanel() instanceof PenWidthFragment);
    }

    /**
     * Simulates a two-finger pinch centred 96 pixels inside the view's padding. The first finger
     * goes down, the second joins at step 0, and both move apart symmetrically while the span is
     * interpolated over five steps.
     */
    private void pinch(float fromSpan, float toSpan) {
        DesignView view = designView();
        long start = SystemClock.uptimeMillis();
        float cx = view.getPaddingLeft() + 96;
        float cy = view.getPaddingTop() + 96;
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        int steps = 5;
        for (int step = 0; step <= steps; step++) {
            // With fromSpan 200 and toSpan 800 the spans are 200, 320, 440, 560, 680 and 800.
            float span = fromSpan + (toSpan - fromSpan) * step / steps;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - span / 2;
            coords[0].y = cy;
            coords[1].x = cx + span / 2;
            coords[1].y = cy;
            // The pointer index is shifted into the action so that the pointer-down event names
            // the second finger, index 1.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times advance by 10 ms per step. The same properties array is reused, so the
            // pointer ids stay 0 and 1 across events.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * step + 1, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
    }

    @Test
    public void zoomSliderAutoResizePinchAndCentreChangeTheScale() throws Exception {
        openPattern(8, 6, 4, -1);
        useTool(0);
        SeekBar slider = activity.findViewById(R.id.seekBarZoom);
        // Progress 5 is expected to give scale 2.0, doubling the square to 64 pixels, and the
        // label shows 200%.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 5, true);
        assertEquals(2.0f, DesignView.getScaleFactor(), 0f);
        assertEquals(64, DesignView.getSquareSize());
        assertEquals("200%", ((TextView) activity.findViewById(R.id.textView_Zoom)).getText().toString());
        // Auto resize brings the scale back to 1.0 for this pattern.
        activity.findViewById(R.id.radioButton_AutoResize).performClick();
        assertEquals(1.0f, DesignView.getScaleFactor(), 0f);

        // Spreading the fingers from 200 to 800 pixels must zoom in past 1.5.
        pinch(200, 800);
        assertTrue(DesignView.getScaleFactor() > 1.5f);
        click(R.id.fab_center);
        assertEquals(1.0f, DesignView.getScaleFactor(), 0f);
        // At scale 1.0 a square is 32 pixels, so six rows take 6 × 32 = 192 pixels, plus the top
        // padding counted twice for top and bottom.
        assertEquals(6 * 32 + 2 * designView().getPaddingTop(), designView().getMeasuredHeight());
    }

    @Test
    public void miniMapShowsTheDesignAndATapScrollsThere() throws Exception {
        openPattern(60, 40, 30, -1);
        ImageView miniMap = activity.findViewById(R.id.toolsImage);
        // The mini-map bitmap is as wide as the pattern's 60 columns, and pixel (5,5) is black
        // once full alpha is forced on.
        Bitmap thumbnail = ((android.graphics.drawable.BitmapDrawable) miniMap.getDrawable()).getBitmap();
        assertEquals(60, thumbnail.getWidth());
        assertEquals(BLACK, thumbnail.getPixel(5, 5) | 0xFF000000);
        assertEquals(0, activity.findViewById(R.id.design_h_scroll).getScrollX());

        long now = SystemClock.uptimeMillis();
        float[] point = {50, 30};
        // Point (50,30) of the thumbnail is mapped through the image matrix into view coordinates
        // before the tap.
        miniMap.getImageMatrix().mapPoints(point);
        miniMap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        miniMap.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_UP, point[0], point[1], 0));
        idle();
        assertTrue(activity.findViewById(R.id.design_h_scroll).getScrollX() > 0);
        assertTrue(activity.findViewById(R.id.design_v_scroll).getScrollY() > 0);
        // The horizontal scroll position is also kept in DesignView.savedScroll.
        assertEquals(DesignView.savedScroll.first.intValue(), activity.findViewById(R.id.design_h_scroll).getScrollX());
    }

    /** The pixel of the design view at the given point, as drawn now. */
    private int pixel(int x, int y) {
        DesignView view = designView();
        // Each call allocates a full-size bitmap and draws the whole view, so every read reflects
        // the current switches.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void displaySwitchesChangeTheViewAtOnceAndAreKept() throws Exception {
        openPattern(4, 3, 0, -1);
        // The left padding edge is the first grid line, and 16 pixels below the top padding lies
        // inside the first row of cells.
        int gridLine = designView().getPaddingLeft();
        int inCell = designView().getPaddingTop() + 16;
        // Each switch acts on the next draw. With the grid hidden the line pixel shows RED instead
        // of black, with colours hidden a point inside the cell turns white, and with icons shown
        // the same point turns black.
        assertEquals(Color.BLACK, pixel(gridLine, inCell));
        ((CompoundButton) activity.findViewById(R.id.gridSwitch)).performClick();
        assertEquals(RED, pixel(gridLine, inCell));
        ((CompoundButton) activity.findViewById(R.id.colorsSwitch)).performClick();
        assertEquals(Color.WHITE, pixel(gridLine + 16, inCell));
        ((CompoundButton) activity.findViewById(R.id.iconsSwitch)).performClick();
        assertEquals(Color.BLACK, pixel(gridLine + 16, inCell));

        ((CompoundButton) activity.findViewById(R.id.currentActionSwitch)).performClick();
        ((CompoundButton) activity.findViewById(R.id.recentColorsViewSwitch)).performClick();
        // Hiding the current action and the recent colours slides them away: after a second of
        // animation the main button has moved right and the strip left.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.fab_main).getTranslationX() > 0);
        assertTrue(activity.findViewById(R.id.recent_colors_view).getTranslationX() < 0);

        // The switch states are read from preferences after the pause, so they must have been
        // written by then.
        controller.pause();
        android.content.SharedPreferences prefs = app().getAppPreferences();
        assertFalse(prefs.getBoolean("gridSwitch", true));
        assertFalse(prefs.getBoolean("colorsSwitch", true));
        assertTrue(prefs.getBoolean("iconsSwitch", false));
        assertFalse(prefs.getBoolean("currentActionSwitch", true));
    }

    /**
     * Taps the centre of a swatch in the vertical strip. Slot n starts after n swatches, each
     * followed by an inset, so with size 40 and inset 4 slot 2 is tapped at y = 4 + 2 × 44 + 20 =
     * 112.
     */
    private void tapRecentSlot(int slot) {
        View strip = activity.findViewById(R.id.recent_colors_view);
        float size = activity.getResources().getDimension(R.dimen.recent_colors_swatch_size);
        float inset = activity.getResources().getDimension(R.dimen.recent_colors_inset);
        float y = inset + slot * (size + inset) + size / 2;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, inset + size / 2, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_UP, inset + size / 2, y, 0));
        idle();
    }

    @Test
    public void pickedColoursAreDrawnWithAndJoinTheRecentStrip() throws Exception {
        openPattern(4, 3, 2, 2);
        // Tool 1 takes the colour of the touched cell as the selected colour.
        useTool(1);
        drag(3, 0);
        assertEquals(RED, (int) CrossStitchEditorApplication.getSelectedColor());
        drag(0, 0);
        assertEquals(BLACK, (int) CrossStitchEditorApplication.getSelectedColor());
        // The strip keeps the latest pick in slot 2 and the one before it in slot 3, while slot 1
        // holds the empty colour.
        tapRecentSlot(2);
        assertEquals(BLACK, (int) CrossStitchEditorApplication.getSelectedColor());
        tapRecentSlot(3);
        assertEquals(RED, (int) CrossStitchEditorApplication.getSelectedColor());
        tapRecentSlot(1);
        assertEquals(EMPTY, (int) CrossStitchEditorApplication.getSelectedColor());
    }

    @Test
    public void aPickedColourOutsideTheStripJoinsIt() throws Exception {
        String[] flosses = {"310", "B5200", "321", "666", "800", "797", "996", "699", "702", "307"};
        // Flosses 0 to 7 cover two cells each, and the last two, 702 and 307, cover one cell each.
        int[] cells = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9};
        File pattern = XsdFileBuilder.write(new File(designsDir(), "in/p.xsd"),
                new XsdFileBuilder(18, 1, flosses, cells, new int[0][]).build());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pattern)));
        // The two least used colours are not in the strip; one of them is chosen on the threads page.
        showPage(3);
        ListView rows = activity.findViewById(R.id.content_list);
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.color_entry_text)).getText().toString().startsWith("702 ")) {
                // Clicks the row whose text starts with the 702 floss.
                row.performClick();
            }
        }
        showPage(2);
        useTool(1);
        // Cell 17 holds 307, the other colour left out of the strip. After this pick, slot 2 holds
        // the colour just picked.
        drag(17, 0);
        tapRecentSlot(2);
        assertEquals(0xFFFDED54, (int) CrossStitchEditorApplication.getSelectedColor());
    }

    @Test
    public void penDrawsWithItsWidthErasesWithTheEmptyColourAndKeepsDoneCells() throws Exception {
        openPattern(8, 8, 8, -1);
        // Marking (3,3) done before drawing checks that the pen leaves done cells alone.
        cellAt(3, 3).highlighted = true;
        useTool(2);
        CrossStitchEditorApplication.setSelectedColor(RED);
        // With width 1, a stroke over (0,0) and (1,0) paints only those cells, and (0,1) stays
        // black.
        drag(0, 0, 1, 0);
        assertEquals(RED, colorAt(0, 0));
        assertEquals(RED, colorAt(1, 0));
        assertEquals(BLACK, colorAt(0, 1));

        NumberPicker width = activity.findViewById(R.id.drawWidth);
        assertEquals(1, width.getMinValue());
        assertEquals(10, width.getMaxValue());
        width.setValue(3);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand to
        // pass the new width to the tool.
        shadowOf(width).getOnValueChangeListener().onValueChange(width, 1, 3);
        drag(4, 4);
        // A width of 3 centred on (4,4) covers columns and rows 3 to 5. The done cell at (3,3)
        // stays black, and so does (2,4) just outside.
        for (int x = 3; x <= 5; x++) {
            for (int y = 3; y <= 5; y++) {
                assertEquals(x == 3 && y == 3 ? BLACK : RED, colorAt(x, y));
            }
        }
        assertEquals(BLACK, colorAt(2, 4));

        CrossStitchEditorApplication.setSelectedColor(EMPTY);
        // The width is still 3, so erasing at (0,0) also clears (1,1), the part of the square that
        // lies inside the grid.
        drag(0, 0);
        assertEquals(EMPTY, colorAt(0, 0));
        assertEquals(EMPTY, colorAt(1, 1));
        // Undo brings back both the red from the first stroke at (0,0) and the black at (1,1).
        undo();
        assertEquals(RED, colorAt(0, 0));
        assertEquals(BLACK, colorAt(1, 1));
        redo();
        assertEquals(EMPTY, colorAt(0, 0));
    }

    @Test
    public void fillRecoloursTheConnectedAreaOfOneColour() throws Exception {
        openPattern(8, 6, 4, 2);
        useTool(4);
        CrossStitchEditorApplication.setSelectedColor(EMPTY);
        // Filling from (1,1) with the empty colour clears columns 0 to 3 of rows 0 and 1. It stops
        // where the red begins at column 4 and leaves (0,3) black.
        drag(1, 1);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 2; y++) {
                assertEquals(x < 4 ? EMPTY : RED, colorAt(x, y));
            }
        }
        assertEquals(BLACK, colorAt(0, 3));
        // The latest dialog carries the filling message.
        assertEquals(activity.getString(R.string.filling), shadowOf(latestDialog()).getMessage());
        undo();
        assertEquals(BLACK, colorAt(1, 1));
    }

    /**
     * Picks a shape radio and a line width; the picker's listener is called directly because
     * setValue does not fire it.
     */
    private void chooseShape(int radio, int width) {
        activity.findViewById(radio).performClick();
        NumberPicker weight = activity.findViewById(R.id.drawWeight);
        weight.setValue(width);
        shadowOf(weight).getOnValueChangeListener().onValueChange(weight, 0, width);
    }

    @Test
    public void shapesAreDrawnOutlinedOrFilledWithAWidth() throws Exception {
        openPattern(10, 10, 10, -1);
        useTool(5);
        CrossStitchEditorApplication.setSelectedColor(RED);
        chooseShape(R.id.shapeRectBorder, 0);
        // The border runs from (1,1) up to but not including (6,6). The right-edge cell (5,3)
        // turns red, while the inside (3,3) and the end corner stay black.
        drag(1, 1, 6, 6);
        assertEquals(RED, colorAt(1, 1));
        assertEquals(RED, colorAt(5, 3));
        assertEquals(BLACK, colorAt(3, 3));
        assertEquals(BLACK, colorAt(6, 6));

        CrossStitchEditorApplication.setSelectedColor(EMPTY);
        chooseShape(R.id.shapeEllipseAll, 0);
        // A filled ellipse in the same box clears the centre but not the corner (1,1).
        drag(1, 1, 6, 6);
        assertEquals(EMPTY, colorAt(3, 3));
        assertEquals(RED, colorAt(1, 1));

        CrossStitchEditorApplication.setSelectedColor(RED);
        chooseShape(R.id.shapeRectAll, 2);
        // A filled rectangle of width 2, dragged along row 8 from x 0 to 9, paints rows 7 and 8
        // for x 0 to 8. Row 6, row 9 and column 9 stay black, and the preview label names the
        // shape and both options.
        drag(0, 8, 9, 8);
        for (int x = 0; x < 10; x++) {
            assertEquals(BLACK, colorAt(x, 6));
            assertEquals(x < 9 ? RED : BLACK, colorAt(x, 7));
            assertEquals(x < 9 ? RED : BLACK, colorAt(x, 8));
            assertEquals(BLACK, colorAt(x, 9));
        }
        assertEquals("Rectangle, with width, filled", ((TextView) activity.findViewById(R.id.drawPreview)).getText().toString());
    }

    /**
     * Clicks an anchor radio, picks a position in the grid dialog it opens, and checks that the
     * choice closes the dialog.
     */
    private void chooseAnchor(int radio, int position) {
        activity.findViewById(radio).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        GridView grid = chooser.findViewById(R.id.gridView);
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(position);
        idle();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void linesAreDrawnWithWidthAndAnchorsAndRemovedWithTheEmptyColour() throws Exception {
        openPattern(6, 4, 3, -1);
        useTool(3);
        chooseAnchor(R.id.lineStart, 3);
        chooseAnchor(R.id.lineEnd, 0);
        NumberPicker width = activity.findViewById(R.id.lineWidth);
        width.setValue(5);
        // Picker value 5 appears as 0.5 at the end of the serialized line.
        shadowOf(width).getOnValueChangeListener().onValueChange(width, 10, 5);
        CrossStitchEditorApplication.setSelectedColor(BLACK);
        drag(1, 1, 4, 2);

        List<LineSegment> lines = app().getDesign().backStitches.get(BLACK);
        assertEquals(1, lines.size());
        // The whole serialized form of the one line drawn from (1,1) to (4,2) with the chosen
        // anchors is compared.
        assertEquals("3 3 7 4 0 0.5\n", lines.get(0).serialize(0));

        CrossStitchEditorApplication.setSelectedColor(EMPTY);
        drag(3, 2);
        // lines is the list taken before erasing, so removal and undo must change that same list
        // in place.
        assertTrue(lines.isEmpty());
        undo();
        assertEquals(1, lines.size());
    }

    @Test
    public void stitchTypeChangesPerStitchOrPerAreaAndSparesDoneCells() throws Exception {
        openPattern(6, 4, 3, -1);
        cellAt(2, 0).highlighted = true;
        useTool(6);
        activity.findViewById(R.id.halfFilledLeftButton).performClick();
        activity.findViewById(R.id.stitchByStitchMode).performClick();
        assertEquals("Half left, by stitch", ((TextView) activity.findViewById(R.id.stitchTypeLabel)).getText().toString());
        // Dragging across (0,0), (1,0) and (2,0) turns the first two half-left. The done cell
        // (2,0) and the untouched (0,1) stay cross.
        drag(0, 0, 1, 0, 2, 0);
        assertEquals(Stitch.StitchType.HalfLeft, cellAt(0, 0).type);
        assertEquals(Stitch.StitchType.HalfLeft, cellAt(1, 0).type);
        assertEquals(Stitch.StitchType.Cross, cellAt(2, 0).type);
        assertEquals(Stitch.StitchType.Cross, cellAt(0, 1).type);

        activity.findViewById(R.id.halfFilledRightButton).performClick();
        activity.findViewById(R.id.stitchByAreaMode).performClick();
        // In area mode one tap at (4,2) changes every cell of columns 3 to 5, while (2,2) outside
        // stays cross.
        drag(4, 2);
        for (int x = 3; x < 6; x++) {
            for (int y = 0; y < 4; y++) {
                assertEquals(Stitch.StitchType.HalfRight, cellAt(x, y).type);
            }
        }
        assertEquals(Stitch.StitchType.Cross, cellAt(2, 2).type);
    }

    @Test
    public void stitchesAreMarkedDoneByStitchByAreaOrAllAndShowInTheStatus() throws Exception {
        openPattern(4, 2, 2, -1);
        useTool(7);
        activity.findViewById(R.id.radioButton_MarkStitch).performClick();
        // Two of the eight cells in the 4-by-2 pattern are marked, so the description shows 25%.
        drag(0, 0, 0, 1);
        assertTrue(cellAt(0, 0).highlighted);
        assertTrue(cellAt(0, 1).highlighted);
        assertFalse(cellAt(1, 0).highlighted);
        assertTrue(app().getDesignDescription().contains(" 25%"));

        activity.findViewById(R.id.radioButton_MarkArea).performClick();
        // An area mark at (3,0) marks columns 2 and 3 and leaves (1,1) unmarked.
        drag(3, 0);
        assertTrue(cellAt(2, 0).highlighted && cellAt(3, 1).highlighted);
        assertFalse(cellAt(1, 1).highlighted);

        activity.findViewById(R.id.completeAll).performClick();
        assertTrue(app().getDesignDescription().contains(" 100%"));
        activity.findViewById(R.id.resetAll).performClick();
        assertTrue(app().getDesignDescription().contains(" 0%"));
        // Undo after the reset brings back every done mark.
        undo();
        assertTrue(app().getDesignDescription().contains(" 100%"));
    }

    @Test
    public void copyCutAndPasteMoveARectangleWithItsLines() throws Exception {
        openPattern(8, 6, 2, -1);
        // The added line from grid point (0,0) to (2,2) spans the region cut next, so the cut must
        // take it along.
        app().getDesign().backStitches.get(BLACK).add(new LineSegment(new android.graphics.Point(0, 0), new android.graphics.Point(2, 2), 0.3f));
        useTool(8);
        activity.findViewById(R.id.toggle_cut_mode).performClick();
        // Cutting from (0,0) to (2,2) covers cells 0 and 1 in each direction. Those cells become
        // empty, (0,2) stays black and the line is removed.
        drag(0, 0, 2, 2);
        assertEquals(EMPTY, colorAt(0, 0));
        assertEquals(EMPTY, colorAt(1, 1));
        assertEquals(BLACK, colorAt(0, 2));
        assertTrue(app().getDesign().backStitches.get(BLACK).isEmpty());

        activity.findViewById(R.id.toggle_paste_mode).performClick();
        // Pasting at (5,3) places the 2-by-2 block with its lower right cell on the tap, from
        // (4,2) to (5,3). (6,3) keeps its red, and the line comes back with its start at x 4.
        drag(5, 3);
        assertEquals(BLACK, colorAt(4, 2));
        assertEquals(BLACK, colorAt(5, 3));
        assertEquals(RED, colorAt(6, 3));
        assertEquals(1, app().getDesign().backStitches.get(BLACK).size());
        assertEquals(4f, app().getDesign().backStitches.get(BLACK).get(0).scaledStart().x, 0f);

        activity.findViewById(R.id.toggle_copy_mode).performClick();
        // Copying (4,2) to (6,4) takes the block just pasted. Pasting at (1,4) puts it at (0,3) to
        // (1,4), and the source at (4,2) keeps its black.
        drag(4, 2, 6, 4);
        activity.findViewById(R.id.toggle_paste_mode).performClick();
        drag(1, 4);
        assertEquals(BLACK, colorAt(0, 3));
        assertEquals(BLACK, colorAt(1, 4));
        assertEquals(BLACK, colorAt(4, 2));

        // Dragged up and to the left, the copy takes the same rectangle.
        activity.findViewById(R.id.toggle_copy_mode).performClick();
        drag(6, 4, 4, 2);
        activity.findViewById(R.id.toggle_paste_mode).performClick();
        // Pasting at (6,1) puts the block at (5,0) to (6,1) and leaves (7,0) red.
        drag(6, 1);
        assertEquals(BLACK, colorAt(5, 0));
        assertEquals(BLACK, colorAt(6, 1));
        assertEquals(RED, colorAt(7, 0));
    }

    @Test
    public void textIsStitchedInTheChosenFontSizeAndStyle() throws Exception {
        // A font from the test resources is copied into the external fonts folder before loadFonts
        // runs.
        File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
        fonts.mkdirs();
        try (InputStream font = getClass().getClassLoader().getResourceAsStream("fonts/ComingSoon.ttf")) {
            Files.copy(font, new File(fonts, "ComingSoon.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FontPickerDialog.loadFonts();
        // Reading the fonts again leaves no font file open.
        int openFiles = new File("/proc/self/fd").list().length;
        FontPickerDialog.loadFonts();
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        openPattern(40, 30, 0, -1);
        useTool(9);
        ((EditText) activity.findViewById(R.id.text)).setText("T");
        activity.findViewById(R.id.selectFontButton).performClick();
        AlertDialog picker = latestDialog();
        ListView fontList = picker.findViewById(R.id.fontListView);
        shadowOf(fontList).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fontList.getAdapter().getCount(); i++) {
            names.add((String) fontList.getAdapter().getItem(i));
        }
        // The list shows each font by the full name TtfNameReader takes from the file, next to the
        // app's default font.
        String comingSoon = new TtfNameReader().readFullName(new File(fonts, "ComingSoon.ttf").getPath());
        assertTrue(names.contains(comingSoon));
        assertTrue(names.contains(activity.getString(R.string.app_default_font)));
        // A row is clicked by its index in the adapter's name list.
        fontList.getChildAt(names.indexOf(comingSoon)).performClick();
        confirm(picker);
        assertEquals(comingSoon, ((TextView) activity.findViewById(R.id.font_preview)).getText().toString());
        activity.findViewById(R.id.bold).performClick();
        NumberPicker size = activity.findViewById(R.id.textSizePicker);
        size.setValue(20);
        shadowOf(size).getOnValueChangeListener().onValueChange(size, 12, 20);

        CrossStitchEditorApplication.setSelectedColor(BLACK);
        // Starting and ending the drag on (20,15) places the text once at that cell.
        drag(20, 15, 20, 15);
        int stitched = app().getDesign().stitches.get(BLACK).size();
        assertTrue(stitched > 20);
        // All 40 × 30 = 1200 cells are black or red, so the text stitches replace red cells rather
        // than adding new ones, and undo leaves no black.
        assertEquals(1200, stitched + app().getDesign().stitches.get(RED).size());
        undo();
        assertEquals(0, app().getDesign().stitches.get(BLACK).size());

        // Switching to another tool stores the text settings under TextFont, with the font name,
        // size 20 and the bold style.
        useTool(0);
        String saved = PreferenceManager.getDefaultSharedPreferences(app()).getString("TextFont", "");
        assertTrue(saved.contains(comingSoon));
        assertTrue(saved.contains("\"textSize\":20"));
        assertTrue(saved.contains("\"style\":" + android.graphics.Typeface.BOLD));
    }
}
