/*
 * Starts MainActivity from the package's launcher intent with external storage mounted, then
 * checks the first screen. It checks the application class and a designs folder under the public
 * Documents directory that holds a current folder. It also checks that the drawer is open at the
 * start edge, the tools page fills the main content, and every file button and the tip are shown.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheFilesPageWithTheDrawerOpen() {
        // The storage state is set before the activity starts, since the folder checks below rely
        // on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.midania.crossstitcheditorpro");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during setup before anything is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getApplication() instanceof CrossStitchEditorApplication);
        File designs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                activity.getString(R.string.designs_folder_name));
        assertEquals(designs.getAbsolutePath(), CrossStitchEditorApplication.getDesignDir());
        assertTrue(new File(designs, "current").isDirectory());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof DesignToolsFragment);
        for (int id : new int[] {R.id.openButton, R.id.backgroundImageButton, R.id.closeButton, R.id.newButton,
                R.id.saveButton, R.id.importButton, R.id.exportButton, R.id.deleteButton, R.id.copyButton, R.id.tip_TextView}) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            assertTrue(button.isShown());
        }
    }
}
