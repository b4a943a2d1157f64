/*
 * Drives the main activity through its file jobs: the drawer pages, a new blank design, a picked
 * picture turned into a design, and saving, opening, deleting and exporting designs. It also
 * covers clearing temporary files and the tip text. Each test launches the activity through the
 * shared support helpers, presses buttons by id, and answers the dialogs they raise. It then
 * checks the application's static design state, the files in the designs folder and the latest
 * toast. The picture tests share pickPicture, which writes a PNG and returns its file URI as the
 * result of the chooser that the Background image button starts, so the image page then opens on
 * that picture.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends AppTestSupport {

    /**
     * Adds up the cell lists of every colour in the design's stitch map, so a design filled W by H
     * gives W*H. A new 20x10 design gives 200.
     */
    private int stitchCount() {
        int count = 0;
        for (List<Stitch> cells : app().getDesign().stitches.values()) {
            count += cells.size();
        }
        return count;
    }

    @Test
    public void drawerRowsShowTheFourPages() {
        launch();
        ListView rows = activity.findViewById(R.id.drawerListView);
        // populateItems lays out the adapter's rows, so performItemClick has views to click.
        shadowOf(rows).populateItems();
        Class<?>[] pages = {ImageSizeFragment.class, DesignFragment.class, StitchListFragment.class, DesignToolsFragment.class};
        // Drawer positions paired with the pages array: row 1 opens ImageSizeFragment, row 2
        // DesignFragment, row 3 StitchListFragment and row 0 DesignToolsFragment, so the last
        // click returns to the start page.
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(rows).performItemClick(positions[i]);
            // Runs the queued fragment change before page() is read.
            idle();
            assertEquals(pages[i], page().getClass());
        }
    }

    @Test
    public void newMakesABlankDesignOfTheChosenSize() {
        launch();
        click(R.id.newButton);
        // With no picture the aspect lock is off, so the stored height is offered.
        assertEquals("100", ((EditText) activity.findViewById(R.id.height)).getText().toString());
        type(activity.getWindow().getDecorView(), R.id.width, "20");
        type(activity.getWindow().getDecorView(), R.id.height, "10");
        click(R.id.confirm_size_button);

        assertTrue(page() instanceof DesignFragment);
        assertEquals(20, CrossStitchEditorApplication.getDesignWidth());
        assertEquals(10, CrossStitchEditorApplication.getDesignHeight());
        assertEquals("current", CrossStitchEditorApplication.getDesignName());
        // Every cell of a new design is white: 20*10 = 200 stitches under Color.WHITE, and the
        // total count matches, so no other colour holds a cell.
        assertEquals(200, app().getDesign().stitches.get(Color.WHITE).size());
        assertEquals(200, stitchCount());

        // The status text is read only after the options menu is rebuilt and the looper has run.
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals("Design: current\n20x10x1 0%\n2x1 in", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
    }

    /** Saves the picture, starts the app and picks it with Files page › Background image. */
    private void pickPicture(Bitmap picture) throws Exception {
        // The file is written in the designs folder, and mkdirs makes that folder first if it is
        // not there yet.
        File file = new File(designsDir(), "picture.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch();
        click(R.id.backgroundImageButton);
        // The Background image button starts an activity for result, and its intent is read back
        // so the reply goes to that request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with the file URI plays the part of the user's pick. idle then lets the image
        // page open on it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void pictureBecomesADesignOfItsColours() throws Exception {
        // A 60x30 picture in three bands 20 pixels wide: x/20 gives 0, 1 or 2, so the bands are
        // red, blue and yellow from left to right.
        Bitmap picture = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        int[] thirds = {Color.RED, Color.BLUE, Color.YELLOW};
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 30; y++) {
                picture.setPixel(x, y, thirds[x / 20]);
            }
        }
        pickPicture(picture);

        assertTrue(page() instanceof ImageSizeFragment);
        assertTrue(((ImageView) activity.findViewById(R.id.imagePreview)).getDrawable() != null);
        EditText height = activity.findViewById(R.id.height);
        // A 2:1 picture gives a height of 50, which fits a width of 100 under the aspect lock.
        // After a quarter turn the picture is 1:2, so the height becomes 200.
        assertEquals("50", height.getText().toString());
        click(R.id.rotateCW90);
        assertEquals("200", height.getText().toString());
        // Turning back and then mirroring left to right puts the yellow band at the left edge,
        // which the pixel two points inside the image shows.
        click(R.id.rotateCCW90);
        click(R.id.flipX);
        ImageViewSelectable preview = activity.findViewById(R.id.imagePreview);
        Rect image = ImageViewSelectable.getImageBounds(preview);
        assertEquals(Color.YELLOW, previewPixel(preview, image.left + 2, image.centerY()));

        SeekBar saturation = activity.findViewById(R.id.brightnessSeekBar);
        // The listener is called directly: a value of 0 changes the left pixel's colour, and the
        // value is then set to 10 before the design is made.
        shadowOf(saturation).getOnSeekBarChangeListener().onProgressChanged(saturation, 0, true);
        assertNotEquals(Color.YELLOW, previewPixel(preview, image.left + 2, image.centerY()));
        shadowOf(saturation).getOnSeekBarChangeListener().onProgressChanged(saturation, 10, true);

        long now = SystemClock.uptimeMillis();
        // A drag from the top-left corner to a third of the width at the bottom selects the left
        // band, which is yellow after the flip.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.left + 1, image.top + 1, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_MOVE, image.left + image.width() / 3, image.bottom - 1, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 2, MotionEvent.ACTION_UP, image.left + image.width() / 3, image.bottom - 1, 0));
        type(activity.getWindow().getDecorView(), R.id.width, "12");
        // The crop is about 20 by 30 picture pixels, so 12 columns need about 18 rows under the
        // aspect lock, which is more than 12.
        int rows = Integer.parseInt(height.getText().toString());
        assertTrue(rows > 12);
        type(activity.getWindow().getDecorView(), R.id.colors, "3");
        click(R.id.confirm_size_button);

        assertTrue(page() instanceof DesignFragment);
        assertEquals(12, CrossStitchEditorApplication.getDesignWidth());
        assertEquals(rows, CrossStitchEditorApplication.getDesignHeight());
        assertEquals(12 * rows, stitchCount());
        // Key 16777216 is set aside before counting, leaving exactly one thread: the one matched
        // to the yellow band.
        Set<Integer> colours = new HashSet<>(app().getDesign().stitches.keySet());
        colours.remove(16777216);
        assertEquals(1, colours.size());
        assertEquals("307 Lemon", app().getColorName(colours.iterator().next()));
    }

    @Test
    public void pictureLevelsSpanBlackToWhiteAndACropMayReachTheEdge() throws Exception {
        // The left half is grey 100 and the right half grey 200. The preview is expected to
        // stretch these levels to pure black and pure white.
        Bitmap picture = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(100, 100, 100));
        for (int x = 12; x < 24; x++) {
            for (int y = 0; y < 12; y++) {
                picture.setPixel(x, y, Color.rgb(200, 200, 200));
            }
        }
        pickPicture(picture);
        ImageViewSelectable preview = activity.findViewById(R.id.imagePreview);
        Rect image = ImageViewSelectable.getImageBounds(preview);
        assertEquals(Color.BLACK, previewPixel(preview, image.left + 5, image.centerY()));
        assertEquals(Color.WHITE, previewPixel(preview, image.right - 5, image.centerY()));

        // The crop starts at 1.5 picture pixels and runs to the right edge.
        long now = SystemClock.uptimeMillis();
        // The touches begin above the image and end past its bottom-right corner. Confirming that
        // crop must still open the design page.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.left + image.width() / 16f, image.top - 5, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_MOVE, image.right + 10, image.bottom + 5, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 2, MotionEvent.ACTION_UP, image.right + 10, image.bottom + 5, 0));
        click(R.id.confirm_size_button);
        assertTrue(page() instanceof DesignFragment);
    }

    /**
     * Draws the whole view onto a new bitmap of its size and reads one pixel, so the check sees
     * the image as the view shows it, scaled and placed.
     */
    private static int previewPixel(ImageView preview, int x, int y) {
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }

    @Test
    public void saveOpenAndDeleteADesign() {
        launch();
        newDesign(12, 6);
        showPage(0);
        saveAs("rose");
        File folder = new File(designsDir(), "rose");
        // Saving writes exactly two files, the chart and a JPEG preview, into a folder named after
        // the design.
        assertEquals(new HashSet<>(Arrays.asList("rose.cst.bmp", "preview.jpeg")), new HashSet<>(Arrays.asList(folder.list())));
        assertEquals("rose", CrossStitchEditorApplication.getDesignName());

        // Clearing the design first proves that the 72 stitches seen after opening come from the
        // file: 12*6 = 72 white cells.
        app().getDesign().clear();
        click(R.id.openButton);
        AlertDialog list = latestDialog();
        chooseFromList(list, 0);
        assertTrue(page() instanceof DesignFragment);
        assertEquals(72, app().getDesign().stitches.get(Color.WHITE).size());

        showPage(0);
        // Delete asks for a design from a list, then for confirmation, and only then removes the
        // folder and shows a toast with its name.
        click(R.id.deleteButton);
        chooseFromList(latestDialog(), 0);
        confirm(latestDialog());
        assertFalse(folder.exists());
        assertEquals(activity.getString(R.string.deletionSuccessfulText) + ": rose", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeForgetsThePickedPicture() {
        launch();
        // The URI is set directly so no chooser is needed. Close resets it to Uri.EMPTY.
        CrossStitchEditorApplication.setUri(Uri.parse("file:///sdcard/picture.png"));
        click(R.id.closeButton);
        assertEquals(Uri.EMPTY, CrossStitchEditorApplication.getUri());
    }

    @Test
    public void exportWritesTheChartListsItAndOpensAFile() {
        launch();
        // The design is 80 columns wide. The expected chart parts are named by their start, 0x0
        // and 70x0, so this width yields two parts.
        newDesign(80, 10);
        showPage(0);
        saveAs("rose");
        // Copy writes the export files and then lists them in a dialog titled file_export.
        click(R.id.copyButton);

        List<String> files = Arrays.asList(new File(designsDir(), "rose").list());
        assertTrue(files.containsAll(Arrays.asList("rose-pixelArt.png", "rose-preview.png", "rose-palette.png",
                "rose-0x0.png", "rose-70x0.png")));
        AlertDialog list = latestDialog();
        assertEquals(activity.getString(R.string.file_export), shadowOf(list).getTitle());
        chooseFromList(list, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(new File(designsDir(), "rose/rose-preview.png").getAbsolutePath(), view.getData().getPath());

        click(R.id.exportButton);
        // The export button's list holds five rows, the same as the five file names checked above.
        assertEquals(5, ((ListView) latestDialog().findViewById(R.id.dialog_list_view)).getAdapter().getCount());
    }

    @Test
    public void exportedPaletteNamesEachThreadInReadableText() throws Exception {
        openPattern(80, 10, 40, -1);
        showPage(0);
        click(R.id.copyButton);
        // The palette sheet is written in the folder of the opened design, named p.
        Bitmap sheet = BitmapFactory.decodeFile(new File(designsDir(), "p/p-palette.png").getPath());
        // The first entry's row is the one above the last row and the 48 px bottom margin.
        int dark = 0;
        // Scans the band from 112 to 81 pixels above the bottom, over columns 120 to 589, for
        // pixels whose red is below 128. More than 300 of those 32*470 = 15040 pixels must be dark
        // for the name to count as drawn.
        for (int y = sheet.getHeight() - 112; y < sheet.getHeight() - 80; y++) {
            for (int x = 120; x < 590; x++) {
                dark += Color.red(sheet.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 300);
    }

    @Test
    public void exportFormatSettingPicksMergedImageOrPdf() {
        launch();
        newDesign(60, 60);
        showPage(0);
        saveAs("rose");
        // commit writes the setting at once, so the next click reads it. The merged option gives a
        // single rose.png with no split parts, and the pdf option gives a non-empty rose.pdf.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("exportOption", activity.getString(R.string.export_format_merged)).commit();
        click(R.id.copyButton);
        List<String> files = Arrays.asList(new File(designsDir(), "rose").list());
        assertTrue(files.contains("rose.png"));
        assertFalse(files.contains("rose-0x0.png"));

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("exportOption", activity.getString(R.string.export_format_pdf)).commit();
        click(R.id.copyButton);
        assertTrue(new File(designsDir(), "rose/rose.pdf").length() > 0);
    }

    @Test
    public void clearingTemporaryFilesKeepsDesignsAndReportsKiB() {
        launch();
        newDesign(12, 6);
        showPage(0);
        saveAs("rose");
        click(R.id.copyButton);
        // Adds up the bytes of every exported PNG before the temporary files go, to compare with
        // the toast.
        long bytes = 0;
        for (File file : new File(designsDir(), "rose").listFiles()) {
            if (file.getName().endsWith(".png")) {
                bytes += file.length();
            }
        }
        // The export list is dismissed so that the next latestDialog is the import button's
        // confirmation.
        latestDialog().dismiss();

        click(R.id.importButton);
        confirm(latestDialog());

        // Only the chart and the JPEG preview are left. The toast gives the removed PNG bytes in
        // whole KiB, cut down, so 3000 bytes would read 2.
        assertEquals(new HashSet<>(Arrays.asList("rose.cst.bmp", "preview.jpeg")),
                new HashSet<>(Arrays.asList(new File(designsDir(), "rose").list())));
        assertEquals(activity.getString(R.string.clearTempFilesResult, (int) (bytes / 1024)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapShowsTheNextTip() {
        launch();
        TextView tip = activity.findViewById(R.id.tip_TextView);
        List<String> tips = Arrays.asList(activity.getResources().getStringArray(R.array.tip_array));
        // The first tip shown may be any entry of the array, so the check only needs its index.
        int shown = tips.indexOf(tip.getText().toString());
        assertTrue(shown >= 0);
        tip.performClick();
        // The modulo wraps from the last tip back to the first.
        assertEquals(tips.get((shown + 1) % tips.size()), tip.getText().toString());
    }
}
