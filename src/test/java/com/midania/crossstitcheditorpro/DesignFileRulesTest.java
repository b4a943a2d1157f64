/*
 * Robolectric tests of how the app saves, opens and refuses design files. They cover a round trip
 * through saveDesignFile and loadDesign, the save-name dialog with its overwrite question, files
 * that are too large, cut short or without content, nearest-colour matching and the busy guard on
 * adding colours. Each test either launches the activity or writes a file into designsDir() and
 * opens it with a VIEW intent. It then checks the application's design, palette, design name and
 * the latest toast or dialog. The design size is set through static CrossStitchEditorApplication
 * setters before the design is handed over and saved.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignFileRulesTest extends AppTestSupport {

    @Test
    public void designFileKeepsColoursSymbolsStitchTypesMarksAndLines() {
        launch();
        ChartData design = new ChartData();
        // Each colour key maps to a list of stitches. The black list holds (0,0) and the done cell
        // (0,1), and the second colour holds the half stitch at (1,0) and (1,1), so every cell of
        // the 2-by-2 grid is filled.
        Stitch half = new Stitch(1, 0);
        half.type = Stitch.StitchType.HalfRight;
        Stitch done = new Stitch(0, 1);
        done.highlighted = true;
        design.stitches.put(Color.BLACK, new ArrayList<>(Arrays.asList(new Stitch(0, 0), done)));
        design.stitches.put(0xFFC72B3B, new ArrayList<>(Arrays.asList(half, new Stitch(1, 1))));
        // One back-stitch line of width 0.5 from grid point (0,0) to (3,4) checks that lines keep
        // their geometry and width through the file.
        design.backStitches.put(0xFFC72B3B, new ArrayList<>(Arrays.asList(new LineSegment(new Point(0, 0), new Point(3, 4), 0.5f))));
        CrossStitchEditorApplication.setDesignWidth(2);
        CrossStitchEditorApplication.setDesignHeight(2);
        app().setDesign(design);
        // A label is set on palette index 1. After loading, the second colour's text value is
        // expected to read "R1".
        app().setLabelAt(1, "TR1");
        // The file sits in its own folder named after the design, and the loaded name is expected
        // to be "rose", without the .cst.bmp ending.
        String path = new File(designsDir(), "rose/rose.cst.bmp").getPath();
        new File(path).getParentFile().mkdirs();
        assertEquals(0, app().saveDesignFile(path));

        // Clearing first means every stitch checked below must come from the file, not from the
        // design still in memory.
        app().getDesign().clear();
        assertEquals(0, app().loadDesign(path));

        ChartData loaded = app().getDesign();
        assertEquals("rose", CrossStitchEditorApplication.getDesignName());
        assertEquals("2x2x2 dmc", CrossStitchEditorApplication.parseDesignSummary(path));
        // Cells are keyed by position so the check does not depend on map order; column 0 must
        // come back black and column 1 the second colour.
        Map<Point, Stitch> cells = new HashMap<>();
        for (Map.Entry<Integer, ArrayList<Stitch>> entry : loaded.stitches.entrySet()) {
            for (Stitch cell : entry.getValue()) {
                cells.put(new Point(cell.first, cell.second), cell);
                assertEquals(cell.first == 0 ? Color.BLACK : 0xFFC72B3B, (int) entry.getKey());
            }
        }
        // Four distinct positions show that no stitch was lost or merged.
        assertEquals(4, cells.size());
        assertEquals(Stitch.StitchType.HalfRight, cells.get(new Point(1, 0)).type);
        assertTrue(cells.get(new Point(0, 1)).highlighted);
        assertFalse(cells.get(new Point(0, 0)).highlighted);
        LineSegment line = loaded.backStitches.get(0xFFC72B3B).get(0);
        assertEquals(1.5f, line.scaledEnd().x, 0f);
        assertEquals(0.5f, line.getWidth(), 0f);
        assertEquals("R1", app().getPaletteEntry(0xFFC72B3B).getTextValue());
        // Black is expected at palette number 0 after loading.
        assertEquals(0, app().getPaletteEntry(Color.BLACK).getNumber());
    }

    @Test
    public void saveRefusesAnEmptyNameDropsPathCharactersAndAsksBeforeOverwriting() {
        launch();
        newDesign(4, 4);
        showPage(0);
        // Saving as rose first leaves a file that the later save must ask about. resetDesignName
        // sets the name back to "current", so the save button asks for a name.
        saveAs("rose");
        app().resetDesignName();

        click(R.id.saveButton);
        AlertDialog nameDialog = latestDialog();
        EditText name = nameDialog.findViewById(R.id.designName);
        // Confirming with the field empty keeps the dialog open and shows the noAnnotation string
        // as a toast.
        confirm(nameDialog);
        assertTrue(nameDialog.isShowing());
        assertEquals(activity.getString(R.string.noAnnotation), ShadowToast.getTextOfLatestToast());

        name.append("ro");
        // The slash is dropped as it is typed, so the field reads "rose".
        name.append("/");
        name.append("se");
        assertEquals("rose", name.getText().toString());
        confirm(nameDialog);
        // A file named rose exists from the earlier save, so an overwrite question comes up.
        AlertDialog overwrite = latestDialog();
        assertEquals(activity.getString(R.string.fileExists), shadowOf(overwrite).getTitle());
        // Declining returns to the still open name dialog and leaves the design name unchanged.
        overwrite.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(nameDialog.isShowing());
        assertEquals("current", CrossStitchEditorApplication.getDesignName());
        // Confirming again and accepting the overwrite closes the dialog and renames the design.
        confirm(nameDialog);
        confirm(latestDialog());
        assertFalse(nameDialog.isShowing());
        assertEquals("rose", CrossStitchEditorApplication.getDesignName());
    }

    @Test
    public void aDesignTooBigForMemoryIsNotOpened() throws Exception {
        File file = new File(designsDir(), "huge/huge.cst.bmp");
        file.getParentFile().mkdirs();
        // The content header declares a design far too large for memory. Opened by VIEW intent, it
        // must leave the app on the tools page with the space error toast and an empty design.
        Files.write(file.toPath(), "#COLOR TABLE: dmc\n4278190080 0\n\n#DESIGN CONTENT: 2\n9999 9999 36 2 4278190080\n0 0 0\n".getBytes());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(page() instanceof DesignToolsFragment);
        assertEquals(activity.getString(R.string.designExportFailText_space), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getDesign().isEmpty());
    }

    @Test
    public void aFileWithoutDesignContentOpensNoColours() throws Exception {
        File file = new File(designsDir(), "note/note.cst.bmp");
        file.getParentFile().mkdirs();
        // A file with no #DESIGN CONTENT section still loads with result 0, but it adds no colours
        // and its summary has zero sizes and an empty tail.
        Files.write(file.toPath(), "just a note\n".getBytes());
        launch();
        assertEquals(0, app().loadDesign(file.getPath()));
        assertTrue(app().getPalette().isEmpty());
        assertEquals("0x0x0 ", CrossStitchEditorApplication.parseDesignSummary(file.getPath()));
    }

    @Test
    public void aPatternThatEndsEarlyImportsNothing() throws Exception {
        // A valid 3-by-2 pattern with one floss is built, then its last 10 bytes are cut off.
        byte[] whole = new XsdFileBuilder(3, 2, new String[] {"310"}, new int[] {0, 0, 0, 0, 0, 0}, new int[0][]).build();
        File cut = XsdFileBuilder.write(new File(designsDir(), "in/cut.xsd"), Arrays.copyOf(whole, whole.length - 10));
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cut)));
        assertTrue(page() instanceof DesignToolsFragment);
        // Nothing from the partial pattern may reach the design.
        assertTrue(app().getDesign().isEmpty());
    }

    @Test
    public void aTwoColourPaletteMapsEachPixelToItsNearestEntry() {
        // Green comes first in the list, so BLUE as the answer for the first pixel shows that
        // every entry is compared rather than the first being taken. 0xFF000040 has only a blue
        // component, and 0xFF40FF40 differs from green by 0x40 in red and in blue.
        List<Integer> brighterFirst = Arrays.asList(Color.GREEN, Color.BLUE);
        assertEquals(Color.BLUE, (int) ColorQuantizer.nearestColor(0xFF000040, brighterFirst));
        assertEquals(Color.GREEN, (int) ColorQuantizer.nearestColor(0xFF40FF40, brighterFirst));
    }

    @Test
    public void aBusyDesignRefusesNewColours() {
        launch();
        newDesign(4, 4);
        showPage(3);
        // setSaving(true) puts the app in its busy state. ShadowDialog.reset clears earlier
        // dialogs, so latestDialog is null unless the click opens a new one.
        app().setSaving(true);
        ShadowDialog.reset();
        click(R.id.btn_add_color);
        assertEquals(activity.getString(R.string.import_design_busy), ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog());
        // The palette still holds only the new design's single colour.
        assertEquals(1, app().getPalette().size());
    }
}
