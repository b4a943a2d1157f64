/*
 * Tests the threads page, reached with showPage(3), on small designs written as .xsd files and
 * opened through an ACTION_VIEW intent. It covers listing and sorting rows, adding colours with
 * the finder or the name search, replacing a colour, and changing symbols. It also covers showing
 * and hiding colours, deleting a colour, the undo history after a delete, and the 256-colour cap.
 * Helpers lay out the content list and find rows by label. Results are read from the palette,
 * stitch and backstitch maps through app(), and from toasts and dialogs.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest extends AppTestSupport {

    /**
     * Builds a 4 by 2 pattern from floss numbers, one floss index per cell and line arrays. It
     * writes the pattern under in/ in the designs folder and opens it as a view intent.
     */
    private void openThreads(String[] flosses, int[] cells, int[][] lines) throws Exception {
        File pattern = XsdFileBuilder.write(new File(designsDir(), "in/p.xsd"),
                new XsdFileBuilder(4, 2, flosses, cells, lines).build());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pattern)));
        showPage(3);
    }

    /** A 4x2 design of 3 black and 5 red stitches with one red line, on the threads page. */
    private void openThreads() throws Exception {
        openThreads(new String[] {"310", "321"}, new int[] {0, 0, 1, 1, 0, 1, 1, 1}, new int[][] {{0, 0, 2, 2, 1}});
    }

    /**
     * populateItems is needed before getChildAt can return rows.
     */
    private ListView rows() {
        ListView list = activity.findViewById(R.id.content_list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Matches on the label text and throws if no row has it, so a missing thread fails with its
     * own name.
     */
    private View row(String name) {
        ListView list = rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.color_entry_text)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        ListView list = rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.color_entry_text)).getText().toString());
        }
        return names;
    }

    @Test
    public void threadsAreListedSortedAndSelectedByATap() throws Exception {
        // Cells 0 to 5 give 321 once, 310 three times and 307 twice, which sets the order expected
        // for each sort below.
        openThreads(new String[] {"321", "310", "307"}, new int[] {0, 1, 1, 1, 2, 2, -1, -1}, new int[0][]);
        assertEquals("All colours", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.text_symbols_count)).getText().toString());
        View black = row("310 Black");
        assertEquals("(3)", ((TextView) black.findViewById(R.id.color_count)).getText().toString());
        assertEquals(BLACK, ((ColorDrawable) ((ImageButton) black.findViewById(R.id.color_entry_box)).getDrawable()).getColor());
        assertTrue(((ImageButton) black.findViewById(R.id.rename_color)).getDrawable() != null);
        // A newly listed thread is enabled, so its eye button starts selected.
        assertTrue(black.findViewById(R.id.enable_color).isSelected());

        click(R.id.btn_sort_position);
        assertEquals(Arrays.asList("307 Lemon", "310 Black", "321 Red"), rowNames());
        assertTrue(activity.findViewById(R.id.btn_sort_position).isSelected());
        click(R.id.btn_sort_color);
        assertEquals(Arrays.asList("310 Black", "321 Red", "307 Lemon"), rowNames());
        click(R.id.btn_sort_amount);
        // The amount sort puts the fewest stitches first: 321 has one, 307 two, 310 three.
        assertEquals(Arrays.asList("321 Red", "307 Lemon", "310 Black"), rowNames());
        // Only the sort button last chosen stays selected.
        assertFalse(activity.findViewById(R.id.btn_sort_position).isSelected());

        row("321 Red").performClick();
        // A tap on a row makes that thread the selected colour.
        assertEquals(RED, (int) CrossStitchEditorApplication.getSelectedColor());
    }

    @Test
    public void coloursAreAddedWithTheFinderOrTheNameSearch() throws Exception {
        openThreads();
        // With white selected, confirming the finder adds B5200 Snow White as the third palette
        // entry, and the symbol count follows.
        CrossStitchEditorApplication.setSelectedColor(Color.WHITE);
        click(R.id.btn_add_color);
        confirm(latestDialog());
        assertEquals(3, app().getPalette().size());
        assertEquals("B5200 Snow White", app().getPalette().get(2).getName());
        assertEquals("3", ((TextView) activity.findViewById(R.id.text_symbols_count)).getText().toString());

        // With the finder off, the add button opens a name search instead. Typing filters the list
        // after idle, and tapping the first match adds it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useColorFinder", false).commit();
        click(R.id.btn_add_color);
        Dialog select = ShadowDialog.getLatestDialog();
        EditText search = select.findViewById(R.id.search_color_name);
        search.setText("Lemon");
        idle();
        ListView found = select.findViewById(R.id.color_palette);
        shadowOf(found).populateItems();
        found.getChildAt(0).performClick();
        // Dismissing and idling let the page rebuild its rows before the names are read.
        select.dismiss();
        idle();
        assertEquals(4, app().getPalette().size());
        assertTrue(rowNames().contains(app().getPalette().get(3).getName()));
    }

    @Test
    public void aReplacedColourTakesItsStitchesAndLines() throws Exception {
        openThreads();
        // With the finder on, confirming replaces black with the palette's first entry. That entry
        // takes all 3 black stitches and has symbol number 0.
        row("310 Black").findViewById(R.id.color_entry_box).performClick();
        confirm(latestDialog());
        int replacement = app().getPalette().get(0).getId();
        assertFalse(app().getDesign().stitches.containsKey(BLACK));
        assertEquals(3, app().getDesign().stitches.get(replacement).size());
        assertEquals(0, app().getPalette().get(0).getNumber());

        // With the finder off, a list of choices appears. Picking the first moves all 5 red
        // stitches and the red line to the palette's second entry.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useColorFinder", false).commit();
        row("321 Red").findViewById(R.id.color_entry_box).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView unused = picker.findViewById(R.id.changeColorList);
        shadowOf(unused).populateItems();
        shadowOf(unused).performItemClick(0);
        idle();
        int second = app().getPalette().get(1).getId();
        assertFalse(app().getDesign().stitches.containsKey(RED));
        assertEquals(5, app().getDesign().stitches.get(second).size());
        assertEquals(1, app().getDesign().backStitches.get(second).size());
    }

    @Test
    public void symbolsChangeByIconOrByAValidTextBadge() throws Exception {
        openThreads();
        row("310 Black").findViewById(R.id.rename_color).performClick();
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        shadowOf(icons).populateItems();
        // In icon mode, picking the first icon in the grid gives black symbol number 2.
        shadowOf(icons).performItemClick(0);
        idle();
        assertEquals(2, app().getPaletteEntry(BLACK).getNumber());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useTextColorBadges", true).commit();
        String[] tries = {"", "A!", "1", "B7"};
        String[] errors = {null, activity.getString(R.string.dialog_rename_error_invalid), activity.getString(R.string.dialog_rename_error_repeat), null};
        // Label T1 is set at index 1, after which the entry 1 is reported as a repeat.
        app().setLabelAt(1, "T1");
        for (int i = 0; i < tries.length; i++) {
            // The toast record is cleared on every try, so the check at the end sees only this
            // dialog's toast.
            ShadowToast.reset();
            row("310 Black").findViewById(R.id.rename_color).performClick();
            Dialog badge = ShadowDialog.getLatestDialog();
            EditText input = badge.findViewById(R.id.dialog_rename_input);
            input.setText(tries[i]);
            assertEquals(errors[i], input.getError() == null ? null : input.getError().toString());
            badge.dismiss();
            idle();
            String expected = i == 3 ? "B7" : "";
            assertEquals(expected, app().getPaletteEntry(BLACK).getTextValue());
            // A rejected entry leaves the badge empty and shows the empty-name toast on dismiss.
            // An empty entry shows no toast at all, and only B7 is stored.
            assertEquals(errors[i] == null ? null : activity.getString(R.string.dialog_rename_error_empty), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void coloursAreShownOrHiddenOneByOneOrAll() throws Exception {
        openThreads();
        ImageButton all = activity.findViewById(R.id.chk_enable_all_colors);
        assertTrue(all.isSelected());
        row("321 Red").findViewById(R.id.enable_color).performClick();
        assertFalse(app().isColorActive(RED));
        assertTrue(app().isColorActive(BLACK));
        assertFalse(all.isSelected());

        // With one colour hidden, the first tap on the all button shows every colour. The second
        // tap hides them all, including black, and clears black's eye.
        all.performClick();
        assertTrue(app().areAllColorsActive());
        all.performClick();
        assertFalse(app().isColorActive(BLACK));
        assertFalse(row("310 Black").findViewById(R.id.enable_color).isSelected());
    }

    @Test
    public void aDeletedColoursStitchesAndLinesBecomeEmpty() throws Exception {
        openThreads();
        // With no thread selected, Clear only shows the busy toast. After red is picked it asks
        // for confirmation and deletes red.
        click(R.id.btn_clear_design);
        assertEquals(activity.getString(R.string.delete_design_busy), ShadowToast.getTextOfLatestToast());
        row("321 Red").performClick();
        click(R.id.btn_clear_design);
        confirm(latestDialog());
        assertEquals(Arrays.asList("310 Black"), rowNames());
        assertEquals("1", ((TextView) activity.findViewById(R.id.text_symbols_count)).getText().toString());
        assertFalse(app().getDesign().stitches.containsKey(RED));
        // Red's five stitches and its line end up under key 16777216, and its row is removed,
        // leaving one symbol.
        assertEquals(5, app().getDesign().stitches.get(16777216).size());
        assertEquals(1, app().getDesign().backStitches.get(16777216).size());
    }

    @Test
    public void deletingAColourClearsTheUndoHistory() throws Exception {
        openThreads();
        showPage(2);
        CrossStitchEditorApplication.setSelectedColor(RED);
        designView().setTool(DesignView.Tool.FILL_CELL.ordinal());
        // Filling cell 0,0, which was black, with red gives red 5 + 1 = 6 stitches and makes undo
        // available.
        drag(0, 0);
        assertTrue(activity.findViewById(R.id.fab_undo).isEnabled());
        showPage(3);
        row("310 Black").performClick();
        click(R.id.btn_clear_design);
        confirm(latestDialog());
        showPage(2);
        // Deleting black clears the history, so the undo press that follows changes nothing and
        // red keeps its 6 stitches.
        assertFalse(activity.findViewById(R.id.fab_undo).isEnabled());
        click(R.id.fab_undo);
        assertEquals(6, app().getDesign().stitches.get(RED).size());
    }

    @Test
    public void thePaletteStopsAt256Colours() throws Exception {
        openThreads();
        List<Integer> many = new ArrayList<>();
        // Adds 300 distinct opaque colours from 0xFF000100 upward. Only enough to reach 256
        // entries are kept, then the max-colour toast is shown.
        for (int i = 0; i < 300; i++) {
            many.add(0xFF000100 + i);
        }
        app().addColors(many);
        assertEquals(256, app().getPalette().size());
        assertEquals(activity.getString(R.string.max_color_alert), ShadowToast.getTextOfLatestToast());
        showPage(3);
        // Toasts and dialogs are reset so the test can see that, at the cap, the symbol button
        // shows the toast again and opens no dialog.
        ShadowToast.reset();
        ShadowDialog.reset();
        rows().getChildAt(0).findViewById(R.id.rename_color).performClick();
        assertEquals(activity.getString(R.string.max_color_alert), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
