package com.midania.crossstitcheditorpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Test helper: a device with mounted storage and granted storage permissions, on which
 * background tasks run on the main looper once the step that started them has ended.
 */
public abstract class AppTestSupport {
    /** The two thread colours of the test patterns (310 Black, 321 Red) and the empty colour. */
    protected static final int BLACK = 0xFF000000;
    protected static final int RED = 0xFFC72B3B;
    protected static final int EMPTY = 16777216;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        // The app's static state outlives a test in this JVM; a new process starts with these.
        CrossStitchEditorApplication.setUri(Uri.EMPTY);
        CrossStitchEditorApplication.setSelectedColor(0);
        DesignView.setScaleFactor(DesignView.baseScale);
        DesignView.savedScroll = DesignView.ORIGIN;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected CrossStitchEditorApplication app() {
        return (CrossStitchEditorApplication) RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.midania.crossstitcheditorpro"));
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps row position of the list in a file list dialog, then OK. */
    protected static void chooseFromList(AlertDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.dialog_list_view);
        shadowOf(list).populateItems();
        list.getChildAt(position).performClick();
        confirm(dialog);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Files page › New, then the size page's Confirm: a blank design named "current". */
    protected void newDesign(int width, int height) {
        click(R.id.newButton);
        type(activity.getWindow().getDecorView(), R.id.width, String.valueOf(width));
        type(activity.getWindow().getDecorView(), R.id.height, String.valueOf(height));
        click(R.id.confirm_size_button);
    }

    protected void showPage(int position) {
        activity.onNavigationDrawerItemSelected(position);
        idle();
    }

    /** Files page › Save, under the given name. */
    protected void saveAs(String name) {
        click(R.id.saveButton);
        AlertDialog dialog = latestDialog();
        type(dialog.getWindow().getDecorView(), R.id.designName, name);
        confirm(dialog);
    }

    protected DesignView designView() {
        return activity.findViewById(R.id.designView);
    }

    /** One finger down, moving through the given cells, and up on the last. */
    protected void drag(int... cells) {
        DesignView view = designView();
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i, action, cellX(cells[i]), cellY(cells[i + 1]), 0));
            if (i == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1, MotionEvent.ACTION_MOVE, cellX(cells[0]), cellY(cells[1]), 0));
            }
        }
        int last = cells.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + cells.length, MotionEvent.ACTION_UP, cellX(cells[last]), cellY(cells[last + 1]), 0));
        idle();
    }

    protected float cellX(int cell) {
        return designView().getPaddingLeft() + (cell + 0.5f) * DesignView.getSquareSize();
    }

    protected float cellY(int cell) {
        return designView().getPaddingTop() + (cell + 0.5f) * DesignView.getSquareSize();
    }

    /**
     * Opens a pattern of the given size on the design page: black cells left of column split,
     * red cells from it on, and row emptyRow left empty.
     */
    protected void openPattern(int width, int height, int split, int emptyRow) throws Exception {
        int[] cells = new int[width * height];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = i / width == emptyRow ? -1 : (i % width < split ? 0 : 1);
        }
        File pattern = XsdFileBuilder.write(new File(designsDir(), "in/p.xsd"),
                new XsdFileBuilder(width, height, new String[] {"310", "321"}, cells, new int[0][]).build());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pattern)));
    }

    protected static File designsDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CrossStitchDesigns");
    }
}
