/*
 * Robolectric tests of app-level jobs, driven through MainActivity with the AppTestSupport
 * helpers. They cover importing an .xsd pattern from the drawer's open action or from view and
 * edit intents, and offering a session back after the activity was only paused. They also cover
 * moving designs out of the old Pictures folder once, autosave, the settings screen, help, about
 * and rate. Patterns are written with XsdFileBuilder before launch, and each launch idles the main
 * looper so loading has ended before the asserts. The application's static state outlives each
 * activity, so a test can destroy it, clear the in-memory design and relaunch to prove what came
 * back from disk.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppLevelJobsTest extends AppTestSupport {

    /** A 3x2 pattern: 310 and 321 stitches, one empty cell and one backstitch in 321. */
    private File tulip() throws Exception {
        // Cells are row-major, with 0 and 1 indexing the thread list and -1 for none. Row 0 is
        // 310, 321, empty and row 1 is 321, 310, 310, which gives 3 black, 2 red and 1 empty cell.
        return XsdFileBuilder.write(new File(designsDir(), "in/tulip.xsd"), new XsdFileBuilder(3, 2,
                new String[] {"310", "321"}, new int[] {0, 1, -1, 1, 0, 0}, new int[][] {{0, 0, 4, 2, 1}}).build());
    }

    /**
     * The design must take the file's name without its extension. The palette's first two entries
     * must hold both threads in either order, which is why sets are compared. The counts must
     * match the cells traced in tulip().
     */
    private void assertTulipOpened() {
        assertTrue(page() instanceof DesignFragment);
        assertEquals("tulip", CrossStitchEditorApplication.getDesignName());
        assertEquals(3, CrossStitchEditorApplication.getDesignWidth());
        assertEquals(new HashSet<>(Arrays.asList("310 Black", "321 Red")),
                new HashSet<>(Arrays.asList(app().getPalette().get(0).getName(), app().getPalette().get(1).getName())));
        assertEquals(3, app().getDesign().stitches.get(Color.BLACK).size());
        assertEquals(2, app().getDesign().stitches.get(0xFFC72B3B).size());
        // 16777216 is the EMPTY colour of AppTestSupport, holding the single -1 cell.
        assertEquals(1, app().getDesign().stitches.get(16777216).size());
        assertEquals(1, app().getDesign().backStitches.get(0xFFC72B3B).size());
    }

    @Test
    public void actionBarOpenImportsAPattern() throws Exception {
        File pattern = tulip();
        launch();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The drawer is expected open on this first launch, so its menu item can be selected
        // directly.
        assertTrue(drawer.isDrawerOpen());
        drawer.onOptionsItemSelected(new RoboMenuItem(R.id.action_open));
        // The open action starts a content picker for a result. receiveResult hands back the
        // pattern's file Uri as if the user had picked it, and idle lets the import finish.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pattern)));
        idle();
        assertTulipOpened();
        // After the import, the copy button on the files page must leave tulip-preview.png in the
        // design's own folder.
        showPage(0);
        click(R.id.copyButton);
        assertTrue(Arrays.asList(new File(designsDir(), "tulip").list()).contains("tulip-preview.png"));
    }

    @Test
    public void viewAndEditIntentsImportAPatternAndOpenADesign() throws Exception {
        launch();
        // A 12 by 6 blank design is saved as rose. Destroying the activity and clearing the
        // in-memory design means the 72 white stitches (12 times 6) checked below can only come
        // from rose.cst.bmp.
        newDesign(12, 6);
        showPage(0);
        saveAs("rose");
        controller.pause().stop().destroy();
        app().getDesign().clear();
        launch(new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(designsDir(), "rose/rose.cst.bmp"))));
        assertTrue(page() instanceof DesignFragment);
        assertEquals("rose", CrossStitchEditorApplication.getDesignName());
        assertEquals(72, app().getDesign().stitches.get(Color.WHITE).size());
        controller.pause().stop().destroy();

        // A view intent on an .xsd file must import it just as the open action does.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tulip())));
        assertTulipOpened();
    }

    @Test
    public void abnormalEndOffersTheCurrentDesignBack() {
        launch();
        newDesign(12, 6);
        showPage(0);
        saveAs("current");
        // Only pausing, with no stop or destroy, is the case under test. The next launch must show
        // the restore dialog, and confirming must bring back all 72 white cells although the
        // in-memory design was cleared.
        controller.pause();
        app().getDesign().clear();

        launch();
        AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.sessionRestoreTitle), shadowOf(ask).getTitle());
        confirm(ask);
        assertTrue(page() instanceof DesignFragment);
        assertEquals(72, app().getDesign().stitches.get(Color.WHITE).size());
    }

    /** Writes a one-stitch design in the old Pictures folder and returns that folder. */
    private static File oldDesign(String name) throws Exception {
        // Pictures/CrossStitchDesigns is the old location, which the migration empties into
        // designsDir() under Documents.
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CrossStitchDesigns");
        new File(old, name).mkdirs();
        Files.write(new File(old, name + "/" + name + ".cst").toPath(),
                "#COLOR TABLE: dmc\n4278190080 0\n\n#DESIGN CONTENT: 2\n1 1 36 2 4278190080\n0 0 0\n".getBytes());
        return old;
    }

    @Test
    public void oldDesignsMoveToDocumentsOnce() throws Exception {
        File old = oldDesign("rose");
        Files.write(new File(old, "rose/preview.jpeg").toPath(), new byte[] {1, 2, 3});
        // A rose folder already exists in the new location, so the migrated rose has to take the
        // name rose-1 instead.
        new File(designsDir(), "rose").mkdirs();
        Files.write(new File(designsDir(), "rose/rose.cst.bmp").toPath(), new byte[] {0});
        launch();

        AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.migrationTitle), shadowOf(ask).getTitle());
        confirm(ask);

        // After confirming, the old folder is gone. rose-1 holds the design renamed to
        // rose-1.cst.bmp and the preview file, and the DesignsRenamed preference records that the
        // migration ran.
        assertFalse(old.exists());
        File moved = new File(designsDir(), "rose-1");
        assertEquals(new HashSet<>(Arrays.asList("rose-1.cst.bmp", "preview.jpeg")), new HashSet<>(Arrays.asList(moved.list())));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("DesignsRenamed", false));
        controller.pause().stop().destroy();
        // The old folder is recreated and the app relaunched, and no dialog may appear because
        // DesignsRenamed is now set. ShadowDialog.reset drops the earlier dialog, so latestDialog
        // reflects only this launch.
        old.mkdirs();
        ShadowDialog.reset();
        launch();
        assertNull(latestDialog());
    }

    @Test
    public void aDesignThatCannotBeMovedKeepsTheOldFolder() throws Exception {
        File old = oldDesign("tulip");
        // A plain file stands where the design's new folder would go.
        designsDir().mkdirs();
        // The plain file named tulip stands in the way, so the move has to fail.
        Files.write(new File(designsDir(), "tulip").toPath(), new byte[] {0});
        launch();
        confirm(latestDialog());

        // On failure the design stays in the old folder, now as tulip.cst.bmp, and a copy_failed
        // toast is shown. DesignsRenamed stays false, so the flag that blocks a second offer is
        // not set.
        assertTrue(new File(old, "tulip/tulip.cst.bmp").exists());
        assertEquals(activity.getString(R.string.copy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("DesignsRenamed", false));
    }

    @Test
    public void autosaveRewritesTheDesignAfterTheSetNumberOfEdits() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tulip())));
        File file = new File(CrossStitchEditorApplication.getDesignFilePath("tulip"));
        // The autosave limit is stored as a string preference and read back as the number 10.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("unsavedActions", "10").commit();
        CrossStitchEditorApplication.setSelectedColor(Color.BLACK);
        // Ten fill-cell edits on cell 0,0 alternate red (even edits) and black, so each one
        // changes the cell. The cell ends black, as it began.
        designView().setTool(DesignView.Tool.FILL_CELL.ordinal());
        for (int edit = 0; edit < 10; edit++) {
            CrossStitchEditorApplication.setSelectedColor(edit % 2 == 0 ? 0xFFC72B3B : Color.BLACK);
            drag(0, 0);
        }
        // No autosave may start after exactly ten edits. The eleventh, painting the empty cell 2,0
        // black, starts AutosaveService, so saving begins once the count passes the limit.
        assertNull(shadowOf(app()).getNextStartedService());
        drag(2, 0);
        Intent save = shadowOf(app()).getNextStartedService();
        assertEquals(AutosaveService.class.getName(), save.getComponent().getClassName());
        // Starting the service writes nothing yet; the file appears only when the intent is
        // handled below.
        assertFalse(file.exists());

        // The service is run by hand, then the design is cleared and reloaded from the written
        // file. That gives 4 black (3 original plus cell 2,0) and 2 red: the design as edited.
        Robolectric.buildService(AutosaveService.class, save).create().get().onHandleIntent(save);
        app().getDesign().clear();
        app().loadDesign(file.getPath());
        assertEquals(4, app().getDesign().stitches.get(Color.BLACK).size());
        assertEquals(2, app().getDesign().stitches.get(0xFFC72B3B).size());
        // Autosave writes into the design's own folder as tulip/tulip.cst.bmp, and the open dialog
        // then lists it as tulip.
        assertEquals(new File(designsDir(), "tulip/tulip.cst.bmp"), file);
        showPage(0);
        click(R.id.openButton);
        assertEquals("tulip", ((ListView) latestDialog().findViewById(R.id.dialog_list_view)).getAdapter().getItem(0));
    }

    private NavigationDrawerFragment drawer() {
        return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    @Test
    @Config(qualifiers = "es")
    public void aFirstSettingsScreenKeepsTheDeviceLanguage() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Idioma: Español", screen.findPreference("language").getTitle().toString());
        assertEquals("es", SettingsActivity.getSavedLanguage());
    }

    @Test
    public void settingsShowTheirValuesInTheTitlesAndReachTheApp() {
        launch();
        drawer().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The settings action only starts SettingsActivity; the test then builds that activity
        // from the same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Each title shows its preference's default value.
        assertEquals("Fabric count: 14", screen.findPreference("fabricCount").getTitle().toString());
        assertEquals("Language: English", screen.findPreference("language").getTitle().toString());
        assertEquals("Symbol brightness threshold: 125", screen.findPreference("brightnessThreshold").getTitle().toString());
        assertEquals("Export format: One image per page", screen.findPreference("exportOption").getTitle().toString());

        ((ListPreference) screen.findPreference("fabricCount")).setValue("18");
        ((ListPreference) screen.findPreference("exportOption")).setValueIndex(1);
        ((ListPreference) screen.findPreference("unsavedActions")).setValue("20");
        ((ListPreference) screen.findPreference("language")).setValue("es");
        // Each ListPreference change rewrites its title and reaches the app's getters. Export
        // index 1 becomes IMAGE_UNITED, and the string values 18 and 20 become ints. The latest
        // toast is change_applies_to_new_designs.
        assertEquals("Fabric count: 18", screen.findPreference("fabricCount").getTitle().toString());
        assertEquals("Export format: One merged image", screen.findPreference("exportOption").getTitle().toString());
        assertEquals("Autosave after: 20", screen.findPreference("unsavedActions").getTitle().toString());
        // The language title still reads in English right after the switch to es, while the
        // brightness title written after the dialog below is in Spanish.
        assertEquals("Language: Español", screen.findPreference("language").getTitle().toString());
        assertEquals(18, CrossStitchEditorApplication.getFabricCount());
        assertEquals(CrossStitchEditorApplication.ExportFormat.IMAGE_UNITED, CrossStitchEditorApplication.getExportFormat());
        assertEquals(20, CrossStitchEditorApplication.getUnsavedActionLimit());
        assertEquals("es", SettingsActivity.getSavedLanguage());
        assertEquals(activity.getString(R.string.change_applies_to_new_designs), ShadowToast.getTextOfLatestToast());

        // The brightness preference opens a dialog. findSeekBar digs its SeekBar out of the
        // content view, and the positive button stores 200 before the idle and the checks.
        SeekBarPreference brightness = (SeekBarPreference) screen.findPreference("brightnessThreshold");
        brightness.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) brightness.getDialog();
        ViewGroup content = dialog.findViewById(android.R.id.content);
        SeekBar bar = findSeekBar(content);
        bar.setProgress(200);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Umbral de brillo de los símbolos: 200", screen.findPreference("brightnessThreshold").getTitle().toString());
        assertEquals(200, SettingsActivity.getBrightnessThreshold());

        settings.pause().stop().destroy();
        // A fresh settings activity reads the stored values back, now with Spanish titles.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Formato de exportación: Una imagen combinada", screen.findPreference("exportOption").getTitle().toString());
        assertEquals(CrossStitchEditorApplication.ExportFormat.IMAGE_UNITED, CrossStitchEditorApplication.getExportFormat());

        // Relaunching the main activity must show the drawer in Spanish, with row 3 reading Hilos.
        // The design directory must stay as it was before the language switch.
        String designsDir = CrossStitchEditorApplication.getDesignDir();
        launch();
        ListView rows = activity.findViewById(R.id.drawerListView);
        shadowOf(rows).populateItems();
        assertEquals("Hilos", ((TextView) rows.getChildAt(3)).getText().toString());
        assertEquals(designsDir, CrossStitchEditorApplication.getDesignDir());
    }

    /**
     * Depth-first search that returns the first SeekBar in child order, or null when the view tree
     * holds none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpShowsTheHelpPage() {
        launch();
        drawer().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.help_url), shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionHelpAndLicence() {
        launch();
        drawer().onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(R.id.aboutPane)).getText().toString().contains("Version 1.0"));
        assertTrue(((TextView) about.findViewById(R.id.helpPane)).getText().toString().contains("Threads"));
        String licence = ((TextView) about.findViewById(R.id.licensePane)).getText().toString();
        assertTrue(licence.contains("GNU GENERAL PUBLIC LICENSE"));
        assertTrue(licence.contains("license for\nsoftware"));
    }

    @Test
    public void rateOpensTheStorePage() {
        launch();
        assertTrue(drawer().onOptionsItemSelected(new RoboMenuItem(R.id.action_rate)));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.midania.crossstitcheditorpro"), store.getData());
    }
}
