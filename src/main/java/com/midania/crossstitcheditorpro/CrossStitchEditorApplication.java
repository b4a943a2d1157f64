/*
 * Holds the editor's one open cross-stitch design, its palette of thread entries and its undo
 * history as instance state. Static fields carry the design name, folder, size and selection that
 * the rest of the app reads and sets. Designs come in from the app's own text format (loadDesign)
 * or through PatternReader (loadDesignFile), change through pushUndo, undo, redo and the palette
 * methods, and go out through saveDesignFile. exportDesign renders the design as PNG files or one
 * PDF: pixel art, a preview, a palette swatch, and then either 70-cell pages or 50-cell tiles
 * merged into one image. onCreate must run first, since it sets appContext, the preferences, the
 * color-name table, the icon drawables and the half-stitch bitmaps that the other methods rely on.
 */
package com.midania.crossstitcheditorpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.icu.text.AlphabeticIndex;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.pattern.PatternReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

public class CrossStitchEditorApplication extends Application {
    /**
     * Color matrix for the second copy of each palette icon. Red, green and blue each become 255
     * minus their value and alpha is kept, giving the inverted icons that getPaletteDrawable
     * returns when highlighting is on.
     */
    private static final float[] invertMatrix = {
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0
    };
    /**
     * Set to this application in onCreate. The static helpers cast it back to
     * CrossStitchEditorApplication, so none of them may be called before onCreate has run.
     */
    private static Context appContext;
    /**
     * Base name of the open design's folder and files under designDir. setDesignName stores it
     * under the "DesignName" preference, and onCreate restores it from there.
     */
    private static String designName;
    private static String designDir;
    /**
     * Volatile, so a value written by setSaving on one thread is seen by isNotSaving on another
     * without extra locking.
     */
    private static volatile boolean saving = false;
    /**
     * Reset to 0 each time the design or palette is replaced or a color is removed, so the
     * selection never names a key that is gone.
     */
    private static Integer selectedColor = 0;
    /**
     * Design size in cells, 100 by 100 until a design is loaded. The loaders change it only after
     * the new size has passed hasEnoughMemory.
     */
    private static int designWidth = 100;
    private static int designHeight = 100;
    private static int cellSize = 16;
    private static Dither.DitherKernel ditherKernel = Dither.DitherKernel.None;
    /**
     * Alphabet for column-style color badges. getColumnLabel builds it on first use and keeps it
     * for the rest of the process, so later locale changes do not affect it.
     */
    private static List<String> labels = null;
    private static Uri uri = Uri.EMPTY;
    private SharedPreferences preferences = null;
    /**
     * Non-null only during an exportDesign run in PDF format. Each export step checks it to decide
     * between adding a PDF page and writing its own PNG file.
     */
    private PdfDocument pdfDocument = null;
    /**
     * Scaled copy made by setThumbnail. savePreviewThumbnail writes it as preview.jpeg after each
     * successful save; while it is null nothing is written.
     */
    private Bitmap thumbnail = null;
    /**
     * Maps each ARGB color value of the current theme to its name. Its keys also form the list of
     * colors the user can add (getColorKeys, getUnusedColorIds).
     */
    private HashMap<Integer, String> colorNames = new HashMap<>();
    // XML resource of the current color table
    private int themeId = 2131886082;
    /**
     * Replaced as a whole by setDesign and by SwapDesignAction in undo and redo. Code that holds
     * an older reference keeps seeing the old chart.
     */
    private volatile ChartData mDesign = new ChartData();
    /**
     * Entries below undoIndex have been applied, and entries from undoIndex up can be redone. undo
     * steps the index down and then reverts that entry; redo applies the entry at the index and
     * then steps it up.
     */
    private Stack<UndoAction> undoStack = new Stack<>();
    private int undoIndex = 0;
    private View undoButton = null;
    private View redoButton = null;
    /**
     * Counts pushUndo calls since the last autosave request; autosaveTick resets it to 0 when it
     * asks for a save.
     */
    private int autosaveCounter = 0;
    /**
     * Position matters. An entry's index is the color number written into saved cell and
     * backstitch lines, and the index into DesignView's paint list during export.
     */
    private List<ThreadEntry> mPalette = new ArrayList<>();
    /**
     * Parallel lists indexed by a palette entry's icon number: plain icons here, and in
     * tintedDrawables the same icons with the invert filter applied.
     */
    private List<Drawable> drawables = new ArrayList<>();
    private List<Drawable> tintedDrawables = new ArrayList<>();
    /**
     * Index 0 is drawn for HalfLeft stitches and index 1 for HalfRight; onCreate fills them in
     * that order.
     */
    private List<Bitmap> halfBitmaps = new ArrayList<>();
    private Activity activity;

    /**
     * Returns the localized label when the manifest gives a string resource (labelRes is
     * non-zero), and otherwise the literal label text.
     */
    public static String getAppLabel() {
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : appContext.getString(stringId);
    }

    /**
     * Copies every color value of the current theme and removes those already in the palette,
     * leaving the colors that can still be added.
     */
    public static List<Integer> getUnusedColorIds() {
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) appContext.getApplicationContext();
        List<Integer> colorIds = new ArrayList<>(application.getColorKeys());
        for (ThreadEntry entry: application.getPalette()) {
            // getId returns an Integer, so List.remove(Object) is chosen and the color value
            // itself is removed, not the element at that position.
            colorIds.remove(entry.getId());
        }
        return colorIds;
    }

    public static void setCellSize(int cellSize) {
        CrossStitchEditorApplication.cellSize = cellSize;
    }

    /**
     * Returns the height of one bold monospace header line plus lineCount body lines, with each
     * font spacing cut to an int. For example, a header spacing of 47 px and a body spacing of 35
     * px with lineCount 2 give 47 + 2*35 = 117.
     */
    private int measureLineHeight(int headerFontSize, int textFontSize, int lineCount) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(headerFontSize);
        int height = (int) paint.getFontSpacing();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(textFontSize);
        return height + lineCount * (int) paint.getFontSpacing();
    }

    public static void setDesignHeight(int designHeight) {
        CrossStitchEditorApplication.designHeight = designHeight;
    }

    public static int getCellSize() {
        return cellSize;
    }

    /**
     * Uses commit rather than apply, so the name is written to storage before the method returns.
     */
    private void setDesignName(String name) {
        CrossStitchEditorApplication.designName = name;
        preferences.edit().putString("DesignName", designName).commit();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setDesignDir(String designDir) {
        CrossStitchEditorApplication.designDir = designDir;
    }

    /**
     * Turns a stitch count into fabric length at fabricCount stitches per inch, converts it to
     * centimetres for metric, then adds one to the floor. For example, 100 stitches on 14-count
     * fabric give 7.14 in, so 8; in metric 18.14 cm gives 19. An exact length also gains one: 140
     * stitches on 14-count gives 11.
     */
    public static int calcCellCount(int stitches, int fabricCount, Unit units) {
        float len = stitches / (float) fabricCount;
        if (units == Unit.metric) {
            len *= 2.54;
        }
        return 1 + (int) Math.floor(len);
    }

    public static void setDesignWidth(int designWidth) {
        CrossStitchEditorApplication.designWidth = designWidth;
    }

    public static void setDitherKernel(Dither.DitherKernel ditherKernel) {
        CrossStitchEditorApplication.ditherKernel = ditherKernel;
    }

    public static int getDesignHeight() {
        return designHeight;
    }

    public static void setUri(Uri uri) {
        CrossStitchEditorApplication.uri = uri;
    }

    /**
     * Does nothing for an empty locale code or null resources. The code is lowercased before
     * building the Locale, and updateConfiguration applies it to the given Resources object.
     */
    public static void applyLocale(Resources resources, String locale) {
        if (!locale.isEmpty() && resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(new Locale(locale.toLowerCase()));
            } else {
                configuration.locale = new Locale(locale.toLowerCase());
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    /**
     * Reads the file only up to one line past the format marker, so the size line is included
     * without reading the whole stitch grid. It returns "WxHxC table": for example, a color-table
     * line naming "classic", three color lines and a size line "120 80 ..." give "120x80x3
     * classic". An unreadable file gives "0x0x0 ".
     */
    public static String parseDesignSummary(String filePath) {
        String[] fileSections = null;
        try {
            // readFileSection returns null only when it throws, and then fileSections stays null
            // and the fallback marker is not tried.
            String header = readFileSection(filePath, getDesignHeader(), 1);
            if (header != null) {
                fileSections = header.split(getDesignHeader() + '\n');
            }

            // A file without the current marker splits into a single piece, so the older "#SCHEME
            // CONTENT" marker is tried next.
            if (fileSections != null && fileSections.length < 2) {
                header = readFileSection(filePath, "#SCHEME CONTENT", 1);
                if (header != null) {
                    fileSections = header.split("#SCHEME CONTENT\n");
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        int width = 0;
        int height = 0;
        int colorCount = 0;
        String colorTable = "";
        if (fileSections != null && fileSections.length == 2) {
            // file header
            String[] lines = fileSections[0].split("\n");
            String firstLine = lines[0];
            String[] keyValuePair = firstLine.split(": ");
            if (keyValuePair.length == 2 && keyValuePair[0].equals("#COLOR TABLE")) {
                colorTable = keyValuePair[1];
            }
            // The first line is the color-table line, so every other header line counts as one
            // color; trailing empty lines are dropped by String.split and are not counted.
            colorCount = lines.length - 1;

            // design size
            String[] stitchGridLines = fileSections[1].split("\n");
            String sizeLine = stitchGridLines[0];
            // The size line begins with "width height"; a line with fewer than two fields leaves
            // the size at 0x0.
            String[] sizePair = sizeLine.split(" ");
            if (sizePair.length > 1) {
                width = Integer.parseInt(sizePair[0]);
                height = Integer.parseInt(sizePair[1]);
            }
        }
        return width + "x" + height + "x" + colorCount + " " + colorTable;
    }

    /**
     * Builds a [width][height] array of cell texts for saving and export. Each entry is the
     * palette index of the stitch's color key (-1 when the key has no palette entry), then " t"
     * with the type ordinal for non-cross stitches, or " t 1" for any highlighted stitch. Cells
     * that no stitch covers stay null.
     */
    private String[][] buildCellGrid() {
        String[][] grid = new String[designWidth][designHeight];

        List<Integer> colorKeys = new ArrayList<>();
        for (ThreadEntry entry: mPalette) {
            colorKeys.add(entry.getId());
        }

        for (Integer key: mDesign.stitches.keySet()) {
            // indexOf on the palette id list gives the position written to files; a key such as
            // 16777216 that is not in the palette yields "-1".
            String colorId = String.valueOf(colorKeys.indexOf(key));
            for (Stitch point: mDesign.stitches.get(key)) {
                String type = "";
                // A highlighted stitch always carries its type ordinal, even for a cross stitch,
                // because the highlight flag must be the third field.
                if (point.highlighted) {
                    type = " " + point.type.ordinal() + " 1";
                } else if (point.type != Stitch.StitchType.Cross) {
                    type = " " + point.type.ordinal();
                }
                // A stitch lying outside the current design size is logged and skipped instead of
                // aborting the whole grid.
                try {
                    grid[point.first][point.second] = colorId + type;
                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return grid;
    }

    public static void setSelectedColor(Integer selectedColor) {
        CrossStitchEditorApplication.selectedColor = selectedColor;
    }

    public static String getDesignName() {
        return designName;
    }

    /**
     * Null text shows nothing. Otherwise it shows a short toast at the given gravity with zero
     * offset.
     */
    public static void showToast(int gravity, String text) {
        if (text == null) {
            return;
        }

        Toast toast = Toast.makeText(appContext.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Compares the hash of the package's first signing certificate with a fixed value and ends the
     * process when they differ. onCreate calls it before anything else, and any throwable raised
     * during the check is rethrown unchecked through sneakyThrow.
     */
    private void verifySignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            int signatureHash = info.signatures[0].hashCode();
            if (1961694519 != signatureHash) {
                android.os.Process.killProcess(android.os.Process.myPid());
                int i = 0 / 0;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Path of the saved design: designDir/name/name.cst.bmp, the same folder that getPreviewPath
     * and the export methods write into.
     */
    public static String getDesignFilePath(String designName) {
        return designDir + File.separator + designName + File.separator + designName + ".cst.bmp";
    }

    /**
     * The design name is the file's parent folder with the designDir prefix removed. For example,
     * designDir "/d" and path "/d/rose/rose.cst.bmp" give "rose"; a parent folder outside
     * designDir is kept as the full path. A null path leaves the name unchanged.
     */
    private void setDesignNameFromPath(String path) {
        if (path == null) {
            return;
        }

        File parent = new File(path);
        setDesignName(parent.getParent().replace(designDir + File.separator, ""));
    }

    public static String getDesignDir() {
        return designDir;
    }

    public static int getDesignWidth() {
        return designWidth;
    }

    public static Dither.DitherKernel getDitherKernel() {
        return ditherKernel;
    }

    /**
     * Compares the stored "exportOption" text with a string-array resource: entry 0 gives
     * IMAGE_ARRAY, entry 1 gives IMAGE_UNITED, and entry 2 gives FILE_PDF only on API 19 and up.
     * Anything else falls back to IMAGE_ARRAY, so the array order must match these branches.
     */
    public static ExportFormat getExportFormat() {
        String[] formatStrings = appContext.getResources().getStringArray(2130903041);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String exportOption = null;
        if (preferences == null) {
            exportOption = formatStrings[0];
        } else {
            exportOption = preferences.getString("exportOption", formatStrings[0]);
        }
        if (exportOption.equals(formatStrings[0])) {
            return ExportFormat.IMAGE_ARRAY;
        } else if (exportOption.equals(formatStrings[1])) {
            return ExportFormat.IMAGE_UNITED;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                exportOption.equals(formatStrings[2])) {
            return ExportFormat.FILE_PDF;
        }
        return ExportFormat.IMAGE_ARRAY;
    }

    /**
     * The default is the array's second entry. The preference is stored as text and parsed, so a
     * non-numeric value throws NumberFormatException.
     */
    public static int getFabricCount() {
        String[] fabricCounts = appContext.getResources().getStringArray(2130903042);
        int defaultValue = Integer.parseInt(fabricCounts[1]);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return (preferences != null) ? Integer.parseInt(preferences.getString("fabricCount", String.valueOf(defaultValue))) : defaultValue;
    }

    /**
     * The "OK" button runs the given listener. abortable controls both whether back or an outside
     * touch dismisses the dialog and whether a Cancel button with no action is added.
     */
    public static void showAlertDialog(final Context context, String title, String msg, int icon, boolean abortable,
                                       DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(abortable)
                .setPositiveButton("OK", listener)
                .setTitle(title).setIcon(icon);
        if (abortable) {
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public static Uri getUri() {
        return uri;
    }

    /**
     * The page is at least minWidth by minHeight. An image narrower than minWidth is centered
     * horizontally and always top-aligned: a 1000 px image on a 2400 px page is drawn at x = 700.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addPdfPage(Bitmap image, int pageNumber, int minWidth, int minHeight) {
        int horizontalAdjustment = 0;
        int pageHeight = Math.max(image.getHeight(), minHeight);
        int width = Math.max(minWidth, image.getWidth());
        if (minWidth > image.getWidth()) {
            horizontalAdjustment = (minWidth - image.getWidth()) / 2;
        }

        PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(width, pageHeight, pageNumber);
        PdfDocument.PageInfo pageInfo = builder.create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        page.getCanvas().drawBitmap(image, horizontalAdjustment, 0,
                null);
        pdfDocument.finishPage(page);
    }

    /**
     * Shows a dialog that cannot be dismissed and whose OK button exits the process. It needs an
     * Activity registered through setActivity, and msg is passed as the dialog title with a fixed
     * string resource as the message.
     */
    public static void showFatalErrorAndExit(String msg, int icon) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.exit(0);
            }
        };
        CrossStitchEditorApplication app = (CrossStitchEditorApplication) getAppContext();
        showAlertDialog(app.getActivity(), msg, getAppContext().getString(2131689526), icon,
                false, onClickListener);
    }

    /**
     * Looks one folder level below the design directory for a file named exactly scheme and
     * returns the canonical path of the first match in listFiles order. It returns "" when nothing
     * matches, the directory cannot be listed, or the path cannot be resolved.
     */
    public static String findDesignFile(String scheme) {
        File[] dirList = new File(getDesignDir()).listFiles();
        if (dirList == null) {
            return "";
        }

        for (File dir: dirList) {
            if (!dir.isDirectory()) {
                continue;
            }
            File[] fileList = dir.listFiles();
            for (File file : fileList) {
                if (scheme.equals(file.getName())) {
                    try {
                        return file.getCanonicalPath();
                    } catch (Exception ex) {
                        return "";
                    }
                }
            }
        }
        return "";
    }

    public static boolean isNotSaving() {
        return !saving;
    }

    /**
     * 1 to 9999 are the bounds of the size fields.
     */
    public static boolean isValidGridSize(int width, int height) {
        // The range checks come first, so an out-of-range size never reaches the memory estimate.
        return width >= 1 && height >= 1 && width <= 9999 && height <= 9999 && hasEnoughMemory(width, height);
    }

    /**
     * The open design's name, or "" when no design is open.
     */
    public static String getDesignPath() {
        CrossStitchEditorApplication app = (CrossStitchEditorApplication) appContext;
        // Also returns "" before onCreate has set appContext and while the design is empty, even
        // when a name was restored from the preferences.
        return (designName == null || app == null || app.getDesign().isEmpty()) ? "" : designName;
    }

    public static String getPreviewPath(String designName) {
        return designDir + File.separator + designName + File.separator + "preview.jpeg";
    }

    /**
     * Starts from getSize, which can leave out system decoration. On API 17 and up, getRealSize
     * replaces it with the full display size. On API 14 to 16, the raw width and height methods
     * are called by reflection, and any failure there keeps the values already set.
     */
    public static Point getScreenSize() {
        WindowManager wm = (WindowManager)getAppContext().getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Width and height are read separately, so if only the second call fails, x holds the
            // raw width while y keeps the getSize height.
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (NoSuchMethodException ignored) {
            }
        }
        return size;
    }

    public static Integer getSelectedColor() {
        return selectedColor;
    }

    /**
     * The stream is closed by try-with-resources even when reading throws.
     */
    private static String readFileSection(String filePath, String marker, int offset) throws IOException {
        File file = new File(filePath);
        try (FileInputStream stream = new FileInputStream(file)) {
            return readLinesUntil(stream, marker, offset);
        }
    }

    /**
     * Both calls only ask the VM to collect. The export methods call this right after recycling
     * each large bitmap.
     */
    public static void runGarbageCollection() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * The preference is stored as text; the default is the first entry of the string-array
     * resource.
     */
    public static int getUnsavedActionLimit() {
        String[] unsavedActionLimits = appContext.getResources().getStringArray(2130903047);
        int defaultValue = Integer.parseInt(unsavedActionLimits[0]);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return (preferences != null) ? Integer.parseInt(preferences.getString("unsavedActions", String.valueOf(defaultValue))) : defaultValue;
    }

    private static String readLinesUntil(InputStream stream, String marker, int offset) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder header = new StringBuilder();
        String line;
        int count = -1;
        while ((line = br.readLine()) != null) {
            header.append(line).append("\n");
            if (marker != null) {
                if (line.equals(marker)) {
                    count = 0;
                }
                // count stays -1 until the marker is seen, and a repeated marker resets it to 0.
                if (count == offset) {
                    break;
                } else if (count != -1) {
                    ++count;
                }
            }
        }
        br.close();
        return header.toString();
    }

    /**
     * Called whenever the design or palette is replaced or a color is deleted, so no stored action
     * is replayed against stitch lists it was not recorded for.
     */
    private void clearUndoHistory() {
        undoStack.clear();
        undoIndex = 0;
    }

    /**
     * Moves the given stitches from the list keyed fromColor to the list keyed toColor. Exceptions,
     * such as a missing key, are swallowed.
     */
    private void moveCells(final Integer fromColor, final Integer toColor, final List<Stitch> stitches) {
        try {
            // removeAll relies on Stitch equality. If fromColor has no list, the exception also
            // skips the add, leaving the design unchanged.
            mDesign.stitches.get(fromColor).removeAll(stitches);
            mDesign.stitches.get(toColor).addAll(stitches);
        } catch (Exception ignore) {}
    }

    /**
     * Marker before the stitch grid in the current format. loadDesign treats files with it as
     * scheme 2, and files with "#SCHEME CONTENT" as scheme 1, whose backstitch coordinates are
     * doubled on load.
     */
    private static String getDesignHeader() {
        return "#DESIGN CONTENT: 2";
    }

    /**
     * Fills drawables and tintedDrawables in step from the same typed-array resource, so index n
     * in both lists is icon number n.
     */
    private void loadDrawables() {
        Resources resources = getResources();
        if (resources == null) {
            showFatalErrorAndExit(getString(2131689571), android.R.drawable.stat_sys_warning);
        }
        // Reached even after the fatal dialog for null resources, because showFatalErrorAndExit
        // only shows a dialog and does not stop this call.
        TypedArray drawableIds = resources.obtainTypedArray(2130903043);
        for (int i = 0; i < drawableIds.length(); ++i) {
            drawables.add(drawableIds.getDrawable(i));
            // A second getDrawable call gives a separate object for the filtered list; mutate()
            // gives it its own state, so the color filter does not reach the unfiltered entry.
            Drawable drawable = drawableIds.getDrawable(i).mutate();
            drawable.setColorFilter(new ColorMatrixColorFilter(invertMatrix));
            tintedDrawables.add(drawable);
        }
        // recycle releases the TypedArray; the drawables taken from it stay in the two lists.
        drawableIds.recycle();
    }

    /**
     * Swaps oldStitches for newStitches within the single list keyed colorKey. Exceptions are
     * swallowed.
     */
    private void replaceCells(final Integer colorKey, final List<Stitch> oldStitches, final List<Stitch> newStitches) {
        try {
            // Undo passes the extra stitches as old and the selected ones as new; redo passes them
            // the other way round.
            mDesign.stitches.get(colorKey).removeAll(oldStitches);
            mDesign.stitches.get(colorKey).addAll(newStitches);
        } catch (Exception ignore) {}
    }

    /**
     * Raises the size by 1 from 1 until the text is at least width pixels wide, so the result is
     * the first size that reaches the width, one step past the last size that fits. For example,
     * if "W9" measures 15.6 px at size 26 and 16.2 px at 27, a width of 16 gives 27.
     */
    private int fitTextSize(String text, float width) {
        int fontSize = 0;
        Paint paint = new Paint();
        do {
            paint.setTextSize(++fontSize);
        } while (paint.measureText(text) < width);
        return fontSize;
    }

    /**
     * Splits index into tens: index/10 picks a letter and index%10 gives the digit, with a "T" in
     * front. With the 26 Latin letters, 0 gives "TA0" and 37 gives "TD7". The next 260 indices use
     * lowercase, so 265 gives "Ta5", and past that the plain number is returned, so 530 gives
     * "530".
     */
    private static String getColumnLabel(int index) {
        if (labels == null) {
            labels = new ArrayList<>(Arrays.asList("A","B","C","D","E","F","G","H","I","J","K","L",
                    "M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"));
            // From API 24 the letters are the normal buckets of the default locale's
            // AlphabeticIndex. If that locale yields no normal bucket, the Latin list stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale locale = Locale.getDefault();
                AlphabeticIndex<String> alphabeticIndex = new AlphabeticIndex<String>(locale).addLabels(locale);
                List<String> locLabels = new ArrayList<>();
                for (AlphabeticIndex.Bucket<String> bucket: alphabeticIndex) {
                    if (bucket.getLabelType() == AlphabeticIndex.Bucket.LabelType.NORMAL) {
                        locLabels.add(bucket.getLabel());
                    }
                }
                if (locLabels.size() > 0) {
                    labels = locLabels;
                }
            }
        }

        String columnLabel = null;
        int mo = index % 10;
        int part = index / 10;
        if (part < labels.size()) {
            columnLabel = labels.get(part).toUpperCase() + mo;
        } else if (part - labels.size() < labels.size()) {
            columnLabel = labels.get(part - labels.size()).toLowerCase() + mo;
        }
        if (columnLabel == null) {
            return String.valueOf(index);
        }
        return "T" + columnLabel;
    }

    /**
     * Draws the entry's icon scaled to iconRect, inverted when highlighting applies; an entry with
     * no valid icon number draws nothing.
     */
    private void drawIcon(Canvas canvas, boolean useColorHighlight, int entryIndex, Rect iconRect) {
        Drawable icon = getPaletteDrawable(mPalette.get(entryIndex), useColorHighlight);
        if (icon != null) {
            icon.setBounds(iconRect);
            icon.draw(canvas);
        }
    }

    /**
     * Draws the entry's text badge at (cellX + labelOffsetPx, cellY + shadowOffsetPx); with
     * center-aligned text, the export passes half a cell and 0.7 of a cell, which centers it
     * horizontally and puts the baseline low in the cell.
     */
    private void drawColorLabel(Canvas canvas, boolean useColorHighlight, int entryIndex,
                                int cellX, int cellY, int labelOffsetPx, int shadowOffsetPx, Paint paint) {
        String colorLabel = mPalette.get(entryIndex).getTextValue();
        if (!colorLabel.isEmpty()) {
            if (useColorHighlight) {
                Integer colorId = mPalette.get(entryIndex).getId();
                // With highlighting on, the label takes the inverse RGB of the thread color and
                // keeps its alpha: 0xFF102030 gives 0xFFEFDFCF. The shared paint keeps that color
                // after the call, and the export passes the same flag for every cell.
                int alphaMask = colorId & 0xFF000000;
                paint.setColor(alphaMask | (~colorId & 0x00FFFFFF));
            }
            canvas.drawText(colorLabel, cellX + labelOffsetPx, cellY + shadowOffsetPx, paint);
        }
    }

    /**
     * Draws the backstitches that touch one tile. tileBounds spans the tile's cell range, so
     * segments whose bounds miss it are skipped, and the clip cuts lines that cross the tile's
     * pixel edge. Stroke width scales with pixelsPerStitch.
     */
    private void drawThreadLines(Canvas canvas, int origX, int origY, int tileWidth, int tileHeight,
                                 int pixelsPerStitch, int xOffset, int yOffset, List<Integer> colorIds) {
        Paint linePaint = new Paint(DesignView.getLinePaint());
        RectF tileBounds = new RectF(origX, origY, origX + tileWidth, origY + tileHeight);

        canvas.save();
        canvas.clipRect(xOffset, yOffset,
                xOffset + tileWidth * pixelsPerStitch,
                yOffset + tileHeight * pixelsPerStitch);

        for (Integer colorId : colorIds) {
            // Color key 0 is never drawn.
            if (colorId == 0) {
                continue;
            }
            List<LineSegment> lines = Collections.unmodifiableList(mDesign.backStitches.get(colorId));
            linePaint.setColor(colorId);
            for (LineSegment line : lines) {
                RectF b = line.bounds();
                if (!tileBounds.intersects(b.left, b.top, b.right, b.bottom)) {
                    continue;
                }
                // Line widths are given per stitch, so at 20 px per stitch a width of 0.5 strokes
                // 10 px.
                linePaint.setStrokeWidth(pixelsPerStitch * line.getWidth());
                Point start = LineSegment.toPixelPoint(line.scaledStart(), pixelsPerStitch, xOffset, yOffset, origX, origY);
                Point end = LineSegment.toPixelPoint(line.scaledEnd(), pixelsPerStitch, xOffset, yOffset, origX, origY);
                canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
            }
        }
        canvas.restore();
    }

    /**
     * Estimates 24 bytes per cell (3*8) and requires the VM's maximum heap to exceed seven times
     * that. For example, 1000x1000 cells need 24,000,000 bytes, so the heap must be over
     * 168,000,000 bytes. Both figures are logged.
     */
    public static boolean hasEnoughMemory(int width, int height) {
        long bytesRequiredForRawBitmap = 3L*8L*width*height;
        long heapSize = Runtime.getRuntime().maxMemory();
        Log.i("Memory", "VM heap size,  bytes: " + heapSize);
        Log.i("Memory", "Design size,   bytes: " + bytesRequiredForRawBitmap);
        return heapSize > 7*bytesRequiredForRawBitmap;
    }

    /**
     * Draws a small map of the export pages, ceil(w/70) columns by ceil(h/70) rows, with the page
     * subArray filled in. Pages are counted down each column first, as in exportSplitImages. For a
     * 200x100 design and hSize 48 the map is 3x2, squares are min((96-8)/3, (48-8)/2) = 20 px, and
     * page 3 fills column 1, row 1.
     */
    private void drawPageMarker(Canvas canvas, int subArray, int hSize, Point origin) {
        final int maxCellCount = 70;
        int subWidth = (int) Math.ceil((double) designWidth / maxCellCount);
        int subHeight = (int) Math.ceil((double) designHeight / maxCellCount);
        int cellOffset = 2 * 4;
        int markerSize = Math.min((2 * hSize - cellOffset) / subWidth, (hSize - cellOffset) / subHeight);
        int strokeWidth = 2;
        // Squares under 4 px get a 1 px outline so the lines do not cover them.
        if (markerSize < 4) {
            strokeWidth = 1;
        }
        Paint paint = new Paint(DesignView.getLinePaint());
        paint.setStrokeWidth(strokeWidth);
        RectF backgroundRect = new RectF(origin.x, origin.y, origin.x + cellOffset + markerSize * subWidth, origin.y + cellOffset + markerSize * subHeight);
        Rect foregroundRect = new Rect(origin.x + cellOffset / 2, origin.y + cellOffset / 2, origin.x + cellOffset / 2 + markerSize * subWidth, origin.y + cellOffset / 2 + markerSize * subHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(backgroundRect, 3, 3, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(foregroundRect, paint);

        for (int i = 1; i < subWidth; ++i) {
            canvas.drawLine(
                    foregroundRect.left + i * markerSize,
                    foregroundRect.top,
                    foregroundRect.left + i * markerSize,
                    foregroundRect.bottom,
                    paint);
        }

        for (int i = 1; i < subHeight; ++i) {
            canvas.drawLine(
                    foregroundRect.left,
                    foregroundRect.top + i * markerSize,
                    foregroundRect.right,
                    foregroundRect.top + i * markerSize,
                    paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Undoes the column-first numbering: column = subArray / rows and row = the remainder.
        int rectX = subArray / subHeight;
        int rectY = subArray - subHeight * rectX;
        canvas.drawRect(foregroundRect.left + rectX * markerSize,
                foregroundRect.top + rectY * markerSize,
                foregroundRect.left + (1 + rectX) * markerSize,
                foregroundRect.top + (1 + rectY) * markerSize,
                paint);
    }

    /**
     * Replaces colorNames with the names from the resource in themeId; callers set themeId first.
     */
    private void reloadColorNames() {
        colorNames = parseColorXml(themeId);
    }

    /**
     * Cuts the grid into 50-cell tiles numbered row by row (subY*wSize + subX) and renders each
     * tile as a temporary PNG, with label margins only on the outer edges of the whole design.
     * TileMerger then joins the tiles, wSize per row, into name.png, and the temporary files are
     * deleted.
     */
    private void exportMergedImages() {
        String[][] designGrid = buildCellGrid();

        final int maxCellCount = 50;
        // Tile counts round up: a 120x40 design gives wSize 3 and hSize 1, so three tiles.
        int hSize = (int) Math.ceil((double) designHeight / maxCellCount);
        int wSize = (int) Math.ceil((double) designWidth / maxCellCount);
        int matrixSize = hSize * wSize;
        int cellSize = DesignView.getSquareSizeBase();

        Log.d("MATRIX_ARRAY_H_SIZE", String.valueOf(hSize));
        Log.d("MATRIX_ARRAY_W_SIZE", String.valueOf(wSize));
        Log.d("MATRIX_ARRAY_SIZE", String.valueOf(matrixSize));

        String[][][] designMatrices = new String[matrixSize][maxCellCount][maxCellCount];
        List<Pair<Integer, Integer>> pixelOffsets = new ArrayList<>();
        List<Pair<Integer, Integer>> pixelSizes = new ArrayList<>();
        for (int i = 0; i < matrixSize; ++i) {
            pixelSizes.add(Pair.create(0, 0));
        }

        // fill subarrays
        for (int y = 0; y < designHeight; ++y) {
            // Rows are walked first, so each tile's top-left cell is reached in tile-index order
            // and pixelOffsets.get(i) belongs to tile i.
            int subY = y / maxCellCount;
            for (int x = 0; x < designWidth; ++x) {
                int subX = x / maxCellCount;
                int subIndex = subY * wSize + subX;
                int subArrayX = x % maxCellCount;
                int subArrayY = y % maxCellCount;
                designMatrices[subIndex][subArrayX][subArrayY] = designGrid[x][y];
                // Each visit overwrites the tile's size with the current local position plus one;
                // the last cell visited is the tile's bottom-right, so the final value is the
                // tile's width and height.
                if (subArrayX == 0 && subArrayY == 0) {
                    pixelOffsets.add(Pair.create(x, y));
                }
                // expand subarray bounds
                pixelSizes.set(subIndex, Pair.create(subArrayX + 1, subArrayY + 1));
            }
        }

        // Preference switches, all on by default, that control fill colors, grid lines, color-area
        // borders and icons or labels in every exported image.
        boolean enableColors = preferences.getBoolean("colorsSwitch", true);
        boolean enableGrid = preferences.getBoolean("gridSwitch", true);
        boolean enableCellBorders = preferences.getBoolean("markColorAreas", true);
        boolean enableIcons = preferences.getBoolean("iconsSwitch", true);
        List<Paint> paintList = DesignView.getPaintList();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(cellSize / 2);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int iconSize = (int) (cellSize * 0.7);
        List<Integer> colorIds = getPaletteColors();

        String[] tempPaths = new String[matrixSize];

        for (int i = 0; i < matrixSize; ++i) {
            int firstX = pixelOffsets.get(i).first;
            int firstY = pixelOffsets.get(i).second;
            int locWidth = pixelSizes.get(i).first;
            int locHeight = pixelSizes.get(i).second;
            int additionalSpaceX = 0;
            int additionalSpaceY = 0;

            // A tile spanning the whole width gets 192 px (96 left, 96 right), a tile at one edge
            // gets 96 and an inner tile gets none. For 120 columns, tile 0 (x 0 to 49) gets a left
            // margin, tile 1 none, and tile 2 (x 100 to 119) a right margin.
            if (firstX == 0 && locWidth == designWidth) {
                additionalSpaceX = 6 * 32;
            } else if (firstX == 0 || firstX + locWidth == designWidth) {
                additionalSpaceX = 3 * 32;
            }
            // Vertical margins follow the same rule with 48 px per side, so a single row of tiles
            // gets 96 px in all.
            if (firstY == 0 && locHeight == designHeight) {
                additionalSpaceY = 2 * 48;
            } else if (firstY == 0 || firstY + locHeight == designHeight) {
                additionalSpaceY = 48;
            }

            int imageWidth = (locWidth * cellSize) + additionalSpaceX;
            int imageHeight = (locHeight * cellSize) + additionalSpaceY;
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
            Canvas cellCanvas = new Canvas(bitmap);
            cellCanvas.drawColor(Color.WHITE);

            for (int subX = 0; subX < locWidth; ++subX) {
                for (int subY = 0; subY < locHeight; ++subY) {
                    String cellString = designMatrices[i][subX][subY];
                    if (cellString != null) {
                        String[] colorPair = cellString.split(" ");
                        int colorIndex = Integer.parseInt(colorPair[0]);
                        // Index -1 marks a cell whose color key has no palette entry; it is left
                        // white.
                        if (colorIndex != -1) {
                            int offsetX = cellSize * subX;
                            // Only tiles in the first column or row carry the left or top margin,
                            // so cell positions shift only there.
                            if (firstX == 0) {
                                offsetX += 3 * 32;
                            }
                            int offsetY = cellSize * subY;
                            if (firstY == 0) {
                                offsetY += 48;
                            }
                            Rect cellRect = new Rect(offsetX, offsetY,
                                    offsetX + cellSize, offsetY + cellSize);
                            if (enableColors) {
                                cellCanvas.drawRect(cellRect, paintList.get(colorIndex));
                            }
                            // draw half stitches
                            if (colorPair.length >= 2) {
                                // The second field is a Stitch.StitchType ordinal; getHalfBitmap
                                // returns an image only for the two half types.
                                Stitch.StitchType type = Stitch.StitchType.values()[Integer.valueOf(colorPair[1])];
                                Bitmap halfBitmap = getHalfBitmap(type);
                                if (halfBitmap != null) {
                                    cellCanvas.drawBitmap(halfBitmap, null, cellRect, null);
                                }
                            }
                            // The index check keeps a palette index beyond the palette from being
                            // used to look up a label or icon.
                            if (enableIcons && colorIndex < mPalette.size()) {
                                String colorLabel = mPalette.get(colorIndex).getTextValue();
                                if (colorLabel.isEmpty()) {
                                    drawIcon(cellCanvas, enableColors, colorIndex, cellRect);
                                } else {
                                    drawColorLabel(cellCanvas, enableColors, colorIndex, offsetX, offsetY,
                                            cellSize / 2, iconSize, textPaint);
                                }
                            }
                        }
                    }
                }
            }
            // Offsets match the margins used for the cells, so backstitches line up with the grid
            // in edge and inner tiles alike.
            drawThreadLines(cellCanvas, firstX, firstY, locWidth, locHeight, cellSize,
                    firstX == 0 ? 3 * 32 : 0, firstY == 0 ? 48 : 0, colorIds);

            if (enableGrid) {
                for (int subX = 0; subX < pixelSizes.get(i).first; ++subX) {
                    for (int subY = 0; subY < pixelSizes.get(i).second; ++subY) {
                        // Strips the type and highlight fields so drawCellEdges compares cells by
                        // color index alone.
                        designMatrices[i][subX][subY] = designMatrices[i][subX][subY].split(" ")[0];
                    }
                }

                // Margins are passed per side, so labels are drawn only where the tile meets the
                // design's outer edge.
                DesignView.drawGridWithLabels(cellCanvas, Color.BLACK, locWidth, locHeight,
                        pixelOffsets.get(i), cellSize,
                        firstY == 0 ? 48 : 0, firstY + locHeight == designHeight ? 48 : 0,
                        firstX == 0 ? 3 * 32 : 0, firstX + locWidth == designWidth ? 3 * 32 : 0);
                if (enableCellBorders) {
                    DesignView.drawCellEdges(cellCanvas, locWidth, locHeight,
                            designMatrices[i], cellSize,
                            firstY == 0 ? 48 : 0, firstX == 0 ? 3 * 32 : 0);
                }
            }

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);

            // Each tile bitmap is compressed and released before the next one is created, so at
            // most one tile bitmap is alive at a time.
            bitmap.recycle();
            runGarbageCollection();

            // Temporary names use the tile index: design "rose" writes rose0.png, rose1.png and so
            // on next to the final rose.png.
            String filePath = designDir + File.separator + designName + File.separator
                    + designName + i + ".png";
            saveStreamToFile(filePath, imageStream);
            tempPaths[i] = filePath;
        }
        // merge partial images
        TileMerger.mergeTiles(tempPaths,
                designDir + File.separator + designName + File.separator + designName + ".png",
                wSize);
        // delete temporary files
        for (int i = 0; i < matrixSize; ++i) {
            // Temporary tiles are deleted only after the merge has finished reading them.
            String file = tempPaths[i];
            new File(file).delete();
        }
    }

    /**
     * Cuts the grid into 70-cell pages numbered down each column first (subX*hSize + subY), the
     * order also used by drawPageMarker and the preview's page labels. Each page is rendered at
     * one fixed size with full margins and a page map. It becomes PDF page i+3, or name-XxY.png
     * named after its top-left cell.
     */
    private void exportSplitImages() {
        String[][] designGrid = buildCellGrid();

        final int maxCellCount = 70;
        int hSize = (int) Math.ceil((double) designHeight / maxCellCount);
        int wSize = (int) Math.ceil((double) designWidth / maxCellCount);
        int matrixSize = hSize * wSize;
        int cellSize = DesignView.getSquareSizeBase();

        Log.d("MATRIX_ARRAY_H_SIZE", String.valueOf(hSize));
        Log.d("MATRIX_ARRAY_W_SIZE", String.valueOf(wSize));
        Log.d("MATRIX_ARRAY_SIZE", String.valueOf(matrixSize));

        String[][][] designMatrices = new String[matrixSize][maxCellCount][maxCellCount];
        List<Pair<Integer, Integer>> pixelOffsets = new ArrayList<>();
        List<Pair<Integer, Integer>> pixelSizes = new ArrayList<>();
        for (int i = 0; i < matrixSize; ++i) {
            pixelSizes.add(Pair.create(0, 0));
        }

        // fill subarrays
        for (int x = 0; x < designWidth; ++x) {
            int subX = x / maxCellCount;
            for (int y = 0; y < designHeight; ++y) {
                int subY = y / maxCellCount;
                // For a 150x100 design hSize is 2, so cell (80,75) lands in page 1*2+1 = 3.
                int subIndex = subX * hSize + subY;
                int subArrayX = x % maxCellCount;
                int subArrayY = y % maxCellCount;
                designMatrices[subIndex][subArrayX][subArrayY] = designGrid[x][y];
                // Columns are walked first here, matching the column-first page index, so
                // pixelOffsets.get(i) is page i's top-left cell.
                if (subArrayX == 0 && subArrayY == 0) {
                    pixelOffsets.add(Pair.create(x, y));
                }
                // expand subarray bounds
                pixelSizes.set(subIndex, Pair.create(subArrayX + 1, subArrayY + 1));
            }
        }

        boolean enableColors = preferences.getBoolean("colorsSwitch", true);
        boolean enableGrid = preferences.getBoolean("gridSwitch", true);
        boolean enableCellBorders = preferences.getBoolean("markColorAreas", true);
        boolean enableIcons = preferences.getBoolean("iconsSwitch", true);
        List<Paint> paintList = DesignView.getPaintList();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(cellSize / 2);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int iconSize = (int) (cellSize * 0.7);
        List<Integer> colorIds = getPaletteColors();
        String pageLabel;

        for (int i = 0; i < matrixSize; ++i) {
            // Every page gets room for a full 70x70 block plus 96 px of margin on each side and 48
            // px above and below, so partial pages at the edges leave blank space.
            int imageWidth = cellSize * maxCellCount + 6 * 32;
            int imageHeight = cellSize * maxCellCount + 3 * 32;
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
            Canvas cellCanvas = new Canvas(bitmap);
            cellCanvas.drawColor(Color.WHITE);
            // The page map sits in the top-left margin area, sized against a 48 px height.
            drawPageMarker(cellCanvas, i, 48, new Point(0, 0));

            for (int subX = 0; subX < pixelSizes.get(i).first; ++subX) {
                for (int subY = 0; subY < pixelSizes.get(i).second; ++subY) {
                    String cellString = designMatrices[i][subX][subY];
                    if (cellString != null) {
                        String[] colorPair = cellString.split(" ");
                        int colorIndex = Integer.parseInt(colorPair[0]);
                        if (colorIndex != -1) {
                            // Margins are always present, so every cell is shifted 96 px right and
                            // 48 px down.
                            int offsetX = cellSize * subX + 3 * 32;
                            int offsetY = cellSize * subY + 48;
                            Rect cellRect = new Rect(offsetX, offsetY,
                                    offsetX + cellSize, offsetY + cellSize);
                            if (enableColors) {
                                cellCanvas.drawRect(cellRect, paintList.get(colorIndex));
                            }
                            // draw half stitches
                            if (colorPair.length >= 2) {
                                Stitch.StitchType type = Stitch.StitchType.values()[Integer.valueOf(colorPair[1])];
                                Bitmap halfBitmap = getHalfBitmap(type);
                                if (halfBitmap != null) {
                                    cellCanvas.drawBitmap(halfBitmap, null, cellRect, null);
                                }
                            }
                            if (enableIcons && colorIndex < mPalette.size()) {
                                String colorLabel = mPalette.get(colorIndex).getTextValue();
                                if (colorLabel.isEmpty()) {
                                    drawIcon(cellCanvas, enableColors, colorIndex, cellRect);
                                } else {
                                    drawColorLabel(cellCanvas, enableColors, colorIndex, offsetX, offsetY,
                                            cellSize / 2, iconSize, textPaint);
                                }
                            }
                        }
                    }
                }
            }
            // Backstitches are drawn after the cells so they lie on top of the colors and icons.
            Pair<Integer, Integer> location = pixelOffsets.get(i);
            Pair<Integer, Integer> pageSize = pixelSizes.get(i);
            drawThreadLines(cellCanvas, location.first, location.second, pageSize.first, pageSize.second,
                    cellSize,3 * 32, 48, colorIds);

            if (enableGrid) {
                for (int subX = 0; subX < pixelSizes.get(i).first; ++subX) {
                    for (int subY = 0; subY < pixelSizes.get(i).second; ++subY) {
                        // Strips the type and highlight fields so drawCellEdges compares cells by
                        // color index alone.
                        designMatrices[i][subX][subY] = designMatrices[i][subX][subY].split(" ")[0];
                    }
                }

                // All four margins are passed, so every page is labeled on every side.
                DesignView.drawGridWithLabels(cellCanvas, Color.BLACK, pixelSizes.get(i).first, pixelSizes.get(i).second,
                        pixelOffsets.get(i), cellSize,
                        48, 48,
                        3 * 32, 3 * 32);
                if (enableCellBorders) {
                    DesignView.drawCellEdges(cellCanvas, pixelSizes.get(i).first, pixelSizes.get(i).second,
                            designMatrices[i], cellSize,
                            48, 3 * 32);
                }
            }

            // Pages 1 and 2 are taken by the preview and the palette, so page i goes to PDF page
            // i+3.
            if (pdfDocument != null) {
                int pageNumber = i + 3;
                addPdfPage(bitmap, pageNumber, bitmap.getWidth(), bitmap.getHeight());
            } else {
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                // The file label is the page's top-left cell: for 70-cell pages the second page of
                // the first column is "0x70".
                pageLabel = pixelOffsets.get(i).first + "x" + pixelOffsets.get(i).second;
                String filePath = designDir + File.separator + designName + File.separator
                        + designName + "-" + pageLabel + ".png";
                saveStreamToFile(filePath, imageStream);
            }

            // The bitmap is released once it has been added to the PDF or written, keeping only
            // one page in memory.
            bitmap.recycle();
            runGarbageCollection();
        }
    }

    /**
     * Draws a swatch sheet: a header band, the theme name and color count, then palette entries in
     * two columns at x 48 and 596, with each row 2 cells tall. It becomes PDF page 2 or
     * name-palette.png.
     */
    private void exportPalette() {
        int cellSize = DesignView.getSquareSizeBase();
        int colWidth = cellSize*2;
        int nameFontSize = 30;
        // Room for the header band plus two text lines, with 48 px of space before the entries.
        int headerHeight = 48+measureLineHeight(40, nameFontSize, 2);
        int imageWidth = 1144;
        // Two entries share each row 2 cells tall, so n entries need about n cells of height: 10
        // entries at 40 px need 5 rows of 80 = 400 px, plus a 48 px bottom margin.
        int imageHeight = headerHeight + cellSize*mPalette.size() + 48;
        Bitmap swatch = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(swatch);
        canvas.drawColor(Color.WHITE);

        // header
        String header = getString(2131689701);
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(40);
        paint.getTextBounds(header, 0, header.length(), bounds);
        // prepare area
        Rect r = new Rect(0, 0, swatch.getWidth(), (int) paint.getFontSpacing());
        paint.setColor(0xFF86B6E3);
        canvas.drawRect(r, paint);
        // we need a size of the bounding box, not the full height of the string,
        // so we must account for the size of the lowercase letter height and the height under baseline
        float titleY = r.centerY() - bounds.centerY();
        float titleX = r.centerX() - bounds.centerX();
        paint.setColor(Color.BLACK);
        canvas.drawText(header,
             titleX,
             titleY,
            paint);
        // Body text starts below the header band, one font spacing further down per line.
        int y = (int) paint.getFontSpacing();

        // preamble
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(nameFontSize);
        y += (int) paint.getFontSpacing();
        canvas.drawText(getString(2131689704) + ": " + getThemeName(), 48, y, paint);
        y += (int) paint.getFontSpacing();
        canvas.drawText(getString(2131689702) + ": " + mPalette.size(), 48, y, paint);

        // font size that fits every entry
        updateColorCounts();
        // Takes the smallest size at which any "name (count)" text fills the space beside the
        // swatch, then caps it at the size where "W9" fills one cell, so every entry uses one
        // common size.
        int maxFontSize = 500;
        int fontSize;
        for (ThreadEntry entry: mPalette) {
            // The target width 500 - colWidth - 5 - 48 is the room left in a column after the
            // swatch, the gap and the margin.
            fontSize = fitTextSize(entry.getName() + " (" + entry.getCount() + ")", 500 - colWidth - 5 - 48);
            if (fontSize < maxFontSize) {
                maxFontSize = fontSize;
            }
        }
        fontSize = fitTextSize("W9", cellSize);
        if (maxFontSize < fontSize) {
            fontSize = maxFontSize;
        }
        paint.setTextSize(fontSize);

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(2);

        for (int i = 0; i < mPalette.size(); ++i) {
            ThreadEntry entry = mPalette.get(i);

            // Even entries go in the left column and odd entries in the right one; i/2 picks the
            // row.
            int x = 48;
            if (i%2 != 0) {
                x = 596;
            }
            y = headerHeight + i/2*colWidth;
            // The color swatch takes the second cell of the entry; after being moved left by a
            // cell plus 8 px, the same rectangle frames the symbol box.
            RectF marker = new RectF(x + cellSize, y, x + colWidth, y + cellSize);
            marker.inset(-2, -2);
            float[] colorTable = new float[3];
            ColorUtils.colorToHSL(entry.getId(), colorTable);
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Swatches with HSL lightness below 0.25 get a dark gray outline instead of black.
            linePaint.setColor((colorTable[2] < 0.25) ? 0xFF444444 : Color.BLACK);
            canvas.drawRoundRect(marker, 4, 4, linePaint);
            marker.inset(2, 2);

            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(entry.getId());
            canvas.drawRoundRect(marker, 6, 6, linePaint);

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.BLACK);
            marker.offset(-cellSize - 8, 0);
            marker.inset(-2, -2);
            canvas.drawRoundRect(marker, 4, 4, linePaint);
            marker.inset(3, 3);

            // An entry without a text badge shows its plain icon; otherwise the badge text is
            // centered in the box at half the box width.
            if (entry.getTextValue().isEmpty()) {
                Drawable drawable = getPaletteDrawable(entry, false);
                if (drawable != null) {
                    drawable.setBounds((int) marker.left, (int) marker.top, (int) marker.right, (int) marker.bottom);
                    drawable.draw(canvas);
                }
            } else {
                // The per-entry badge size is set here and the shared list size is restored before
                // the name is drawn.
                paint.setTextSize(marker.width() /2);
                paint.getTextBounds(entry.getTextValue(), 0, entry.getTextValue().length(), bounds);
                int tx = (int) marker.centerX() - bounds.centerX();
                int ty = (int) marker.centerY() - bounds.centerY();
                canvas.drawText(entry.getTextValue(), tx, ty, paint);
            }

            paint.setTextSize(fontSize);
            canvas.drawText(entry.getName() + " (" + entry.getCount() + ")",
                    x+colWidth+5, y + (int) (cellSize * 0.75), paint);
        }

        // The palette page is at least 2400x2400 in the PDF, with the swatch image centered
        // horizontally.
        if (pdfDocument != null) {
            addPdfPage(swatch, 2, 2400, 2400);
        } else {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            swatch.compress(Bitmap.CompressFormat.PNG, 100, s);
            String filePath = designDir + File.separator + designName + File.separator +
                    designName + "-palette.png";
            saveStreamToFile(filePath, s);
        }
        swatch.recycle();
        runGarbageCollection();
    }

    /**
     * Draws one pixel per cell on a bitmap of the design size over the canvas color, and writes
     * name-pixelArt.png; this output is never added to the PDF.
     */
    private void exportPixelArt() {
        SharedPreferences settings = getAppPreferences();
        // Falls back to dark gray when no canvas color preference is set.
        Integer canvasColor = settings.getInt("canvasColor", Color.DKGRAY);

        Bitmap pixels = Bitmap.createBitmap(CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixels);
        canvas.drawColor(canvasColor);
        // i follows the palette order so it selects the same entry of DesignView's paint list; it
        // advances even when a color's list is missing and the exception is caught.
        int i = 0;
        for (Integer key : getPaletteColors()) {
            try {
                List<Stitch> colorStitches = Collections.unmodifiableList(getDesign().stitches.get(key));
                synchronized (colorStitches) {
                    for (Stitch pair : colorStitches) {
                        canvas.drawPoint(pair.first, pair.second, DesignView.getPaintList().get(i));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ++i;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        pixels.compress(Bitmap.CompressFormat.PNG, 100, stream);
        pixels.recycle();
        runGarbageCollection();
        String filePath = designDir + File.separator + designName + File.separator
                + designName + "-pixelArt.png";
        saveStreamToFile(filePath, stream);
    }

    /**
     * Draws a 1200 px wide overview: a header band with the app icon and label, three lines for
     * name, size and file path, the whole design scaled to fit, and, unless images are merged, the
     * 70-cell page grid with page labels and maps. It becomes PDF page 1 or name-preview.png.
     */
    private void exportPreview() {
        int labelFontSize = 30;
        // The font is shrunk until the longest line, the file path, fits in 1104 px, but never
        // grown past 30.
        int longestLine = fitTextSize(getString(2131689705) +
                ": " + getDesignFilePath(designName), 1104);
        if (labelFontSize > longestLine) {
            labelFontSize = longestLine;
        }

        int headerHeight = 48+measureLineHeight(40, labelFontSize, 3);
        int size = 1200;
        int offset = 48;
        int imageHeight = headerHeight + size + offset;
        Bitmap finalImage = Bitmap.createBitmap(1200, imageHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(finalImage);
        canvas.drawColor(Color.WHITE);

        // header
        String header = getAppLabel();
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(40);
        paint.getTextBounds(header, 0, header.length(), bounds);
        // prepare area
        Rect r = new Rect(0, 0, finalImage.getWidth(), (int) paint.getFontSpacing());
        paint.setColor(0xFF86B6E3);
        canvas.drawRect(r, paint);
        // we need a size of the bounding box, not the full height of the string,
        // so we must account for the size of the lowercase letter height and the height under baseline
        float titleY = r.centerY() - bounds.centerY();
        float titleX = r.centerX() - bounds.centerX();
        paint.setColor(Color.BLACK);
        canvas.drawText(header,
                titleX,
                titleY,
                paint);

        // header icon
        Drawable drawable = getPackageManager().getApplicationIcon(appContext.getApplicationInfo());
        // The 40 px app icon sits left of the centered title with a 5 px gap, resting on the
        // band's bottom edge.
        drawable.setBounds((int) titleX-(40+5), (int) paint.getFontSpacing()-40, (int) titleX-5, (int) paint.getFontSpacing());
        drawable.draw(canvas);

        int drawingTot = (int) paint.getFontSpacing();

        // preamble
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(labelFontSize);
        drawingTot += (int) paint.getFontSpacing();
        canvas.drawText(getString(2131689706) + ": " + designName, 48, drawingTot, paint);
        drawingTot += (int) paint.getFontSpacing();
        canvas.drawText(getString(2131689703) + ": " + designWidth + "x" + designHeight, 48, drawingTot, paint);
        drawingTot += (int) paint.getFontSpacing();
        canvas.drawText(getString(2131689705) + ": " + getDesignFilePath(designName), 48, drawingTot, paint);

        // background
        List<Paint> paints = DesignView.getPaintList();
        // Whole pixels per cell so the design fits 1104 px both ways: 200x150 cells give min(5, 7)
        // = 5.
        int iSize = 1104/designWidth;
        int jSize = 1104/designHeight;
        iSize = (iSize < jSize) ? iSize : jSize;
        int i = 0;
        List<Integer> colorKeys = getPaletteColors();
        paint.setColor(getAppPreferences().getInt("canvasColor", Color.DKGRAY));
        // Canvas-colored backing with a 10 px border around the scaled design.
        canvas.drawRect(new Rect(offset-10, headerHeight-10, designWidth*iSize+offset+10, designHeight*iSize+headerHeight+10), paint);
        Rect r2 = new Rect(0, 0, iSize, iSize);
        for (Integer key : colorKeys) {
            // Color key 0 is skipped.
            if (key == 0) continue;

            ArrayList<Stitch> stitches = mDesign.stitches.get(key);
            int color = i++;
            Paint localPaint = paints.get(color);
            for (Stitch stitch: stitches) {
                int x = stitch.first;
                int y = stitch.second;
                r2.offsetTo(x*iSize+offset, y*iSize+headerHeight);
                canvas.drawRect(r2, localPaint);
            }
        }

        Paint linePaint = new Paint(DesignView.getLinePaint());
        for (Integer colorId : colorKeys) {
            List<LineSegment> lines = Collections.unmodifiableList(mDesign.backStitches.get(colorId));
            linePaint.setColor(colorId);
            for (LineSegment line : lines) {
                // At least 1 px wide, so thin backstitches stay visible at small scales.
                linePaint.setStrokeWidth(Math.max(1, iSize * line.getWidth()));

                Point start = LineSegment.toPixelPoint(line.scaledStart(), iSize, offset, headerHeight, 0, 0);
                Point end = LineSegment.toPixelPoint(line.scaledEnd(), iSize, offset, headerHeight, 0, 0);
                canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
            }
        }

        // Page overlay only for the page-based formats, where each 70-cell square is one exported
        // page.
        if (getExportFormat() != ExportFormat.IMAGE_UNITED) {
            final int maxCellCount = 70;
            Paint gridPaint = new Paint();
            gridPaint.setColor(Color.WHITE);
            gridPaint.setStrokeWidth(2);

            // White divider lines every 70 cells, at x = 48 + 70*iSize*n and y = headerHeight +
            // 70*iSize*n.
            int squareSize = iSize * maxCellCount;
            int canvasMaxWidth = designWidth*iSize;
            int canvasMaxHeight = designHeight*iSize;
            int i2, j;
            for (i2 = squareSize+offset; i2 < canvasMaxWidth+offset; i2+=squareSize) {
                canvas.drawLine(i2, headerHeight, i2, canvasMaxHeight+headerHeight, gridPaint);
            }
            for (j = squareSize+headerHeight; j < canvasMaxHeight+headerHeight; j+=squareSize) {
                canvas.drawLine(offset, j, canvasMaxWidth+offset, j, gridPaint);
            }

            // fillPaint is the same object as paint, so the label color change also applies to it.
            Paint fillPaint = paint;
            fillPaint.setColor(Color.BLACK);
            // Labels run down each column, matching the column-first page order. In the PDF they
            // read 3, 4, 5 and so on, the page numbers used by exportSplitImages; otherwise they
            // read "XxY", the top-left cell used in the page file names.
            int k = 3;
            for (j = offset; j < canvasMaxWidth+offset; j+=squareSize) {
                for (i2 = headerHeight; i2 < canvasMaxHeight+headerHeight; i2+=squareSize) {
                    String pageLabel = (pdfDocument != null) ? String.valueOf(k) :
                            "" + (j-offset)/iSize + "x" + (i2-headerHeight)/iSize;
                    k++;
                    fillPaint.getTextBounds(pageLabel, 0, pageLabel.length(), bounds);
                    bounds.offsetTo(j+5+2, (int) (i2+fillPaint.getFontSpacing()-bounds.height()));
                    bounds.inset(-4, -4);
                    RectF rect = new RectF(bounds);
                    canvas.drawRoundRect(rect, 3, 3, gridPaint);
                    canvas.drawText(pageLabel, j+5, i2 + fillPaint.getFontSpacing(), fillPaint);
                    // k has already been incremented, so k - 4 is the 0-based page index that
                    // drawPageMarker fills.
                    int subArray = k - 4;
                    drawPageMarker(canvas, subArray, bounds.height(), new Point(bounds.right+2, bounds.top));
                }
            }
        }

        // The preview is page 1 of the PDF, so exportDesign must call it before any other page is
        // added.
        if (pdfDocument != null) {
            addPdfPage(finalImage, 1, 2400, 2400);
        } else {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream ();
            finalImage.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            String filePath = designDir + File.separator + designName + File.separator + designName + "-preview.png";
            saveStreamToFile(filePath, imageStream);
        }
        finalImage.recycle();
        runGarbageCollection();
    }

    /**
     * Writes the thumbnail as preview.jpeg in the current design's folder at JPEG quality 25.
     * Errors are logged, and the stream is closed in every case.
     */
    private void savePreviewThumbnail() {
        if (thumbnail == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getPreviewPath(getDesignName()));
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 25, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Uri saveStreamToFile(String filePath, ByteArrayOutputStream stream) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(stream.toByteArray());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException ex) {
            throw sneakyThrow(ex);
        } catch (IOException ex) {
            return null;
        }
        // Scanning runs asynchronously through MediaScanner; the return does not wait for it to
        // finish.
        new MediaScanner(getApplicationContext(), file);
        return Uri.fromFile(file);
    }

    /**
     * Only HalfLeft and HalfRight have an image. Other types, a null type, and bitmaps that
     * onCreate did not add give null.
     */
    public Bitmap getHalfBitmap(Stitch.StitchType type) {
        try {
            switch (type) {
                case HalfLeft:
                    return halfBitmaps.get(0);
                case HalfRight:
                    return halfBitmaps.get(1);
            }
        } catch (Exception ignore) {}
        return null;
    }

    public void setRedoButton(View redoButton) {
        this.redoButton = redoButton;
    }

    public void setUndoButton(View undoButton) {
        this.undoButton = undoButton;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getColorName(Integer colorId) {
        return colorNames.get(colorId);
    }

    /**
     * Rebuilds the palette from the new chart's stitch keys in the key set's order. Labels are
     * column badges when "useTextColorBadges" is on, and running numbers otherwise. Selection,
     * undo history, counts and recent colors are reset to match.
     */
    public void setDesign(ChartData design) {
        mDesign = design;
        mPalette.clear();
        int entryId = 0;
        Iterator<Integer> it = mDesign.stitches.keySet().iterator();
        boolean enableColBadges = getAppPreferences().getBoolean("useTextColorBadges", false);
        while (it.hasNext()) {
            Integer colorId = it.next();
            String colId = (enableColBadges) ? getColumnLabel(entryId) :String.valueOf(entryId);
            mPalette.add(new ThreadEntry(colorId, colorNames.get(colorId), mDesign.stitches.get(colorId).size(), colId));
            entryId++;
        }
        // Added after the palette is built, so a newly created list for key 16777216 gets no
        // palette entry.
        if (!mDesign.stitches.containsKey(16777216)) {
            mDesign.stitches.put(16777216, new ArrayList<Stitch>());
        }
        CrossStitchEditorApplication.setSelectedColor(0);
        clearUndoHistory();
        updateColorCounts();
        RecentColorsView.updateRecentColors(mPalette);
    }

    public Set<Integer> getColorKeys() {
        return colorNames.keySet();
    }

    public final void resetDesignName() {
        setDesignName("current");
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Scales to fit 50x50 while keeping the aspect ratio: 200x100 becomes 50x25.
     */
    public final void setThumbnail(Bitmap original) {
        int maxWidth = 50;
        int maxHeight = 50;
        float scaleWidth = ((float) maxWidth) / original.getWidth();
        float scaleHeight = ((float) maxHeight) / original.getHeight();
        float scaleRatio = Math.min(scaleWidth, scaleHeight);

        thumbnail = Bitmap.createScaledBitmap(original,
                Math.round(original.getWidth() * scaleRatio),
                Math.round(original.getHeight() * scaleRatio),
                false);
    }

    /**
     * Synchronized on this application, while setDesign and the undo paths assign mDesign without
     * the lock; the field's volatility makes the new reference visible.
     */
    public synchronized ChartData getDesign() {
        return mDesign;
    }

    /**
     * Fabric size for both sides with the unit label, using calcCellCount's rounding.
     */
    public final String getSizeLabel() {
        int fabricCount = getFabricCount();
        Unit units = Unit.getDefault();
        return calcCellCount(CrossStitchEditorApplication.getDesignWidth(), fabricCount, units) + "x" + calcCellCount(CrossStitchEditorApplication.getDesignHeight(), fabricCount, units) + " " + units.label;
    }

    public final List<Integer> getPaletteColors() {
        List<Integer> colors = new ArrayList<Integer>();
        for (ThreadEntry entry : mPalette) {
            colors.add(entry.getId());
        }
        return colors;
    }

    public void setSaving(boolean saving) {
        CrossStitchEditorApplication.saving = saving;
    }

    /**
     * Returns just the name for an empty design; otherwise it adds the size in cells, the color
     * count, the share of highlighted stitches and the fabric size.
     */
    public final String getDesignDescription() {
        if (mDesign.isEmpty()) {
            return designName;
        }

        String sizeLabel = getSizeLabel();

        int highlightedCount = 0;
        try {
            for (ArrayList<Stitch> line: mDesign.stitches.values()) {
                for (Stitch entry: line) {
                    if (entry.highlighted) {
                        ++highlightedCount;
                    }
                }
            }
        } catch (Exception ignore) {}

        int area = CrossStitchEditorApplication.getDesignWidth() *
                CrossStitchEditorApplication.getDesignHeight();
        // Guards against division by zero for a 0-area design.
        if (area == 0) {
            area = 1;
        }
        // Integer percent, rounded down: 50 highlighted stitches on a 40x50 design give
        // 100*50/2000 = 2%.
        int progress = 100*highlightedCount/area;

        return designName + "\n" +
                CrossStitchEditorApplication.getDesignWidth() + "x" +
                CrossStitchEditorApplication.getDesignHeight() + "x" +
                mPalette.size() + " " + progress + "%" + (sizeLabel.isEmpty() ? "" : "\n") + sizeLabel;
    }

    /**
     * Index n matches entry n of the theme-name array that getThemeName reads back, so index 3
     * selects the resource getThemeName reports as entry 3. Any index outside 1 to 9 selects the
     * entry-0 theme.
     */
    public final void setThemeFromIndex(int themeIndex) {
        switch (themeIndex) {
            case 1:
                themeId = 2131886080;
                break;
            case 2:
                themeId = 2131886083;
                break;
            case 3:
                themeId = 2131886081;
                break;
            case 4:
                themeId = 2131886084;
                break;
            case 5:
                themeId = 2131886085;
                break;
            case 6:
                themeId = 2131886086;
                break;
            case 7:
                themeId = 2131886090;
                break;
            case 8:
                themeId = 2131886087;
                break;
            case 9:
                themeId = 2131886088;
                break;
            default:
                themeId = 2131886082;
                break;
        }
        // Names are reloaded at once, so later palette entries take names from the new theme.
        reloadColorNames();
    }

    public List<ThreadEntry> getPalette() {
        return mPalette;
    }

    /**
     * Reverts the action just below undoIndex by type: moving stitches back to their old color,
     * swapping selections back, restoring the earlier stitch map, reversing a backstitch add or
     * removal, or restoring the earlier chart. Does nothing at the bottom of the history.
     */
    public final void undo() {
        if (undoIndex <= 0) {
            return;
        }
        --undoIndex;
        UndoAction entry = undoStack.get(undoIndex);
        if (entry instanceof StitchGroupList) {
            for (StitchGroupList.StitchGroup group: ((StitchGroupList) entry).getGroups()) {
                // Undo moves the stitches from the new color back to the old one; redo moves them
                // again.
                moveCells(group.newColor, group.oldColor, group.getStitches());
            }
        } else if (entry instanceof StitchSelection) {
            StitchSelection selection = (StitchSelection) entry;
            replaceCells(selection.groupId, selection.getExtraStitches(), selection.getSelectedStitches());
        } else if (entry instanceof ReadOnlyChartMaps) {
            ReadOnlyChartMaps maps = (ReadOnlyChartMaps) entry;
            // Restores the saved stitch map as a fresh copy, so later edits do not change the map
            // held in the undo entry.
            mDesign.stitches = new HashMap<>(maps.getOverlayByColor());
        } else if (entry instanceof StitchPairList) {
            StitchPairList pair = (StitchPairList) entry;
            for (StitchSelection selection: pair.getEntries()) {
                replaceCells(selection.groupId, selection.getExtraStitches(), selection.getSelectedStitches());
            }
        } else if (entry instanceof ChangeEvent) {
            ChangeEvent change = (ChangeEvent) entry;
            // An added backstitch is removed and a removed one is put back.
            if (change.getOperation() == ChangeEvent.Operation.ADD) {
                mDesign.backStitches.get(change.getColorId()).remove(change.getTarget());
            } else {
                mDesign.backStitches.get(change.getColorId()).add(change.getTarget());
            }
        } else if (entry instanceof SwapDesignAction) {
            // Copying through the ChartData constructor keeps the stored snapshot separate from
            // later edits.
            mDesign = new ChartData(((SwapDesignAction) entry).getFirst());
        }
    }

    /**
     * Both buttons must have been registered first. A button is enabled when there is a step in
     * its direction, and greyed with a SRC_IN gray tint when there is not.
     */
    public void updateUndoRedoButtons() {
        undoButton.setEnabled(undoIndex != 0);
        redoButton.setEnabled(undoIndex != undoStack.size());
        if (redoButton.isEnabled()) {
            redoButton.getBackground().setColorFilter(null);
        } else {
            redoButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        if (undoButton.isEnabled()) {
            undoButton.getBackground().setColorFilter(null);
        } else {
            undoButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry's count is its cross stitches plus its backstitches; an entry whose lists are
     * missing gets 0.
     */
    public final void updateColorCounts() {
        for (ThreadEntry entry: mPalette) {
            try {
                entry.setCount(mDesign.stitches.get(entry.getId()).size() + mDesign.backStitches.get(entry.getId()).size());
            } catch (Exception ex) {
                entry.setCount(0);
            }
        }
    }

    /**
     * The entry number indexes the icon lists, and a number out of range gives null. With
     * highlighting, a threshold of 255 always gives the inverted icon; otherwise only colors
     * darker than the threshold do. With a threshold of 128, brightness 40 gives the inverted icon
     * and 200 the plain one.
     */
    public Drawable getPaletteDrawable(ThreadEntry entry, boolean useColorHighlight) {
        int number = entry.getNumber();
        if (number < 0 || drawables.size() <= number) {
            return null;
        } else if (!useColorHighlight) {
            return drawables.get(number);
        }

        int brightness = SortedColorAdapter.brightness(entry.getId());
        int whiteThreshold = SettingsActivity.getBrightnessThreshold();

        if (whiteThreshold != 255) {
            return (brightness < whiteThreshold) ? tintedDrawables.get(number): drawables.get(number);
        } else {
            return tintedDrawables.get(number);
        }
    }

    public List<Drawable> getDrawables() {
        return drawables;
    }

    /**
     * Adds each new color with empty stitch lists and the next free icon number from 0 to 255,
     * stopping at 256 entries. It shows a toast when the palette is full, then rebuilds the paints
     * and recent colors.
     */
    public void addColors(List<Integer> colorIds) {
        Set<Integer> values = new HashSet<>();
        for (int i = 0; i < 256; ++i) {
            values.add(i);
        }
        for (ThreadEntry entry: mPalette) {
            values.remove(entry.getNumber());
        }
        // The free numbers come from a HashSet, so the order they are handed out follows its
        // iteration order.
        List<Integer> numberRange = new ArrayList<>(values);

        for (Integer id: colorIds) {
            // Both checks cap the palette at 256 entries, one for each icon number.
            if (numberRange.size() == 0 || mPalette.size() >= 256) {
                break;
            }
            mDesign.stitches.put(id, new ArrayList<Stitch>());
            mDesign.backStitches.put(id, new ArrayList<LineSegment>());
            mPalette.add(new ThreadEntry(id, colorNames.get(id), 0, String.valueOf(numberRange.get(0))));
            numberRange.remove(0);
        }
        if (mPalette.size() == 256) {
            showToast(Gravity.CENTER, getString(2131689573));
        }
        // DesignView's paint list is indexed by palette position and must be rebuilt after the
        // palette changes.
        DesignView.initPaints(this);
        RecentColorsView.updateRecentColors(mPalette);
    }

    /**
     * Reverse of setThemeFromIndex: the current resource gives back its index in the theme-name
     * array, and unknown values give entry 0.
     */
    public final String getThemeName() {
        String[] ids = getResources().getStringArray(2130903040);
        switch (themeId) {
            case 2131886080:
                return ids[1];
            case 2131886081:
                return ids[3];
            case 2131886082:
                return ids[0];
            case 2131886083:
                return ids[2];
            case 2131886084:
                return ids[4];
            case 2131886085:
                return ids[5];
            case 2131886086:
                return ids[6];
            case 2131886087:
                return ids[8];
            case 2131886088:
                return ids[9];
            case 2131886090:
                return ids[7];
        }
        return ids[0];
    }

    /**
     * Requests an autosave on the call after the counter reaches the limit: with a limit of 3,
     * calls 1 to 3 count up and call 4 saves and resets, so a save follows every fourth action.
     */
    final void autosaveTick() {
        if (autosaveCounter < CrossStitchEditorApplication.getUnsavedActionLimit()) {
            ++autosaveCounter;
        } else {
            autosaveCounter = 0;
            AutosaveService.requestSave(getApplicationContext());
        }
    }

    public SharedPreferences getAppPreferences() {
        return preferences;
    }

    /**
     * Replaces the color at row rowNum while keeping its position, count and icon number or text
     * badge. The stitch and backstitch lists move from the old key to the new one, and paints and
     * recent colors are updated. Errors such as a bad row are swallowed.
     */
    public void replaceColor(final int rowNum, Integer newColorValue) {
        try {
            ThreadEntry entry = mPalette.get(rowNum);
            final int number = entry.getNumber();
            final String label = entry.getTextValue();
            final int entryCount = entry.getCount();
            Integer id = entry.getId();
            mPalette.set(rowNum, new ThreadEntry(newColorValue, colorNames.get(newColorValue), entryCount,
                    (label.isEmpty()) ? String.valueOf(number) : label));
            // remove returns the old key's list, which is stored under the new key, so the
            // stitches follow the color.
            mDesign.stitches.put(newColorValue, mDesign.stitches.remove(id));
            mDesign.backStitches.put(newColorValue, mDesign.backStitches.remove(id));
            DesignView.initPaints(this);
            CrossStitchEditorApplication.setSelectedColor(0);
            RecentColorsView.replaceRecentColor(id, newColorValue);
        } catch (Exception ignore) {}
    }

    /**
     * Points the entry at the icon with this drawable's position in the plain list. An icon not in
     * that list gives -1, for which getPaletteDrawable returns null, and the entry's text badge is
     * replaced by the number.
     */
    public void setIconAt(final int index,  Drawable icon) {
        try {
            int newValue = drawables.indexOf(icon);
            ThreadEntry entry = mPalette.get(index);
            Integer id = entry.getId();
            int entryCount = entry.getCount();
            mPalette.set(index, new ThreadEntry(id, colorNames.get(id), entryCount, String.valueOf(newValue)));
        } catch (IndexOutOfBoundsException ignore) {}
    }

    /**
     * Replaces the entry with the same color and count and the given text as its badge.
     */
    public void setLabelAt(final int index, final String label) {
        try {
            ThreadEntry entry = mPalette.get(index);
            Integer id = entry.getId();
            int entryCount = entry.getCount();
            mPalette.set(index, new ThreadEntry(id, colorNames.get(id), entryCount, label));
        } catch (IndexOutOfBoundsException ignore) {}
    }

    /**
     * Recording a new action drops every redoable entry above undoIndex. The history keeps at most
     * 100 entries by dropping the oldest, and each push counts toward autosave and refreshes the
     * buttons.
     */
    public final void pushUndo(final UndoAction item) {
        // For example, with 5 entries and undoIndex 3, two entries are popped before the push,
        // leaving 4.
        while (undoStack.size() > undoIndex) {
            undoStack.pop();
        }
        undoStack.push(item);
        // After trimming, undoIndex becomes the stack size again, so the new action is the next
        // one undo reverts.
        if (undoStack.size() > 100) {
            undoStack.remove(undoStack.firstElement());
        }
        undoIndex = undoStack.size();
        autosaveTick();
        updateUndoRedoButtons();
    }

    /**
     * Imports a pattern through PatternReader. It picks the best-matching theme, maps each floss
     * to one of its color keys in file order, places the stitches and backstitches, and names the
     * design after the file. A read failure or a size that is negative or too large leaves the
     * design and palette empty.
     */
    public void loadDesignFile(String filePath) {
        PatternReader pattern;
        int[][] cells;
        try {
            pattern = new PatternReader(filePath, false);
            mDesign.clear();
            mPalette.clear();
            // themeId must be set before the floss loop, because findMatchingKey matches against
            // the names just reloaded.
            themeId = DesignCodec.findBestPalette(pattern.floss);
            reloadColorNames();
            for (int i = 0; i < pattern.floss.length; ++i) {
                // Palette position i matches floss index i, so tile and line color indices below
                // can be used directly with mPalette.
                Integer floss = DesignCodec.findMatchingKey(pattern.floss[i], colorNames);
                mPalette.add(new ThreadEntry(floss, colorNames.get(floss), 0, String.valueOf(i)));
                mDesign.stitches.put(floss, new ArrayList<Stitch>());
                mDesign.backStitches.put(floss, new ArrayList<LineSegment>());
            }
            int w = pattern.header.width;
            int h = pattern.header.height;
            // On rejection designWidth and designHeight keep their previous values.
            if (w < 0 || h < 0 || !hasEnoughMemory(w, h)) {
                mDesign.clear();
                mPalette.clear();
                return;
            }
            designWidth = w;
            designHeight = h;

            // Key 16777216 collects every cell that no tile covers.
            mDesign.stitches.put(16777216, new ArrayList<Stitch>());
            mDesign.backStitches.put(16777216, new ArrayList<LineSegment>());
            cells = new int[designWidth][designHeight];

            // stitches from tiles
            for (PatternReader.Tile tile: pattern.tiles) {
                try {
                    Stitch cell = DesignCodec.toStitchSymbol(tile);
                    // check if already took place here
                    if (cells[cell.first][cell.second] == 0) {
                        mDesign.stitches.get(mPalette.get(tile.colorIndex).getId()).add(cell);

                        cells[cell.first][cell.second] = 1;
                    }
                } catch (Exception ignore) {}
            }
            // cells without a tile are empty
            for (int x = 0; x < designWidth; ++x) {
                for (int y = 0; y < designHeight; ++y) {
                    // Every cell not covered gets an empty stitch under key 16777216, so each
                    // position of the grid is held by exactly one list.
                    if (cells[x][y] == 0) {
                        mDesign.stitches.get(16777216).add(new Stitch(x, y));
                    }
                }
            }
            // backstitches on top
            for (PatternReader.Line line: pattern.lines) {
                try {
                    // A line with an unknown color index is dropped.
                    mDesign.backStitches.get(mPalette.get(line.colorIndex).getId()).add(DesignCodec.toStitchLine(line));
                } catch (Exception ignore) {}
            }

            try {
                File file = new File(filePath);
                if (file.exists()) {
                    // The name is the file name without its last extension: "rose.pat" gives
                    // "rose" and "a.b.c" gives "a.b". The matching folder is created under the
                    // design directory.
                    setDesignName(file.getName().replaceFirst("[.][^.]+$", ""));
                    new File(getDesignDir(), designName).mkdirs();
                }
            } catch (Exception ignore) {
                resetDesignName();
            }
            CrossStitchEditorApplication.setSelectedColor(0);
            clearUndoHistory();
            updateColorCounts();
            RecentColorsView.updateRecentColors(mPalette);
        } catch (IOException e) {
            mDesign.clear();
            mPalette.clear();
        }
    }

    /**
     * Order matters: the signature check runs first, then appContext and the preferences are set
     * before anything reads them, followed by the half-stitch bitmaps, the theme names, the icon
     * drawables and the fonts.
     */
    @Override
    public void onCreate() {
        verifySignature();
        super.onCreate();

        appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        designName = preferences.getString("DesignName", "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Added in the order getHalfBitmap expects: HalfLeft first, then HalfRight.
        halfBitmaps.add(BitmapFactory.decodeResource(getResources(), 2131231579));
        halfBitmaps.add(BitmapFactory.decodeResource(getResources(), 2131231580));

        reloadColorNames();
        loadDrawables();

        FontPickerDialog.loadFonts();
    }

    /**
     * Returns the enabled state of the first entry with this color, and false when no entry has
     * it.
     */
    public boolean isColorActive(Integer key) {
        for (ThreadEntry entry : mPalette) {
            if (entry.getId().equals(key)) {
                return entry.isEnabled();
            }
        }

        return false;
    }

    /**
     * True when no palette entry is hidden, also for an empty palette.
     */
    public boolean areAllColorsActive() {
        for (ThreadEntry entry : mPalette) {
            if (!entry.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any entry is enabled, false for an empty palette; the loop still visits
     * every entry.
     */
    public final boolean hasActiveColor() {
        boolean enabled = false;
        for (ThreadEntry entry : mPalette) {
            if (!enabled && !entry.isEnabled()) {
                continue;
            }
            enabled = true;
        }

        return enabled;
    }

    /**
     * Loads the app's text format. The color table line picks the theme, each following header
     * line adds a palette entry, the size line sets the design size, and each grid line adds a
     * cell or a backstitch. Returns 2 when the size is rejected and 0 otherwise, including for a
     * file with no recognized marker, which leaves the design empty.
     */
    public int loadDesign(String path) {
        mDesign.clear();
        mPalette.clear();
        runGarbageCollection();

        String header = null;
        try {
            header = readFileSection(path, null, 0);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (header == null) {
            return 0;
        }
        int schemeId = 2;
        // The current marker gives scheme 2; without it, "#SCHEME CONTENT" is tried and scheme 1
        // is assumed.
        String[] fileSections = header.split(getDesignHeader() + '\n');
        if (fileSections.length != 2) {
            fileSections = header.split("#SCHEME CONTENT\n");
            schemeId = 1;
        }
        if (fileSections.length == 2) {
            mDesign.clear();
            mPalette.clear();

            // file header
            String[] lines = fileSections[0].split("\n");
            String firstLine = lines[0];
            String[] keyValuePair = firstLine.split(": ");
            // The loop variable shadows the themeId field. The field changes only through
            // setThemeFromIndex, which reloads the color names before any palette line is read.
            if (keyValuePair.length == 2 && keyValuePair[0].equals("#COLOR TABLE")) {
                String[] themes = getResources().getStringArray(2130903040);
                for (int themeId = 0; themeId < themes.length; ++themeId) {
                    if (themes[themeId].equalsIgnoreCase(keyValuePair[1])) {
                        setThemeFromIndex(themeId);
                        break;
                    }
                }
            }
            for (int i = 1; i < lines.length; ++i) {
                try {
                    // Parsing as a long and then taking intValue accepts ARGB values written
                    // unsigned: "4294901760 3" gives color key -65536 (0xFFFF0000) with badge or
                    // number "3". Lines that fail to parse are skipped.
                    Long id = Long.parseLong(lines[i].split(" ")[0]);
                    String number = lines[i].split(" ")[1];
                    mPalette.add(new ThreadEntry(id.intValue(),
                            colorNames.get(id.intValue()),
                            0,
                            number));
                    mDesign.stitches.put(id.intValue(), new ArrayList<Stitch>());
                    mDesign.backStitches.put(id.intValue(), new ArrayList<LineSegment>());
                } catch (NumberFormatException ignore) {}
            }
            // Empty lists for key 16777216 receive cells and lines whose color index does not
            // match a palette entry.
            mDesign.stitches.put(16777216, new ArrayList<Stitch>());
            mDesign.backStitches.put(16777216, new ArrayList<LineSegment>());

            String[] stitchGridLines = fileSections[1].split("\n");

            // design size
            String sizeLine = stitchGridLines[0];
            String[] sizePair = sizeLine.split(" ");
            // A size line with fewer than two fields keeps the previous design size.
            if (sizePair.length > 1) {
                int w = Integer.parseInt(sizePair[0]);
                int h = Integer.parseInt(sizePair[1]);
                // A rejected size returns 2 with the design and palette emptied, before any grid
                // line is read.
                if (w < 0 || h < 0 || !hasEnoughMemory(w, h)) {
                    mDesign.clear();
                    mPalette.clear();
                    return 2;
                }
                designWidth = w;
                designHeight = h;
            }

            for (int i = 1; i < stitchGridLines.length; ++i) {
                String[] cellInfo = stitchGridLines[i].split(" ");
                if (cellInfo.length < 3) {
                    continue;
                }

                Integer row, col;
                Stitch cell;
                try {
                    col = Integer.parseInt(cellInfo[0]);
                    row = Integer.parseInt(cellInfo[1]);

                    // Six or more fields form a backstitch: x1 y1 x2 y2 colorIndex width, plus a
                    // flag in scheme 1. Three to five fields form a cell: x y colorIndex, then an
                    // optional type ordinal and highlight flag.
                    if (cellInfo.length >= 6) {
                        int endx = Integer.parseInt(cellInfo[2]);
                        int endy = Integer.parseInt(cellInfo[3]);
                        float width = Float.parseFloat(cellInfo[5]);
                        Point tip = new Point(col, row);
                        Point tail = new Point(endx, endy);
                        // Scheme 1 coordinates are doubled, plus one when the flag is true: "3 4 5
                        // 4 0 1.0 true" gives a line from (7,9) to (11,9).
                        if (schemeId == 1 && cellInfo.length >= 7) {
                            boolean scaleHalfByTwo = Boolean.parseBoolean(cellInfo[6]);
                            tip.set(2*tip.x + (scaleHalfByTwo ? 1: 0), 2*tip.y + (scaleHalfByTwo ? 1: 0));
                            tail.set(2*tail.x + (scaleHalfByTwo ? 1: 0), 2*tail.y + (scaleHalfByTwo ? 1: 0));
                        }
                        LineSegment line = new LineSegment(tip, tail, width);
                        try {
                            Integer colorIndex = Integer.parseInt(cellInfo[4]);
                            mDesign.backStitches.get(mPalette.get(colorIndex).getId()).add(line);
                        } catch (Exception ignore) {
                            // A missing or out-of-range color index puts the line under key
                            // 16777216 instead of dropping it.
                            mDesign.backStitches.get(16777216).add(line);
                        }
                        continue;
                    }
                    cell = new Stitch(col, row);

                    // A fourth field sets the stitch type by ordinal, and a fifth field of 1 marks
                    // the stitch highlighted.
                    if (cellInfo.length > 3) {
                        Integer stitchType = Integer.parseInt(cellInfo[3]);
                        cell.type = Stitch.StitchType.values()[stitchType];
                        if (cellInfo.length > 4) {
                            int highlighted = Integer.parseInt(cellInfo[4]);
                            if (highlighted == 1) {
                                cell.highlighted = true;
                            }
                        }
                    }
                } catch (Exception ignore) {
                    continue;
                }

                try {
                    // Cells saved with -1 or any index outside the palette are filed under key
                    // 16777216.
                    Integer colorIndex = Integer.parseInt(cellInfo[2]);
                    mDesign.stitches.get(mPalette.get(colorIndex).getId()).add(cell);
                } catch (Exception ignore) {
                    try {
                        ArrayList<Stitch> cells = mDesign.stitches.get(16777216);
                        cells.add(cell);
                    } catch (Exception ignore2) { }
                }
            }
        }

        // Runs whether or not the file had a recognized marker.
        setDesignNameFromPath(path);

        CrossStitchEditorApplication.setSelectedColor(0);
        clearUndoHistory();
        updateColorCounts();
        RecentColorsView.updateRecentColors(mPalette);
        return 0;
    }

    /**
     * Renders every output for the chosen format. The pixel art is always a PNG; the preview,
     * palette and pages go into one PDF as pages 1, 2 and 3 onward, or into separate PNG files.
     * The merged-image format never uses the PDF path.
     */
    public void exportDesign() throws FileNotFoundException {
        CrossStitchEditorApplication.ExportFormat format = CrossStitchEditorApplication.getExportFormat();

        // Created before any export step runs, because each step decides from this field whether
        // to add a page or write a file.
        pdfDocument = (format == CrossStitchEditorApplication.ExportFormat.FILE_PDF) ? new PdfDocument() : null;
        exportPixelArt();
        exportPreview();
        exportPalette();

        // Both the separate-image and PDF formats use the 70-cell pages; only IMAGE_UNITED builds
        // one merged image.
        if (format != CrossStitchEditorApplication.ExportFormat.IMAGE_UNITED) {
            // one image per tile
            exportSplitImages();
        } else {
            // merge tiles into one image
            exportMergedImages();
        }
        // The document is written to memory, closed, and saved as name.pdf; an IOException while
        // writing is ignored and whatever was buffered is saved.
        if (pdfDocument != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                pdfDocument.writeTo(stream);
            } catch (IOException ignore) {}

            pdfDocument.close();
            String filePath = designDir + File.separator + designName + File.separator
                    + designName + ".pdf";
            saveStreamToFile(filePath, stream);
        }
    }
    /**
     * Walks the XML resource and maps each color element's parsed "value" to its "name". A
     * repeated value keeps the last name. A missing or unreadable resource shows the fatal dialog,
     * and whatever was parsed before the failure is returned.
     */
    public HashMap<Integer, String> parseColorXml(int colorThemeId) {
        HashMap<Integer, String> ret = new HashMap<>();
        try {
            XmlResourceParser xpp = getResources().getXml(colorThemeId);
            if (xpp == null) {
                showFatalErrorAndExit(getString(2131689571), android.R.drawable.stat_sys_warning);
            }
            // eventType starts at -1, which matches no event, so the first pass only advances the
            // parser to its first event.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if(eventType == XmlResourceParser.START_TAG) {
                    // Color.parseColor throws on a malformed value, which ends parsing through the
                    // outer catch.
                    if(xpp.getName().equals("color")){
                        String colorName = xpp.getAttributeValue(null,"name");
                        int colorValue = Color.parseColor(xpp.getAttributeValue(null,"value"));
                        ret.put(colorValue, colorName);
                    }
                }
                // a failed read ends the parsing
                eventType = XmlResourceParser.END_DOCUMENT;
                try {
                    eventType = xpp.next();
                } catch(XmlPullParserException ignore) {
                } catch(IOException ignore) {
                } catch (NullPointerException ignore) { }
            }
            xpp.close();
        } catch (Exception e) {
            e.printStackTrace();
            showFatalErrorAndExit(getString(2131689571), android.R.drawable.stat_sys_warning);
        }
        return ret;
    }

    /**
     * Reapplies the entry at undoIndex and then advances the index. Each branch mirrors undo:
     * stitches move from the old color to the new one, selections swap the other way, the later
     * stitch map is restored, a backstitch add or removal is replayed, or the later chart is
     * restored.
     */
    public final void redo() {
        if (undoIndex < undoStack.size()) {
            UndoAction entry = undoStack.get(undoIndex);
            if (entry instanceof StitchGroupList) {
                for (StitchGroupList.StitchGroup group: ((StitchGroupList) entry).getGroups()) {
                    moveCells(group.oldColor, group.newColor, group.getStitches());
                }
            } else if (entry instanceof StitchSelection) {
                StitchSelection selection = (StitchSelection) entry;
                replaceCells(selection.groupId, selection.getSelectedStitches(), selection.getExtraStitches());
            } else if (entry instanceof ReadOnlyChartMaps) {
                ReadOnlyChartMaps maps = (ReadOnlyChartMaps) entry;
                // getStitchesByColor holds the state after the action, and undo uses
                // getOverlayByColor for the state before it; both are copied into a new map.
                mDesign.stitches = new HashMap<>(maps.getStitchesByColor());
            } else if (entry instanceof StitchPairList) {
                StitchPairList pair = (StitchPairList) entry;
                for (StitchSelection selection: pair.getEntries()) {
                    replaceCells(selection.groupId, selection.getSelectedStitches(), selection.getExtraStitches()); }
            } else if (entry instanceof ChangeEvent) {
                ChangeEvent change = (ChangeEvent) entry;
                if (change.getOperation() == ChangeEvent.Operation.ADD) {
                    mDesign.backStitches.get(change.getColorId()).add(change.getTarget());
                } else {
                    mDesign.backStitches.get(change.getColorId()).remove(change.getTarget());
                }
            } else if (entry instanceof SwapDesignAction) {
                // getSecond is the chart after the action, and undo restores getFirst.
                mDesign = new ChartData(((SwapDesignAction) entry).getSecond());
            }
            ++undoIndex;
        }
    }

    /**
     * Removes a color from the design and the palette. Its stitches and backstitches are not
     * deleted but joined with the lists under key 16777216, then the paints, selection, history
     * and recent colors are reset.
     */
    public void deleteColor(Integer key) {
        ArrayList<Stitch> points = getDesign().stitches.remove(key);
        // The removed color's list becomes the new list for key 16777216, with the stitches
        // already held there appended to it.
        ArrayList<Stitch> zeroPoints = getDesign().stitches.get(16777216);
        if (points != null) {
            if (zeroPoints != null) {
                points.addAll(zeroPoints);
            }
            getDesign().stitches.put(16777216, points);
        }
        ArrayList<LineSegment> lineSegments = getDesign().backStitches.remove(key);
        ArrayList<LineSegment> zeroBackStitches = getDesign().backStitches.get(16777216);
        if (lineSegments != null) {
            if (zeroBackStitches != null) {
                lineSegments.addAll(zeroBackStitches);
            }
            getDesign().backStitches.put(16777216, lineSegments);
        }
        // Only the first entry with this color is removed; the loop stops right after the removal.
        for (ThreadEntry entry: mPalette) {
            if (entry.getId().equals(key)) {
                mPalette.remove(entry);
                break;
            }
        }
        DesignView.initPaints(this);
        CrossStitchEditorApplication.setSelectedColor(0);
        // Stored actions may name the removed key, so the whole history is dropped.
        clearUndoHistory();
        RecentColorsView.removeRecentColor(key);
    }

    /**
     * Writes the app's text format: the color-table line, one line per palette entry, a blank
     * line, the format marker, the size line, one line per cell, the backstitch lines and a
     * closing blank line. Returns 0 when saved or when there is nothing to save or no path, 1 when
     * the old file cannot be deleted, and 1000 on a write error.
     */
    public int saveDesignFile(String schemeFullPath) {
        ChartData design = mDesign;
        if (design.isEmpty() || schemeFullPath == null) {
            return 0;
        }

        File file = new File(schemeFullPath);
        // An existing file is deleted first so the new content does not mix with the old.
        if (file.exists()) {
            if (!file.delete()) {
                return 1;
            }
        }
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            final OutputStreamWriter writer = new OutputStreamWriter(fos);

            //write file header
            writer.append("#COLOR TABLE: " + getThemeName().toLowerCase() + "\n");
            // Palette order fixes the color numbers used in the cell and backstitch lines below.
            for (int i = 0; i < mPalette.size(); ++i) {
                writer.append(mPalette.get(i).toString() + "\n");
            }
            writer.append("\n");

            // write design header
            writer.append(getDesignHeader() + "\n");
            // The first two fields are width and height, the only ones loadDesign and
            // parseDesignSummary read; the rest are written unchanged every time.
            writer.append(designWidth + " " + designHeight + " 36 2 4278190080\n");

            String[][] grid = buildCellGrid();
            for (int x = 0; x < designWidth; ++x) {
                for (int y = 0; y < designHeight; ++y) {
                    // Every cell gets a line; a cell with no stitch is written with color -1,
                    // which loadDesign files under key 16777216.
                    writer.append(x + " " + y + " " + ((grid[x][y] != null) ? grid[x][y] : "-1") + "\n");
                }
            }

            List<Integer> colorKeys = new ArrayList<>();
            for (ThreadEntry entry: mPalette) {
                colorKeys.add(entry.getId());
            }

            for (Integer colorId: design.backStitches.keySet()) {
                for (LineSegment line: design.backStitches.get(colorId)) {
                    // A backstitch whose key has no palette entry is written with index -1, and
                    // loadDesign files it under key 16777216.
                    writer.append(line.serialize(colorKeys.indexOf(colorId)));
                }
            }

            writer.append("\n");

            writer.close();
            fos.close();
            // After a successful write, the design name follows the saved path's folder and the
            // thumbnail is written next to it.
            setDesignNameFromPath(schemeFullPath);
            savePreviewThumbnail();
            return 0;
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // Any failure after the old file was deleted leaves an empty or partly written file at
            // the path.
            return 1000;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the first entry with this color, or null.
     */
    public ThreadEntry getPaletteEntry(Integer colorId) {
        for (ThreadEntry entry: mPalette) {
            if (entry.getId().equals(colorId)) {
                return entry;
            }
        }

        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates without
        // being declared or wrapped. The RuntimeException return type only lets callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Asks the system media scanner to index one written file so other apps can find it: connect,
     * scan once connected, then disconnect when the scan reports completion.
     */
    private class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            // connect returns at once, and the scan starts later in onMediaScannerConnected.
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects after the single scan, so each written file gets its own short-lived
            // connection.
            scanner.disconnect();
        }
    }

    /**
     * IMAGE_ARRAY writes one PNG per 70-cell page, IMAGE_UNITED merges 50-cell tiles into one PNG,
     * and FILE_PDF puts the preview, the palette and the pages into one PDF.
     */
    public enum ExportFormat {IMAGE_ARRAY, IMAGE_UNITED, FILE_PDF};
}
