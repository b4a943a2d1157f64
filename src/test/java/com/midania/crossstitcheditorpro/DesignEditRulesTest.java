/*
 * Robolectric tests of DesignView's editing rules on patterns from openPattern or on new designs.
 * They cover fill limits, done cells surviving every editing tool, paste refusing another colour
 * table, undo and redo over each edit kind, area marks leaving the selected colour alone, and
 * reading a font's full name. Edits go through drag from AppTestSupport. snapshot turns the whole
 * design into one sorted string, so states before and after an edit, an undo or a redo compare
 * with equals.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignEditRulesTest extends AppTestSupport {

    /**
     * Tools are chosen by ordinal, then the looper is idled so anything the change posted has run
     * before the next touch.
     */
    private void useTool(DesignView.Tool tool) {
        designView().setTool(tool.ordinal());
        idle();
    }

    private int count(int color) {
        return app().getDesign().stitches.get(color).size();
    }

    /** Every stitch and line of the design, in a stable order. */
    private String snapshot() {
        List<String> items = new ArrayList<>();
        for (Map.Entry<Integer, ArrayList<Stitch>> entry : app().getDesign().stitches.entrySet()) {
            for (Stitch cell : entry.getValue()) {
                items.add(cell.first + "," + cell.second + " " + entry.getKey() + " " + cell.type + (cell.highlighted ? " done" : ""));
            }
        }
        for (Map.Entry<Integer, ArrayList<LineSegment>> entry : app().getDesign().backStitches.entrySet()) {
            for (LineSegment line : entry.getValue()) {
                items.add(entry.getKey() + " " + line.serialize(0));
            }
        }
        Collections.sort(items);
        return items.toString();
    }

    @Test
    public void fillCrossesTheColumnStripsAndStopsAtOtherColours() throws Exception {
        // The pattern is 120 by 3, with columns 0 to 109 black and 110 to 119 red and no empty
        // row: 330 black and 30 red.
        openPattern(120, 3, 110, -1);
        useTool(DesignView.Tool.FILL_AREA);
        CrossStitchEditorApplication.setSelectedColor(RED);
        // Filling red from 0,0 turns every connected black cell red: 0 black and 360 red.
        drag(0, 0);
        assertEquals(0, count(BLACK));
        assertEquals(360, count(RED));

        useTool(DesignView.Tool.FILL_CELL);
        CrossStitchEditorApplication.setSelectedColor(BLACK);
        // Column 2 is painted black on all three rows, which splits the red area in two.
        drag(2, 0, 2, 1, 2, 2);
        useTool(DesignView.Tool.FILL_AREA);
        CrossStitchEditorApplication.setSelectedColor(EMPTY);
        // Filling empty from 0,1 reaches only columns 0 and 1, stopped by the black column. That
        // gives 6 empty, 3 black, and 360 minus 9, which is 351 red.
        drag(0, 1);
        assertEquals(6, count(EMPTY));
        assertEquals(3, count(BLACK));
        assertEquals(351, count(RED));
    }

    @Test
    public void doneCellsAreKeptByPenShapesFillAndStitchType() throws Exception {
        // Split 6 makes all 36 cells black.
        openPattern(6, 6, 6, -1);
        Stitch done = null;
        for (Stitch cell : app().getDesign().stitches.get(BLACK)) {
            if (cell.first == 2 && cell.second == 2) {
                done = cell;
            }
        }
        // Cell 2,2 is marked done; the pen, shape, fill and type edits below all pass over it in
        // red.
        done.highlighted = true;
        CrossStitchEditorApplication.setSelectedColor(RED);
        useTool(DesignView.Tool.FILL_CELL);
        drag(1, 2, 2, 2, 3, 2);
        useTool(DesignView.Tool.DRAW_SHAPE);
        drag(0, 0, 6, 6);
        useTool(DesignView.Tool.FILL_AREA);
        drag(2, 2);
        useTool(DesignView.Tool.EDIT_TYPE);
        drag(2, 2);
        // The done cell must stay in the black list as the same object and keep its Cross type,
        // while the other 35 cells turn red.
        assertTrue(app().getDesign().stitches.get(BLACK).contains(done));
        assertEquals(Stitch.StitchType.Cross, done.type);
        assertEquals(35, count(RED));
    }

    @Test
    public void pasteRefusesAClipboardFromAnotherColourTable() throws Exception {
        // A 4 by 4 design in the default table; copy mode takes cells 0,0 to 2,2 as the clipboard.
        launch();
        newDesign(4, 4);
        useTool(DesignView.Tool.COPY_PASTE);
        activity.findViewById(R.id.toggle_copy_mode).performClick();
        drag(0, 0, 2, 2);

        showPage(0);
        click(R.id.newButton);
        type(activity.getWindow().getDecorView(), R.id.width, "4");
        type(activity.getWindow().getDecorView(), R.id.height, "4");
        ((Spinner) activity.findViewById(R.id.palettes_spinner)).setSelection(9);
        // Palette spinner position 9 was selected for the second design. This 100 ms idle lets the
        // selection take effect before Confirm, and the theme then reads Madeira.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(R.id.confirm_size_button);
        assertEquals("Madeira", app().getThemeName());
        // Pasting at 3,3 must show error_wrong_theme and leave every stitch and line as they were
        // in the snapshot taken before.
        String before = snapshot();
        useTool(DesignView.Tool.COPY_PASTE);
        activity.findViewById(R.id.toggle_paste_mode).performClick();
        drag(3, 3);
        assertEquals(activity.getString(R.string.error_wrong_theme), ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
    }

    @Test
    public void undoAndRedoStepThroughEveryKindOfEdit() throws Exception {
        // The pattern is 6 by 4, with columns 0 to 2 black and 3 to 5 red. states gains a snapshot
        // after each of eight edits, nine in all.
        openPattern(6, 4, 3, -1);
        List<String> states = new ArrayList<>();
        states.add(snapshot());
        CrossStitchEditorApplication.setSelectedColor(RED);
        useTool(DesignView.Tool.FILL_CELL);
        drag(0, 3, 1, 3);
        states.add(snapshot());
        // A touch cancelled under another tool records nothing.
        useTool(DesignView.Tool.PICK_COLOR);
        // If this touch were recorded, undo would meet an extra step and fall out of line with
        // states.
        long now = SystemClock.uptimeMillis();
        designView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cellX(0), cellY(0), 0));
        designView().dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_CANCEL, cellX(0), cellY(0), 0));
        useTool(DesignView.Tool.EDIT_TYPE);
        // The left-half type applied stitch by stitch changes cells 0,0 and 1,0; area mode then
        // changes the region around 4,1.
        activity.findViewById(R.id.halfFilledLeftButton).performClick();
        activity.findViewById(R.id.stitchByStitchMode).performClick();
        drag(0, 0, 1, 0);
        states.add(snapshot());
        activity.findViewById(R.id.stitchByAreaMode).performClick();
        drag(4, 1);
        states.add(snapshot());
        useTool(DesignView.Tool.EDIT_COMPLETENESS);
        // Stitch marking marks only 0,1 done; area marking then marks the region around 2,2.
        activity.findViewById(R.id.radioButton_MarkStitch).performClick();
        drag(0, 1);
        states.add(snapshot());
        activity.findViewById(R.id.radioButton_MarkArea).performClick();
        drag(2, 2);
        states.add(snapshot());
        CrossStitchEditorApplication.setSelectedColor(BLACK);
        useTool(DesignView.Tool.DRAW_LINE);
        // A black line from 0,0 to 2,2 goes into backStitches, which snapshot also covers.
        drag(0, 0, 2, 2);
        states.add(snapshot());
        useTool(DesignView.Tool.COPY_PASTE);
        activity.findViewById(R.id.toggle_cut_mode).performClick();
        drag(3, 0, 5, 2);
        states.add(snapshot());
        useTool(DesignView.Tool.EDIT_COMPLETENESS);
        activity.findViewById(R.id.completeAll).performClick();
        states.add(snapshot());
        // Each edit must change the snapshot, or an undo that did nothing could still pass the
        // walk below.
        for (int i = 1; i < states.size(); i++) {
            assertNotEquals("edit " + i, states.get(i - 1), states.get(i));
        }

        // Undo walks back from the ninth state to the first, checking each one, after which undo
        // is disabled.
        for (int i = states.size() - 2; i >= 0; i--) {
            click(R.id.fab_undo);
            assertEquals("undo to " + i, states.get(i), snapshot());
        }
        assertFalse(activity.findViewById(R.id.fab_undo).isEnabled());
        // Redo replays forward to the ninth state, after which redo is disabled.
        for (int i = 1; i < states.size(); i++) {
            click(R.id.fab_redo);
            assertEquals("redo to " + i, states.get(i), snapshot());
        }
        assertFalse(activity.findViewById(R.id.fab_redo).isEnabled());
    }

    @Test
    public void areaMarksOnAnEmptyCellKeepTheChosenColour() throws Exception {
        // Split 2 with row 1 empty, so cell 0,1 holds no stitch.
        openPattern(4, 2, 2, 1);
        CrossStitchEditorApplication.setSelectedColor(RED);
        useTool(DesignView.Tool.EDIT_TYPE);
        activity.findViewById(R.id.halfFilledLeftButton).performClick();
        activity.findViewById(R.id.stitchByAreaMode).performClick();
        // Both an area type change and an area done mark on that empty cell must leave the
        // selected colour RED.
        drag(0, 1);
        assertEquals(RED, (int) CrossStitchEditorApplication.getSelectedColor());
        useTool(DesignView.Tool.EDIT_COMPLETENESS);
        activity.findViewById(R.id.radioButton_MarkArea).performClick();
        drag(0, 1);
        assertEquals(RED, (int) CrossStitchEditorApplication.getSelectedColor());
    }

    @Test
    public void aFontNameEndingAtTheEndOfItsTableIsRead() throws Exception {
        byte[] name = "Plain".getBytes(StandardCharsets.US_ASCII);
        // A minimal TrueType file: a 12-byte header, a 16-byte table record, an 18-byte name table
        // header with one record, then the 5 name bytes, 51 bytes in all.
        ByteBuffer font = ByteBuffer.allocate(12 + 16 + 18 + name.length);
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        // The table record points at offset 28, just past the header and record, with length 18
        // plus the name.
        font.putInt(0x6E616D65).putInt(0).putInt(28).putInt(18 + name.length);
        font.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        // One name record with name id 4, the full name, its length and string offset 0, counted
        // from the string storage that starts 18 bytes into the table.
        font.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 4).putShort((short) name.length).putShort((short) 0);
        font.put(name);
        File file = new File(designsDir(), "Plain.ttf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), font.array());
        // The string ends on the file's very last byte, and readFullName must still return Plain.
        assertEquals("Plain", new TtfNameReader().readFullName(file.getPath()));
    }
}
