/*
 * Draws an editable cross-stitch chart and turns touches into edits of the design held by the
 * application object. onDraw paints the visible colour groups, backstitch lines, the active
 * selection, the grid with its labels and three coordinate boxes; whenever needsRedraw is set it
 * also starts a background MiniMapTask that rebuilds the thumbnail in the tools drawer.
 * onTouchEvent snaps single-pointer events to the cell grid and hands them to the current Tool on
 * down, move and up, and each stroke builds a record that goes onto the app's undo stack. Two or
 * more pointers drive the pinch-zoom detector instead. Scale, cell size, paints and the copy
 * buffer are static and shared by every instance, and initPaints must run before drawing so that
 * paintList matches the palette order that visibleGroups and MiniMapTask index into.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Chart canvas that sizes itself to the whole design plus padding. onTouchEvent casts its parent
 * to DesignScrollView and the grandparent to DesignHorizontalScrollView, so it must be laid out
 * inside those two scroll views.
 */
public class DesignView extends View {

    /**
     * Lower and upper zoom bounds that ScaleListener clamps pinch results to. At the minimum 1/8,
     * a cell is 32 / 8 = 4 pixels wide.
     */
    public static float minScale = 1.0f / 8.0f;
    public static float maxScale = 20.0f;
    public static float baseScale = 1.0f;

    /**
     * Static zoom state shared by every instance. setScaleFactor is the only method shown that
     * changes it, and it recomputes squareSize in the same call so the two stay consistent.
     */
    private static float scaleFactor = baseScale;
    /**
     * Static so copied cells outlive a single view. Its title holds the theme name from the copy,
     * and an empty title means nothing has been copied yet.
     */
    private static ChartState pasteBuffer = new ChartState();
    /**
     * Cell edge length in pixels. It is 32 at scale 1.0 and, for example, (int) (0.5 * 32) = 16 at
     * half zoom. Every pixel-to-cell conversion in this class divides by it.
     */
    private static int squareSize = (int) (baseScale * getSquareSizeBase());
    /**
     * One fill paint per palette colour, in palette order. visibleGroups and MiniMapTask pick
     * entries by the colour's position in the palette list, so it must be rebuilt with
     * refreshPaintList whenever the palette changes.
     */
    private static List<Paint> paintList = new ArrayList<>();
    private static Paint gridPaint = new Paint();
    private static Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint backgroundPaint = new Paint(0);
    private static Paint textPaint = new Paint(0);
    private static Paint viewportPaint = new Paint(0);
    private static Paint labelTextPaint = new Paint();
    private static Paint linePaint = new Paint(0);
    private static Paint labelFillPaint = new Paint();
    private static Paint labelBorderPaint = new Paint();
    /**
     * Size of the sample label text measured in initPaints. labelRect sizes every coordinate box
     * from it, so it stays empty until initPaints has run.
     */
    private static RectF labelBounds = new RectF();
    public static final Pair<Integer, Integer> ORIGIN = Pair.create(0, 0);
    /**
     * Last scroll offset in pixels. It is static so onAttachedToWindow can restore the position
     * when a new view instance is attached.
     */
    public static Pair<Integer, Integer> savedScroll = ORIGIN;
    private Tool currentTool = Tool.MOVE;
    /**
     * Selection for shapes, lines and wide-pen fills. It is also the area clearVisibleCells
     * recolours.
     */
    private ShapeDrawer drawSelection = new ShapeDrawer();
    /**
     * Selection for copy, cut, paste and text placement. onDraw draws it with a gradient fill.
     */
    private ShapeDrawer moveSelection = new ShapeDrawer();
    /**
     * Stitches rasterised from the current text by stampText, placed by positionTextBuffer and
     * written by pasteText.
     */
    private ChartState textBuffer = new ChartState();
    /**
     * Only its type field is used: it holds the stitch type that the EDIT_TYPE tool applies. It is
     * handed to StitchTypeFragment through setStitch so the fragment can change it.
     */
    private Stitch typeHolder = new Stitch(0, 0);
    /**
     * Per-stroke undo records. onTouchEvent replaces each one on ACTION_DOWN for its tool and
     * pushes it on ACTION_UP or ACTION_CANCEL when it is not empty.
     */
    private StitchGroupList fillRecord = new StitchGroupList();
    private StitchPairList typeRecord = new StitchPairList();
    private StitchPairList completenessRecord = new StitchPairList();
    private Boolean gridVisible = true;
    private Boolean colorsVisible = true;
    private Boolean iconsVisible = false;
    /**
     * Marks the mini-map as stale. onDraw starts a new MiniMapTask while it is set, and the task's
     * onPostExecute clears it only after the image has been shown.
     */
    private boolean needsRedraw = true;
    private int canvasColor = Color.WHITE;
    /**
     * Colour of grid labels, derived from canvasColor by contrastingColor in onVisibilityChanged.
     */
    private int contrastColor = Color.BLACK;
    private CrossStitchEditorApplication app = null;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Index of the top-left visible cell. The coordinate labels in onDraw and the viewport
     * rectangle in MiniMapTask are derived from it.
     */
    private Pair<Integer, Integer> scrollCell = ORIGIN;
    /**
     * Only one render task is kept. Each restart cancels the previous one before replacing it.
     */
    private MiniMapTask renderTask = new MiniMapTask();

    /**
     * Moves every on-screen cell whose square touches drawSelection into the selected colour's
     * list and adds one group per source colour to action. Cells that are completed (highlighted)
     * or already in the selected colour are skipped. For example, cell (3,2) with squareSize 32
     * and 40 pixels of padding is tested as the rect 136,104 to 168,136. An exception on any one
     * cell skips only that cell.
     */
    private void clearVisibleCells(StitchGroupList action) {
        List<Integer> colorKeys = app.getPaletteColors();
        // Colour key 16777216 holds the empty cells.
        colorKeys.add(16777216);

        // Only cells inside the visible rect are considered, so parts of the selection scrolled
        // off screen are left unchanged. The empty key comes last and gets a paint index equal to
        // the palette size, which ColorGroup's lookup catches, so it keeps backgroundPaint.
        ArrayList<ColorGroup> groups = visibleGroups(colorKeys);
        Iterator<ColorGroup> iterator = groups.iterator();
        final Map<Integer, ArrayList<Stitch>> designStitches = app.getDesign().stitches;

        while (iterator.hasNext()) {
            ArrayList<Stitch> movedCells = new ArrayList<>();
            ColorGroup group = iterator.next();

            Iterator<Stitch> i = group.cells.iterator();
            while (i.hasNext()) {
                try {
                    Stitch cell = i.next();
                    if (cell.highlighted || group.color.equals(CrossStitchEditorApplication.getSelectedColor())) {
                        continue;
                    }
                    final int x = cell.first * squareSize + getPaddingLeft();
                    final int y = cell.second * squareSize + getPaddingTop();
                    Rect rect = new Rect(x, y, x + squareSize, y + squareSize);
                    if (drawSelection.intersects(rect)) {
                        // The move between lists happens while holding the map's lock, as in
                        // fillCell, so other code that takes the same lock never sees the cell in
                        // both lists.
                        synchronized (designStitches) {
                            ArrayList<Stitch> stitches = designStitches.get(CrossStitchEditorApplication.getSelectedColor());
                            stitches.add(cell);
                            ArrayList<Stitch> stitch = designStitches.get(group.color);
                            stitch.remove(cell);
                        }
                        movedCells.add(cell);
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            // Only colours that actually lost cells get a group, so an empty action tells
            // commitShapeEdit not to push anything.
            if (!movedCells.isEmpty()) {
                action.addGroup(CrossStitchEditorApplication.getSelectedColor(), group.color, movedCells);
            }
        }
    }

    /**
     * Looks up the tools drawer, which is nested as a child fragment of the main content fragment,
     * and returns its view. It returns null when either fragment is missing, and MiniMapTask then
     * skips showing the thumbnail.
     */
    private View getCanvasView() {
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        Fragment toolsDrawer = null;
        try {
            toolsDrawer = fm.findFragmentById(R.id.mainContent).getChildFragmentManager().findFragmentById(R.id.tools_drawer_fragment);
        } catch (NullPointerException e) {
            // No main content fragment.
        }
        if (toolsDrawer != null) {
            return toolsDrawer.getView();
        }
        return null;
    }

    /**
     * Linear search across every colour list. contains calls the argument's equals, and
     * android.util.Pair compares first and second, so a plain coordinate pair matches the Stitch
     * stored at that position. The first colour found in map iteration order wins. It returns
     * TRANSPARENT when the cell is absent or the scan throws.
     */
    private Integer findColorAt(Pair<Integer, Integer> cell) {
        try {
            for (Integer color : app.getDesign().stitches.keySet()) {
                ArrayList<Stitch> list = app.getDesign().stitches.get(color);
                if (list.contains(cell)) {
                    return color;
                }
            }
        } catch (Exception ignored) {
        }
        return Color.TRANSPARENT;
    }

    /**
     * Chooses black or white text over a colour using weighted RGB luminance; alpha is ignored.
     * For Color.DKGRAY each channel is 0x44 = 68, so luminance is 68, below 128, and the result is
     * white.
     */
    public static int contrastingColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float luminance = (r * 299 + g * 587 + b * 114) / 1000f;
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Sizes a label box from the sample text measured in initPaints, grown by the margin plus
     * twice the border width on each side. With margin 2 and border 2 that adds 6 pixels per side.
     * The top-right and bottom-left boxes show only one coordinate, so they are half the sample
     * width. The box is then moved into the requested corner, 2 pixels in from the viewport edges.
     */
    private static RectF labelRect(Rect viewport, LabelCorner anchor) {
        final float margin = 2.0f;
        RectF rect = new RectF(labelBounds);
        rect.inset(-(margin + labelBorderPaint.getStrokeWidth() * 2), -(margin + labelBorderPaint.getStrokeWidth() * 2));
        float x = 0.0f;
        float y = 0.0f;
        switch (anchor) {
            case TOP_RIGHT:
                rect.set(0.0f, 0.0f, labelBounds.width() / 2.0f, rect.height());
                x = viewport.right - rect.width() - margin;
                y = viewport.top + margin;
                break;
            case BOTTOM_LEFT:
                rect.set(0.0f, 0.0f, labelBounds.width() / 2.0f, rect.height());
                x = viewport.left + margin;
                y = viewport.bottom - rect.height() - margin;
                break;
            case TOP_LEFT:
                x = viewport.left + margin;
                y = viewport.top + margin;
                break;
        }
        rect.offsetTo(x, y);
        return rect;
    }

    /**
     * Same search as findColorAt, but it returns the stored Stitch object itself so callers can
     * change its highlighted or type fields in place. It returns null when no colour list holds
     * the position.
     */
    private Stitch findCell(Pair<Integer, Integer> cell) {
        try {
            for (Map.Entry<Integer, ArrayList<Stitch>> entry : app.getDesign().stitches.entrySet()) {
                ArrayList<Stitch> list = entry.getValue();
                int index = list.indexOf(cell);
                if (index != -1) {
                    return list.get(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds one ColorGroup per colour that has at least one cell inside the visible rect.
     * paintIndex advances for every input colour, including skipped or failing ones, so it stays
     * the colour's position in the input list and matches paintList when the input is the palette.
     * A colour with no stitch list throws inside the try and is logged and skipped.
     */
    private ArrayList<ColorGroup> visibleGroups(List<Integer> colorInfo) {
        ArrayList<ColorGroup> groups = new ArrayList<>();
        Iterator<Integer> iterator = colorInfo.iterator();
        Rect viewBounds = new Rect();
        getLocalVisibleRect(viewBounds);
        try {
            // The visible rect is extended downward by the action bar height. Without an action
            // bar, the lookup throws and the rect stays unchanged.
            int actionBarHeight = ((AppCompatActivity) getContext()).getSupportActionBar().getHeight();
            viewBounds.bottom = viewBounds.bottom + actionBarHeight;
        } catch (NullPointerException e) {
            // No action bar.
        }
        int paintIndex = 0;
        while (iterator.hasNext()) {
            Integer color = iterator.next();
            try {
                List<Stitch> source = Collections.unmodifiableList(app.getDesign().stitches.get(color));
                ArrayList<Stitch> list = new ArrayList<>();
                for (Stitch cell : source) {
                    int x = getPaddingLeft() + squareSize * cell.first;
                    int y = getPaddingTop() + squareSize * cell.second;
                    if (!viewBounds.intersects(x, y, x + squareSize, y + squareSize)) continue;
                    list.add(cell);
                }
                if (!list.isEmpty()) {
                    ColorGroup item = new ColorGroup(color, paintIndex);
                    item.cells = list;
                    groups.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ++paintIndex;
        }
        return groups;
    }

    /**
     * Ends a copy/paste gesture. In COPY or CUT mode it fills pasteBuffer from the visible cells
     * under moveSelection and the backstitches inside the selected cell bounds; CUT also moves
     * those cells to the empty key and deletes the lines. In paste mode it drops the buffer at the
     * selection's start cell, replacing existing cells and the lines in that area, after adding
     * any missing colours to the palette. Every change is pushed as one SwapDesignAction built
     * from full design copies taken before and after.
     */
    private void pasteClipboard() {
        Point coord;
        int changed = 0;
        coord = moveSelection.getStartPoint();
        if (CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.COPY
                || CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.CUT) {
            coord = toCell(coord.x, coord.y);

            moveSelection.setFillMode(ShapeDrawer.FillMode.ALL);
            Point endPoint = moveSelection.getEndPoint();
            final Point endCell = toCell(endPoint.x, endPoint.y);

            // Each copy replaces whatever the buffer held before.
            pasteBuffer.reset();

            // Bounds are in cell units and sorted, so dragging up or left also works. For example,
            // a start cell of (5,8) and an end cell of (2,3) give left 2, top 3, width 3, height
            // 5.
            RectF bounds = new RectF(coord.x, coord.y, endCell.x, endCell.y);
            bounds.sort();

            ChartData backupDesign = null;

            if (CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.CUT) {
                // A backup is taken only for CUT, because COPY leaves the design unchanged and
                // pushes no undo step.
                backupDesign = new ChartData(app.getDesign());
            }

            List<Integer> list = app.getPaletteColors();
            ArrayList<ColorGroup> groups = visibleGroups(list);

            for (ColorGroup group : groups) {
                for (Stitch cell : group.cells) {
                    Point pixel = toPixel(cell.first, cell.second);
                    Rect item = new Rect(pixel.x, pixel.y, pixel.x + squareSize, pixel.y + squareSize);
                    // Hit-testing uses each cell's pixel square against the selection shape, the
                    // same test clearVisibleCells uses.
                    if (moveSelection.intersects(item)) {
                        pasteBuffer.addStitch(group.color, cell);
                        if (CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.CUT) {
                            // A cut cell is moved to the empty-cell list rather than dropped, so
                            // its position still exists in the design.
                            Stitch toMove = removeCell(cell);
                            if (toMove != null) {
                                ArrayList<Stitch> stitches = app.getDesign().stitches.get(16777216);
                                stitches.add(toMove);
                                changed = 1;
                            }
                        }
                    }
                }
            }

            // The theme name is stored as the buffer title. Paste mode compares it with the
            // current theme and refuses a mismatch.
            pasteBuffer.setInfo((int) bounds.left, (int) bounds.top, (int) bounds.width(), (int) bounds.height(), app.getThemeName());

            for (Integer color : app.getDesign().backStitches.keySet()) {
                List<LineSegment> source = app.getDesign().backStitches.get(color);

                final Iterator<LineSegment> i = source.iterator();
                while (i.hasNext()) {
                    final LineSegment line = i.next();
                    if (bounds.contains(line.bounds())) {
                        pasteBuffer.addBackStitch(color, line);
                        if (CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.CUT) {
                            i.remove();
                            changed = 1;
                        }
                    }
                }
            }

            if (changed == 1) {
                ChartData finished = new ChartData(app.getDesign());
                app.pushUndo(new SwapDesignAction(backupDesign, finished, null));
                markDirty();
            }
        } else {
            // An empty title means nothing has been copied, so there is nothing to paste.
            if (pasteBuffer.getTitle().isEmpty()) {
                return;
            }
            if (!app.getThemeName().equals(pasteBuffer.getTitle())) {
                CrossStitchEditorApplication.showToast(Gravity.CENTER, getContext().getString(R.string.error_wrong_theme));
            } else {
                // Pixel-to-cell conversion without clamping. For example, a start x of 200 with 40
                // pixels of padding and squareSize 32 gives (200 - 40) / 32 = 5.
                final Point zeroPoint = new Point((coord.x - getPaddingLeft()) / squareSize, (coord.y - getPaddingTop()) / squareSize);
                // The buffer is shifted by the drop cell before its cells are used as design
                // positions below.
                pasteBuffer.shiftOffset(zeroPoint.x, zeroPoint.y);

                ChartData backupDesign = new ChartData(app.getDesign());

                // Target area in cells. Existing backstitches that lie wholly inside it are
                // removed before the buffer's lines are added.
                RectF b = new RectF(zeroPoint.x, zeroPoint.y, zeroPoint.x + pasteBuffer.getWidth(), zeroPoint.y + pasteBuffer.getHeight());
                for (Integer color : app.getDesign().backStitches.keySet()) {
                    List<LineSegment> source = app.getDesign().backStitches.get(color);
                    Iterator<LineSegment> i = source.iterator();
                    while (i.hasNext()) {
                        LineSegment line = i.next();
                        if (!b.contains(line.bounds())) continue;
                        i.remove();
                        changed = 1;
                    }
                }

                // Collects the buffer colours that the palette lacks. They are added to the
                // palette, and paintList is rebuilt so its indexes match the longer palette.
                Set<Integer> list = new HashSet<>();
                list.addAll(pasteBuffer.getStitches().keySet());
                list.addAll(pasteBuffer.getBackStitches().keySet());
                list.removeAll(app.getPaletteColors());
                if (!list.isEmpty()) {
                    app.addColors(new ArrayList<>(list));
                    refreshPaintList();
                }

                for (Integer color : pasteBuffer.getStitches().keySet()) {
                    List<Stitch> cellList = pasteBuffer.getStitches().get(color);
                    for (Stitch cell : cellList) {
                        // removeCell returns the stitch previously at that position. null means
                        // the design has no cell there, so that buffer cell is skipped rather than
                        // growing the chart.
                        Stitch pasted = removeCell(cell);
                        if (pasted == null) continue;
                        if (!app.getDesign().stitches.containsKey(color)) {
                            app.getDesign().stitches.put(color, new ArrayList<Stitch>());
                        }
                        ArrayList<Stitch> target = app.getDesign().stitches.get(color);
                        // A new Stitch is built for each pasted cell, so the design never holds
                        // the buffer's own objects and the same buffer can be pasted again.
                        target.add(new Stitch(cell));
                        changed = 1;
                    }
                }

                // Only lines whose bounds lie inside the design rectangle are pasted.
                b = new RectF(0, 0, CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight());
                for (Integer color : pasteBuffer.getBackStitches().keySet()) {
                    List<LineSegment> lineList = pasteBuffer.getBackStitches().get(color);
                    for (LineSegment line : lineList) {
                        if (!b.contains(line.bounds())) continue;
                        if (!app.getDesign().backStitches.containsKey(color)) {
                            app.getDesign().backStitches.put(color, new ArrayList<LineSegment>());
                        }
                        ArrayList<LineSegment> target = app.getDesign().backStitches.get(color);
                        target.add(new LineSegment(line));
                        changed = 1;
                    }
                }

                if (changed == 1) {
                    ChartData finished = new ChartData(app.getDesign());
                    // The newly added palette colours travel with the undo action.
                    app.pushUndo(new SwapDesignAction(backupDesign, finished, new ArrayList<>(list)));
                    markDirty();
                }
            }
        }
        // Both modes end by clearing the selection so its outline stops being drawn.
        moveSelection.reset();
    }

    /**
     * Commits a DRAW_LINE stroke on touch up. With the empty key selected it acts as an eraser: it
     * removes the first backstitch containing the start cell and pushes a REMOVE event. With any
     * other non-transparent colour it adds one segment. Endpoints are stored in half-cell units:
     * 3.26 cells becomes round(6.52) = 7, that is 3.5 cells. If the colour has no line list, the
     * NullPointerException is caught and nothing is added.
     */
    private void finishLine() {
        if (drawSelection.getShape() != ShapeDrawer.ShapeType.LINE) {
            return;
        }
        if (CrossStitchEditorApplication.getSelectedColor().equals(16777216)) {
            Point touch = drawSelection.getStartPoint();
            Point cell = toCell(touch.x, touch.y);
            Map<Integer, ArrayList<LineSegment>> source = app.getDesign().backStitches;
            for (Integer color : source.keySet()) {
                try {
                    List<LineSegment> lines = source.get(color);
                    for (LineSegment line : lines) {
                        if (!line.containsPoint(cell)) continue;
                        // The method returns right after removing, so the for-each loop never
                        // advances past the structural change, and one tap erases at most one
                        // line.
                        lines.remove(line);
                        app.pushUndo(new ChangeEvent(color, line, ChangeEvent.Operation.REMOVE));
                        drawSelection.reset();
                        markDirty();
                        return;
                    }
                } catch (NullPointerException ignored) {
                }
            }
        } else if (CrossStitchEditorApplication.getSelectedColor() != Color.TRANSPARENT) {
            Point touch = drawSelection.getStartPoint();
            PointF begin = toCellF(touch.x, touch.y);
            touch = drawSelection.getEndPoint();
            PointF end = toCellF(touch.x, touch.y);
            Point start = new Point(Math.round(begin.x * 2), Math.round(begin.y * 2));
            Point stop = new Point(Math.round(end.x * 2), Math.round(end.y * 2));
            final Integer color = CrossStitchEditorApplication.getSelectedColor();
            LineSegment line = new LineSegment(start, stop, drawSelection.getStrokeSize());
            try {
                List<LineSegment> lines = app.getDesign().backStitches.get(color);
                lines.add(line);
                app.pushUndo(new ChangeEvent(color, line, ChangeEvent.Operation.ADD));
                drawSelection.reset();
                markDirty();
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Configures the shared static paints. It must run before the first draw: it measures the
     * label sample and fills paintList. The sample "x:9999 y:9999" sizes the boxes to fit
     * four-digit coordinates, and the label text is 12 dp converted to pixels for the current
     * display.
     */
    public static void initPaints(Context context) {
        shapePaint.setAntiAlias(true);
        shapePaint.setStyle(Style.STROKE);
        shapePaint.setStrokeCap(Cap.ROUND);

        linePaint.setStyle(Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Join.ROUND);
        linePaint.setStrokeCap(Cap.ROUND);

        viewportPaint.setColor(Color.YELLOW);
        viewportPaint.setStyle(Style.STROKE);
        viewportPaint.setStrokeWidth(2);

        backgroundPaint.setStyle(Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(22);
        textPaint.setAntiAlias(true);

        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, context.getResources().getDisplayMetrics());
        labelTextPaint.setColor(Color.RED);
        labelTextPaint.setTextSize(textSize);
        labelTextPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        labelTextPaint.getTextBounds("x:9999 y:9999", 0, "x:9999 y:9999".length(), bounds);
        labelBounds.set(bounds);

        labelFillPaint.setStyle(Style.FILL);
        labelFillPaint.setColor(Color.WHITE);

        labelBorderPaint.setStyle(Style.STROKE);
        labelBorderPaint.setStrokeWidth(2.0f);
        labelBorderPaint.setColor(Color.RED);
        labelBorderPaint.setAntiAlias(true);

        refreshPaintList();
    }

    /**
     * Rebuilds one solid fill paint per palette colour, in palette order, so positions in
     * paintList match positions in the palette list.
     */
    private static final void refreshPaintList() {
        paintList.clear();
        CrossStitchEditorApplication app = (CrossStitchEditorApplication) CrossStitchEditorApplication.getAppContext();
        for (Integer color : app.getPaletteColors()) {
            Paint p = new Paint(0);
            p.setStyle(Style.FILL);
            p.setColor(color);
            paintList.add(p);
        }
    }

    /**
     * Centres an item's pixel rectangle on the touch point by whole cells. For width 5 and
     * squareSize 32 the full width is 160 and the offset is (int) 2.5 = 2 cells = 64 pixels, so
     * the box runs from x - 64 to x + 96.
     */
    private void positionTextBuffer(ChartState text, int x, int y) {
        final int fullWidth = text.getWidth() * squareSize;
        final int fullHeight = text.getHeight() * squareSize;
        final int fullXOffset = (int) ((float) text.getWidth() * 0.5f) * squareSize;
        final int fullYOffset = (int) ((float) text.getHeight() * 0.5f) * squareSize;
        moveSelection.setStartPoint(x - fullXOffset, y - fullYOffset);
        moveSelection.setEndPoint(x - fullXOffset + fullWidth, y - fullYOffset + fullHeight);
    }

    /**
     * Converts a pixel to a cell index clamped to the design. Touches in the padding or past the
     * edge snap to the nearest border cell, so callers always get a valid position.
     */
    private Point toCell(float x, float y) {
        final int cellX = clampInt((int) ((x - getPaddingLeft()) / squareSize), 0, CrossStitchEditorApplication.getDesignWidth() - 1);
        final int cellY = clampInt((int) ((y - getPaddingTop()) / squareSize), 0, CrossStitchEditorApplication.getDesignHeight() - 1);
        return new Point(cellX, cellY);
    }

    /**
     * Fractional cell position, clamped to the range 0 to the design size inclusive, so line
     * endpoints can sit on the chart's far edge.
     */
    private PointF toCellF(float x, float y) {
        final float cellX = clampFloat((x - getPaddingLeft()) / squareSize, 0.0f, CrossStitchEditorApplication.getDesignWidth());
        final float cellY = clampFloat((y - getPaddingTop()) / squareSize, 0.0f, CrossStitchEditorApplication.getDesignHeight());
        return new PointF(cellX, cellY);
    }

    /**
     * Removes and returns the first stitch at the given coordinates, comparing fields directly.
     * The method returns right after the removal, so iteration does not continue over the changed
     * list. It returns null when no stitch is found or the scan throws.
     */
    private Stitch removeCell(Pair<Integer, Integer> cell) {
        try {
            for (Map.Entry<Integer, ArrayList<Stitch>> entry : app.getDesign().stitches.entrySet()) {
                for (Stitch stitch : entry.getValue()) {
                    if (stitch.first.equals(cell.first) && stitch.second.equals(cell.second)) {
                        entry.getValue().remove(stitch);
                        return stitch;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Scrolls so the cell's pixel corner lands at the given fraction of the visible area. For
     * example, an anchor x of 1000 with ratio 0.5 and an 800-pixel viewport scrolls to 600.
     * scrollCell and savedScroll are updated as well as both scroll views.
     */
    private void scrollToCell(Point cell, float horizontalRatio, float verticalRatio) {
        final HorizontalScrollView hs = getRootView().findViewById(R.id.design_h_scroll);
        final ScrollView vs = getRootView().findViewById(R.id.design_v_scroll);
        final Point anchor = toPixel(cell.x, cell.y);
        Rect viewport = new Rect();
        getLocalVisibleRect(viewport);
        final int horizontalAmount = (int) ((float) anchor.x - horizontalRatio * viewport.width());
        final int verticalAmount = (int) ((float) anchor.y - verticalRatio * viewport.height());
        setScrollPosition(Pair.create(horizontalAmount, verticalAmount));
        hs.setScrollX(horizontalAmount);
        vs.setScrollY(verticalAmount);
    }

    private Point toPixel(int x, int y) {
        return new Point(x * squareSize + getPaddingLeft(), y * squareSize + getPaddingTop());
    }

    /**
     * Writes the rasterised text at the selection's start cell in the selected colour. Only cells
     * that already exist in the design are replaced. Any exception, including the text buffer
     * having no list for the selected colour, restores the backup design and shows an error, and
     * nothing is pushed.
     */
    private void pasteText() {
        final ChartState text = textBuffer;
        if (text.getTitle().isEmpty()) {
            return;
        }
        Point coord = moveSelection.getStartPoint();
        final Point zeroPoint = new Point((coord.x - getPaddingLeft()) / squareSize, (coord.y - getPaddingTop()) / squareSize);
        text.shiftOffset(zeroPoint.x, zeroPoint.y);

        ChartData backupDesign = new ChartData(app.getDesign());
        boolean changed = false;

        final Integer color = CrossStitchEditorApplication.getSelectedColor();
        try {
            for (Stitch cell : text.getStitches().get(color)) {
                Stitch pasted = removeCell(cell);
                if (pasted == null) continue;
                if (!app.getDesign().stitches.containsKey(color)) {
                    app.getDesign().stitches.put(color, new ArrayList<Stitch>());
                }
                ArrayList<Stitch> target = app.getDesign().stitches.get(color);
                target.add(new Stitch(cell));
                changed = true;
            }
        } catch (Exception e) {
            app.setDesign(backupDesign);
            CrossStitchEditorApplication.showToast(Gravity.CENTER, app.getString(R.string.error_unknown));
            changed = false;
        }

        if (changed) {
            ChartData finished = new ChartData(app.getDesign());
            ArrayList<Integer> list = new ArrayList<>(Arrays.asList(color));
            app.pushUndo(new SwapDesignAction(backupDesign, finished, list));
            markDirty();
        }
        moveSelection.reset();
    }

    /**
     * Returns the main content fragment only when it is a DesignFragment, otherwise null.
     */
    private DesignFragment getDesignScreenFragment() {
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        try {
            Fragment content = fm.findFragmentById(R.id.mainContent);
            if (content instanceof DesignFragment)
                return (DesignFragment) content;
        } catch (NullPointerException npe) {
            // Nothing there.
        }
        return null;
    }

    public static Paint getLinePaint() {
        return linePaint;
    }

    public static List<Paint> getPaintList() {
        return paintList;
    }

    public static float getScaleFactor() {
        return scaleFactor;
    }

    public static int getSquareSize() {
        return squareSize;
    }

    /**
     * Cell size in pixels at scale 1.0. squareSize is this value times scaleFactor.
     */
    public static int getSquareSizeBase() {
        return 32;
    }

    /**
     * Draws a thick line wherever two neighbouring cells of a grid of numeric strings differ. The
     * array is indexed [column][row], and only the cell below and the cell to the right are
     * compared, so each border is drawn once. For example, array[2][3] = "1" and array[2][4] = "2"
     * draw a horizontal line at top + 4 * cellSize from left + 2 * cellSize to left + 3 *
     * cellSize.
     */
    public static void drawCellEdges(Canvas canvas, int width, int height,
                                     String[][] array, int cellSize, int top, int left) {

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4.0f);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int current = Integer.valueOf(array[i][j]);
                if (j < height - 1) {
                    int below = Integer.valueOf(array[i][j + 1]);
                    if (below != current) {
                        canvas.drawLine(left + i * cellSize, top + (j + 1) * cellSize, left + (i + 1) * cellSize, top + (j + 1) * cellSize, paint);
                    }
                }
                if (i < width - 1) {
                    int right = Integer.valueOf(array[i + 1][j]);
                    if (right != current) {
                        canvas.drawLine(left + (i + 1) * cellSize, top + j * cellSize, left + (i + 1) * cellSize, top + (j + 1) * cellSize, paint);
                    }
                }
            }
        }
    }

    /**
     * Draws a white rounded box with a red border in the chosen corner, then the text centred in
     * it. The text bounds' centre is subtracted because getTextBounds is measured relative to the
     * baseline.
     */
    private static void drawLabel(Canvas canvas, String text, Rect viewport, LabelCorner anchor) {
        final RectF rect = labelRect(viewport, anchor);
        final float rx = 6.0f;
        final float ry = 6.0f;
        canvas.drawRoundRect(rect, rx, ry, labelFillPaint);
        canvas.drawRoundRect(rect, rx, ry, labelBorderPaint);

        Rect metrics = new Rect();
        labelTextPaint.getTextBounds(text, 0, text.length(), metrics);

        int textX = (int) rect.centerX() - metrics.centerX();
        int textY = (int) rect.centerY() - metrics.centerY();
        canvas.drawText(text, textX, textY, labelTextPaint);
    }

    /**
     * Draws the main chart grid with numbering starting at 0, using this view's padding as room
     * for the labels.
     */
    private void drawGridOverlay(Canvas canvas) {
        final int gridColor = contrastColor;
        final int width = CrossStitchEditorApplication.getDesignWidth();
        final int height = CrossStitchEditorApplication.getDesignHeight();
        final Integer zero = 0;
        drawGridWithLabels(canvas, gridColor, width, height, Pair.create(zero, zero), squareSize, getPaddingTop(), getPaddingBottom(), getPaddingLeft(), getPaddingRight());
    }

    /**
     * Draws grid lines for a width by height cell area, plus numbers along the first padding side
     * that is non-zero. Every tenth line is 3 pixels wide, extends through the padding, and gets a
     * label unless its number is 0. For example, top padding 30 gives 27-pixel text with its
     * baseline at y = 27. It changes the stroke width of the shared static gridPaint as it goes.
     */
    public static void drawGridWithLabels(Canvas canvas, int color, int width, int height, Pair<Integer, Integer> offset,
                                          int cellSize, int top, int bottom, int left, int right) {
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);

        // Text size comes from the first non-zero padding in the order top, bottom, left, right.
        // Side padding is halved because a side label must fit across the width rather than the
        // height.
        if (top != 0) {
            textPaint.setTextSize(top - 3);
        } else if (bottom != 0) {
            textPaint.setTextSize(bottom - 3);
        } else if (left != 0) {
            textPaint.setTextSize(left / 2 - 3);
        } else if (right != 0) {
            textPaint.setTextSize(right / 2 - 3);
        } else {
            textPaint.setTextSize(0);
        }

        // -1 means no horizontal labels: with neither top nor bottom padding, the column numbers
        // are not drawn.
        int horizontalLabelY = -1;
        if (top != 0) {
            horizontalLabelY = top - 3;
        } else if (bottom != 0) {
            horizontalLabelY = height * cellSize + bottom - 3;
        }

        for (int vertical = 0; vertical < width + 1; vertical++) {
            if (vertical % 10 == 0) {
                DesignView.gridPaint.setStrokeWidth(3.0f);
                if (offset.first + vertical != 0 && horizontalLabelY != -1) {
                    canvas.drawText(Integer.toString(offset.first + vertical), vertical * cellSize + left + 3, horizontalLabelY, textPaint);
                }
            } else {
                DesignView.gridPaint.setStrokeWidth(1.0f);
            }

            // Minor lines span only the grid. Major lines start at y 0 so they cross the top
            // padding, and they also extend through the bottom padding.
            int lineBottom = height * cellSize + top;
            if (vertical % 10 == 0) {
                lineBottom = lineBottom + bottom;
            }
            canvas.drawLine(vertical * cellSize + left, vertical % 10 == 0 ? 0 : top, vertical * cellSize + left, lineBottom, DesignView.gridPaint);
        }

        int verticalLabelX = -1;
        if (left != 0) {
            verticalLabelX = 3;
        } else if (right != 0) {
            verticalLabelX = 3 + width * cellSize;
        }

        for (int horizontal = 0; horizontal < height + 1; horizontal++) {
            if (horizontal % 10 == 0) {
                DesignView.gridPaint.setStrokeWidth(3.0f);
                if (offset.second + horizontal != 0 && verticalLabelX != -1) {
                    canvas.drawText(Integer.toString(offset.second + horizontal), verticalLabelX, horizontal * cellSize + top + textPaint.getTextSize(), textPaint);
                }
            } else {
                DesignView.gridPaint.setStrokeWidth(1.0f);
            }

            int lineRight = width * cellSize + left;
            if (horizontal % 10 == 0) {
                lineRight = lineRight + right;
            }
            canvas.drawLine(horizontal % 10 == 0 ? 0.0f : left, horizontal * cellSize + top, lineRight, horizontal * cellSize + top, DesignView.gridPaint);
        }

        // With both right and bottom padding, the corner square where those margins meet is
        // outlined.
        if (right != 0 && bottom != 0) {
            int gridRight = left + width * cellSize;
            int gridBottom = top + height * cellSize;
            canvas.drawRect(gridRight, gridBottom, gridRight + right, gridBottom + bottom, DesignView.gridPaint);
        }
    }

    /**
     * Draws each palette colour's backstitches at the current cell size and skips all drawing
     * while a save or fill is running. Stroke width scales with zoom: a line of width 0.25 at
     * squareSize 32 is 8 pixels wide. A colour with no line list throws inside the try and is
     * logged and skipped.
     */
    private void drawPatternLines(Canvas canvas) {
        if (!CrossStitchEditorApplication.isNotSaving()) {
            return;
        }
        for (Integer color : Collections.unmodifiableList(app.getPaletteColors())) {
            try {
                List<LineSegment> lines = Collections.unmodifiableList(app.getDesign().backStitches.get(color));
                linePaint.setColor(color);
                for (LineSegment line : lines) {
                    linePaint.setStrokeWidth(squareSize * line.getWidth());
                    Point a = LineSegment.toPixelPoint(line.scaledStart(), squareSize, getPaddingLeft(), getPaddingTop(), 0, 0);
                    Point b = LineSegment.toPixelPoint(line.scaledEnd(), squareSize, getPaddingLeft(), getPaddingTop(), 0, 0);
                    canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates the cell size: 0.7 * 32 = 22.4 becomes 22 pixels. It neither redraws nor
     * relayouts; zoomTo does both after calling it.
     */
    public static void setScaleFactor(float scale) {
        scaleFactor = scale;
        squareSize = (int) (scale * (float) getSquareSizeBase());
    }

    /**
     * Draws the visible cells group by group. A completed (highlighted) cell is drawn as a cross
     * or half-cross stroke in its colour over the canvas. Any other cell is filled with its group
     * paint, gets the half-stitch bitmap when it is not a full cross, and then its palette icon or
     * symbol text. Sizes follow squareSize: at 32 the margin is 5, the stroke 10, the text 16 with
     * offsets 16 and 22.
     */
    private void drawCells(Canvas canvas) {
        if (!CrossStitchEditorApplication.isNotSaving()) {
            return;
        }
        final int crossMargin = squareSize / 6;
        shapePaint.setStrokeWidth(crossMargin * 2);
        textPaint.setTextSize(squareSize / 2);
        int textOffsetY = (int) ((double) squareSize * 0.7);
        int textOffsetX = squareSize / 2;

        List<Integer> list = app.getPaletteColors();
        ArrayList<ColorGroup> groups = visibleGroups(list);
        for (ColorGroup group : groups) {

            shapePaint.setColor(group.paint.getColor());

            boolean activeColor = app.isColorActive(group.color);

            String text = null;
            Drawable drawable = null;

            // Icons and symbols appear only when enabled and zoomed to at least 0.5, where cells
            // are 16 or more pixels wide. A palette entry without a text value is shown as a
            // drawable.
            if (iconsVisible && scaleFactor >= 0.5) {
                final ThreadEntry entry = app.getPaletteEntry(group.color);
                if (entry.getTextValue().isEmpty()) {
                    drawable = app.getPaletteDrawable(entry, colorsVisible);
                } else {
                    text = entry.getTextValue();
                    if (colorsVisible && activeColor) {
                        // Same alpha, inverted RGB channels.
                        textPaint.setColor(group.color & ~0xffffff | ~group.color & 0xffffff);
                    }
                }
            }

            // The cells are drawn while holding the design object's lock. A
            // ConcurrentModificationException on one cell skips only that cell.
            synchronized (app.getDesign()) {
                Iterator<Stitch> iterator = group.cells.iterator();
                while (iterator.hasNext()) {

                    final Stitch cell;
                    try {
                        cell = iterator.next();
                    } catch (ConcurrentModificationException ignored) {
                        continue;
                    }
                    int left = squareSize * cell.first + getPaddingLeft();
                    int top = squareSize * cell.second + getPaddingTop();
                    Rect bounds = new Rect(left, top, left + squareSize, top + squareSize);

                    if (cell.highlighted) {
                        // Completed stitches are inset by crossMargin on every side so the rounded
                        // strokes stay inside the cell.
                        Rect insetBounds = new Rect(bounds.left + crossMargin, bounds.top + crossMargin, bounds.right - crossMargin, bounds.bottom - crossMargin);
                        try {
                            switch (cell.type) {
                                case HalfLeft:
                                    canvas.drawLine(insetBounds.left, insetBounds.top, insetBounds.right, insetBounds.bottom, shapePaint);
                                    break;
                                case HalfRight:
                                    canvas.drawLine(insetBounds.left, insetBounds.bottom, insetBounds.right, insetBounds.top, shapePaint);
                                    break;
                                case Cross:
                                    canvas.drawLine(insetBounds.left, insetBounds.top, insetBounds.right, insetBounds.bottom, shapePaint);
                                    canvas.drawLine(insetBounds.left, insetBounds.bottom, insetBounds.right, insetBounds.top, shapePaint);
                                    break;
                            }
                        } catch (ConcurrentModificationException ignored) {
                        }
                        continue;
                    }

                    try {
                        canvas.drawRect(bounds, group.paint);
                        if (cell.type != Stitch.StitchType.Cross) {
                            Bitmap bitmap = app.getHalfBitmap(cell.type);
                            if (bitmap != null) {
                                canvas.drawBitmap(bitmap, null, bounds, null);
                            }
                        }
                    } catch (ConcurrentModificationException ignored) {
                        continue;
                    }
                    try {
                        if (drawable != null) {
                            drawable.setBounds(bounds);
                            drawable.draw(canvas);
                        } else if (text != null) {
                            canvas.drawText(text, left + textOffsetX, top + textOffsetY, textPaint);
                        }
                    } catch (ConcurrentModificationException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Flips one cell's completed flag during a MARK_STITCH drag and records before and after
     * copies. If an entry for the same colour in this stroke already lists an equal stitch among
     * its extra stitches, nothing happens, so dragging back and forth over a cell does not keep
     * flipping it.
     */
    private void toggleCompleteness(Stitch newCell, Integer targetColor) {

        for (StitchSelection change : completenessRecord.getEntries()) {
            if (!targetColor.equals(change.groupId)) {
                continue;
            }
            for (Stitch cell : change.getExtraStitches()) {
                if (cell.equals(newCell)) {
                    return;
                }
            }
        }

        Stitch before = new Stitch(newCell);
        newCell.highlighted = !newCell.highlighted;
        Stitch after = new Stitch(newCell);

        completenessRecord.add(targetColor, before, after);
        markDirty();
    }

    /**
     * Applies typeHolder's stitch type to one cell during a MARK_STITCH drag. Cells that already
     * have the type, or are completed, are left alone and not recorded.
     */
    private void setCellType(Stitch newCell, Integer targetColor) {
        if (newCell.type == typeHolder.type || newCell.highlighted) {
            return;
        }
        Stitch before = new Stitch(newCell);
        newCell.type = typeHolder.type;
        Stitch after = new Stitch(newCell);

        typeRecord.add(targetColor, before, after);
        markDirty();
    }

    /**
     * Clamps by taking max with min first, then min with max. For example, clampInt(-3, 0, 9) is 0
     * and clampInt(12, 0, 9) is 9.
     */
    static float clampFloat(float n, float min, float max) {
        return Math.min(Math.max(n, min), max);
    }

    static int clampInt(int n, int min, int max) {
        return Math.min(Math.max(n, min), max);
    }

    /**
     * Pen stroke for FILL_CELL. Cells that already have the selected colour, or are completed, are
     * skipped. Width 1 moves the one cell. Wider pens build a filled ellipse in drawSelection and
     * recolour the visible cells under it into fillRecord; drawSelection keeps the new fill mode,
     * shape and stroke size afterwards.
     */
    private void fillCell(Stitch newCell, Integer targetColor) {
        if (CrossStitchEditorApplication.getSelectedColor().equals(targetColor) || newCell.highlighted) {
            return;
        }
        int strokeWidth = PenWidthFragment.loadPenWidth();
        if (strokeWidth == 1) {
            final Map<Integer, ArrayList<Stitch>> designStitches = app.getDesign().stitches;
            try {
                synchronized (designStitches) {
                    ArrayList<Stitch> source = designStitches.get(targetColor);
                    source.remove(newCell);
                    source = designStitches.get(CrossStitchEditorApplication.getSelectedColor());
                    source.add(newCell);
                }
                fillRecord.addGroup(CrossStitchEditorApplication.getSelectedColor(), targetColor, Collections.singletonList(newCell));
                markDirty();
            } catch (NullPointerException ignored) {
            }
        } else {
            drawSelection.setFillMode(ShapeDrawer.FillMode.ALL);
            drawSelection.setShape(ShapeDrawer.ShapeType.ELLIPSE);
            drawSelection.setStrokeSize(0.0f);
            // Odd widths centre the ellipse on the cell's middle and even widths on its top-left
            // corner. With padding 0 and squareSize 32, cell (4,4) at width 3 spans pixels 96 to
            // 192, cells 3 to 5; at width 2 it spans 96 to 160, cells 3 to 4.
            final float centerOffset = strokeWidth % 2 != 0 ? 0.5f : 0.0f;
            final float centerX = getPaddingLeft() + ((float) newCell.first + centerOffset) * squareSize;
            final float centerY = getPaddingTop() + ((float) newCell.second + centerOffset) * squareSize;
            final float radius = (float) strokeWidth * 0.5f * squareSize;
            drawSelection.setStartPoint((int) (centerX - radius), (int) (centerY - radius));
            drawSelection.setEndPoint((int) (centerX + radius), (int) (centerY + radius));
            clearVisibleCells(fillRecord);
            drawSelection.reset();
            markDirty();
        }
    }

    /**
     * Commits a DRAW_SHAPE gesture: recolours the cells under the shape into one undo action and
     * clears the selection. An empty action is not pushed.
     */
    private void commitShapeEdit() {
        StitchGroupList action = new StitchGroupList();
        clearVisibleCells(action);
        drawSelection.reset();
        if (!action.getGroups().isEmpty()) {
            app.pushUndo(action);
        }
        markDirty();
    }

    /**
     * Marks the mini-map for rebuilding as well as repainting this view. invalidate alone repaints
     * without refreshing the thumbnail.
     */
    public final void markDirty() {
        needsRedraw = true;
        invalidate();
    }

    /**
     * Applies one toggle from a Uri whose scheme is a resource id written as a decimal number and
     * whose scheme-specific part is "true" or "false". A scheme that is not a number makes
     * parseInt throw. Ids with no matching case are ignored.
     */
    public final void applySetting(Uri data) {
        Integer key = Integer.parseInt(data.getScheme());
        switch (key) {
            case R.id.gridSwitch:
                gridVisible = Boolean.parseBoolean(data.getSchemeSpecificPart());
                invalidate();
                break;
            case R.id.colorsSwitch:
                colorsVisible = Boolean.parseBoolean(data.getSchemeSpecificPart());
                invalidate();
                break;
            case R.id.currentActionSwitch:
                boolean visibility = Boolean.parseBoolean(data.getSchemeSpecificPart());
                DesignFragment screen = getDesignScreenFragment();
                if (screen != null) {
                    screen.setActionsHidden(visibility);
                }
                break;
            case R.id.iconsSwitch:
                iconsVisible = Boolean.parseBoolean(data.getSchemeSpecificPart());
                invalidate();
                break;
            case R.id.recentColorsViewSwitch:
                boolean isVisible = Boolean.parseBoolean(data.getSchemeSpecificPart());
                DesignFragment frag = getDesignScreenFragment();
                if (frag != null) {
                    frag.moveRecentColorsView(isVisible);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes the colour current and updates the colour icon on the design screen when that fragment
     * is showing.
     */
    public void pickColor(Integer color) {
        CrossStitchEditorApplication.setSelectedColor(color);
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();

        try {
            Fragment content = fm.findFragmentById(R.id.mainContent);
            if (content instanceof DesignFragment) {
                ((DesignFragment) content).updateColorIcon(CrossStitchEditorApplication.getSelectedColor());
            }
        } catch (NullPointerException npe) {
            // Nothing there.
        }
    }

    /**
     * Selects a tool by its ordinal, falling back to MOVE when the value is out of range. The
     * tool's options fragment replaces whatever sits in the tool container. FILL_AREA and
     * PICK_COLOR have no options fragment, so the container is simply emptied.
     */
    public final void setTool(int n) {
        Tool selected = Tool.MOVE;
        if (n >= 0 && n < Tool.values().length) {
            selected = Tool.values()[n];
        }
        currentTool = selected;

        Fragment fragment = null;
        switch (currentTool) {
            case MOVE:
                fragment = new ZoomFragment();
                break;
            case DRAW_SHAPE:
                fragment = new ShapeOptionsFragment();
                ((ShapeOptionsFragment) fragment).setShape(drawSelection);
                break;
            case FILL_CELL:
                fragment = new PenWidthFragment();
                break;
            case DRAW_LINE:
                fragment = new LineWidthFragment();
                ((LineWidthFragment) fragment).setShape(drawSelection);
                break;
            case COPY_PASTE:
                fragment = new CopyPasteFragment();
                break;
            case DRAW_TEXT:
                fragment = new TextSettingsFragment();
                break;
            case EDIT_TYPE:
                fragment = new StitchTypeFragment();
                ((StitchTypeFragment) fragment).setStitch(typeHolder);
                break;
            case EDIT_COMPLETENESS:
                fragment = new CompletenessFragment();
                break;
            case FILL_AREA:
            case PICK_COLOR:
            default:
                break;
        }
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment oldTool = fm.findFragmentById(R.id.tool_fragment_container);
        if (oldTool != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldTool);
            transaction.commit();
        }
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.tool_fragment_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Changes zoom while keeping an anchor cell at the same fraction of the viewport. Without an
     * anchor, the cell at the viewport centre is used. The ratios are taken at the old cell size
     * and applied by scrollToCell at the new one. For example, an anchor pixel 400 in an 800-wide
     * viewport starting at 0 gives ratio 0.5.
     */
    public void zoomTo(float zoomScale, Point anchor) {
        Rect viewport = new Rect();
        getLocalVisibleRect(viewport);
        final Point cell;
        if (anchor == null) {
            cell = toCell(viewport.centerX(), viewport.centerY());
        } else {
            cell = anchor;
        }
        Point anchorPixel = toPixel(cell.x, cell.y);
        final float horizontalRatio = (float) (anchorPixel.x - viewport.left) / (float) viewport.width();
        final float verticalRatio = (float) (anchorPixel.y - viewport.top) / (float) viewport.height();
        setScaleFactor(zoomScale);
        invalidate();
        requestLayout();
        // For button zooms, the scroll is queued to run later on the UI thread rather than now,
        // after the relayout has been requested. Pinch zooms scroll immediately.
        if (anchor == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    scrollToCell(cell, horizontalRatio, verticalRatio);
                }
            };
            postDelayed(runnable, 0L);
        } else {
            scrollToCell(cell, horizontalRatio, verticalRatio);
        }
    }

    /**
     * Rasterises the current text at the chosen font and size into a bitmap with a 1-pixel border,
     * then turns each non-transparent pixel into one stitch of the selected colour, so one bitmap
     * pixel becomes one chart cell. The buffer is always reset first, and no stitches are added
     * when the text is empty or no colour is selected.
     */
    public void stampText() {
        textBuffer.reset();

        String text = TextSettingsFragment.getCurrentText();
        final Integer color = CrossStitchEditorApplication.getSelectedColor();
        if (!text.isEmpty() && color != Color.TRANSPARENT) {
            FontPickerDialog.FontOption options = TextSettingsFragment.getCurrentFont();
            Typeface tf = Typeface.create(options.getTypeface(), options.style);
            Paint paint = new Paint();
            paint.setTypeface(tf);
            paint.setTextSize(options.textSize);
            paint.setStrikeThruText(options.underlined);
            paint.setUnderlineText(options.selected);
            paint.setColor(color);
            paint.setAntiAlias(false);
            paint.setSubpixelText(true);
            paint.setTextAlign(Align.LEFT);
            paint.setStyle(Style.FILL);

            Rect size = new Rect();
            paint.getTextBounds(text, 0, text.length(), size);

            Bitmap bitmap = Bitmap.createBitmap(size.width() + 2, size.height() + 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, -size.left + 1, -size.top + 1, paint);

            textBuffer.setInfo(0, 0, bitmap.getWidth(), bitmap.getHeight(), app.getThemeName());
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    if (bitmap.getPixel(x, y) == 0) continue;
                    textBuffer.addStitch(color, new Stitch(x, y));
                }
            }
        }
    }

    /**
     * The application object is cached here and used by nearly every method. The scale detector
     * receives events only when more than one pointer is down.
     */
    public DesignView(Context context, AttributeSet attrs) {
        super(context, attrs);

        app = (CrossStitchEditorApplication) getContext().getApplicationContext();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Reloads the display toggles, picks up the current stitch type, starts with a fresh selection
     * and the MOVE tool, and restores the last scroll position.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();
        final SharedPreferences sp = app.getAppPreferences();
        gridVisible = sp.getBoolean("gridSwitch", true);
        colorsVisible = sp.getBoolean("colorsSwitch", true);
        iconsVisible = sp.getBoolean("iconsSwitch", false);
        typeHolder.type = StitchTypeFragment.currentType();

        drawSelection = new ShapeDrawer();
        setTool(Tool.MOVE.ordinal());
        setScrollPosition(savedScroll);
    }

    /**
     * Draw order sets the stacking: cells, then backstitches, the shape preview, the move
     * selection, the grid (only at 0.25 zoom or more) and finally the coordinate labels. The shape
     * preview uses the canvas colour when the empty key is selected, so an erase preview looks
     * like bare canvas, and no preview is drawn when the colour is transparent.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (needsRedraw) {
            renderTask.cancel(true);
            renderTask = new MiniMapTask();
            renderTask.execute();
        }

        drawCells(canvas);
        drawPatternLines(canvas);

        Integer fillColor = CrossStitchEditorApplication.getSelectedColor().equals(16777216) ? canvasColor : CrossStitchEditorApplication.getSelectedColor();
        if (fillColor != Color.TRANSPARENT) {
            drawSelection.drawColorFill(canvas, fillColor);
        }

        moveSelection.drawGradientFill(canvas);

        if (gridVisible && scaleFactor >= 0.25f) {
            drawGridOverlay(canvas);
        }

        final Rect viewport = new Rect();
        getLocalVisibleRect(viewport);

        // Counts whole cells on screen after removing any padding that is still visible. For
        // example, an 800-pixel viewport at scroll 0 with 40 pixels of padding and squareSize 32
        // shows (800 - 40) / 32 = 23 columns.
        int visibleLeftPadding = Math.max(getPaddingLeft() - viewport.left, 0);
        int visibleColumns = (viewport.width() - visibleLeftPadding) / squareSize;

        int visibleTopPadding = Math.max(getPaddingTop() - viewport.top, 0);
        int visibleRows = (viewport.height() - visibleTopPadding) / squareSize;

        // Labels are 1-based, so scrollCell 0 shows as "x:1". The far-edge values are capped at
        // the design size.
        final int startX = scrollCell.first + 1;
        final int startY = scrollCell.second + 1;
        final int endX = Math.min(visibleColumns + startX, CrossStitchEditorApplication.getDesignWidth());
        final int endY = Math.min(visibleRows + startY, CrossStitchEditorApplication.getDesignHeight());

        final String startCoord = "x:" + startX + " y:" + startY;
        final String endCoordX = "x:" + endX;
        final String endCoordY = "y:" + endY;
        drawLabel(canvas, startCoord, viewport, LabelCorner.TOP_LEFT);
        drawLabel(canvas, endCoordX, viewport, LabelCorner.TOP_RIGHT);
        drawLabel(canvas, endCoordY, viewport, LabelCorner.BOTTOM_LEFT);
    }

    /**
     * Requests the full design plus padding so the scroll views can scroll over it. For example,
     * 100 by 80 cells at squareSize 32 with 40 pixels of padding per side measure 3280 by 2640.
     */
    @Override
    protected void onMeasure(final int widthSpec, int heightSpec) {
        final int width = getPaddingLeft() + getPaddingRight() + CrossStitchEditorApplication.getDesignWidth() * squareSize;
        final int height = getPaddingBottom() + getPaddingTop() + CrossStitchEditorApplication.getDesignHeight() * squareSize;
        setMeasuredDimension(View.resolveSizeAndState(width, widthSpec, 1),
                View.resolveSizeAndState(height, heightSpec, 1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Touches are ignored while a save or fill is running. With one pointer, the parents scroll
     * only under MOVE; other tools turn the gesture into edits on down, move and up, or cancel.
     * With more pointers, the parent scroll views are kept from intercepting and the events feed
     * the pinch detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Stitch cell;
        int touchX, touchY;
        if (!CrossStitchEditorApplication.isNotSaving()) {
            return true;
        }
        int inputCount = event.getPointerCount();

        if (inputCount == 1) {

            DesignScrollView vertical = (DesignScrollView) getParent();
            vertical.setEnableScrolling(currentTool == Tool.MOVE);
            ((DesignHorizontalScrollView) getParent().getParent()).setEnableScrolling(currentTool == Tool.MOVE);

            Point anchor = new Point(0, 0);

            // Line anchors are given in half cells and converted to pixels. An anchor x of 1 at
            // squareSize 32 moves the snapped point 16 pixels right of the cell corner.
            if (currentTool == Tool.DRAW_LINE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    anchor = BorderChooserDialog.getBeginningAnchor();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    anchor = BorderChooserDialog.getEndingAnchor();
                }
                anchor.x = (int) ((double) squareSize * 0.5 * (double) anchor.x);
                anchor.y = (int) ((double) squareSize * 0.5 * (double) anchor.y);
            }

            // Limits the snapped cell so the anchored point stays on the chart. A positive x
            // offset caps the cell at width - 1, and a negative one raises the minimum to 1.
            int minX = anchor.x < 0 ? 1 : 0;
            int maxX = CrossStitchEditorApplication.getDesignWidth() + (anchor.x > 0 ? -1 : 0);
            int minY = 0;
            int maxY = CrossStitchEditorApplication.getDesignHeight() + (anchor.y == 0 ? 0 : -1);

            // Snaps the touch to a cell corner plus the anchor offset. For example, x 150 with 40
            // pixels of padding and squareSize 32 gives cell 3, so the pixel is 136.
            touchX = clampInt((int) ((event.getX() - getPaddingLeft()) / squareSize), minX, maxX) * squareSize + getPaddingLeft() + anchor.x;
            touchY = clampInt((int) ((event.getY() - getPaddingTop()) / squareSize), minY, maxY) * squareSize + getPaddingTop() + anchor.y;

            // The touched cell, its stitch and its colour use toCell's clamp, which differs from
            // the snapped point above, so a touch in the padding still targets the nearest border
            // cell.
            Point cellCoord = toCell(event.getX(), event.getY());
            Pair<Integer, Integer> touch = Pair.create(cellCoord.x, cellCoord.y);
            cell = findCell(touch);
            final Integer touchColor = findColorAt(touch);
            final Integer selectedColor = CrossStitchEditorApplication.getSelectedColor();
            int changed;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ShapeDrawer selection;
                    // Copy/paste and text gestures use moveSelection, and every other tool uses
                    // drawSelection. Text is re-rasterised on each press so the latest settings
                    // apply.
                    if (currentTool != Tool.COPY_PASTE && currentTool != Tool.DRAW_TEXT) {
                        drawSelection.setStartPoint(touchX, touchY);
                        selection = drawSelection;
                    } else {
                        if (currentTool == Tool.DRAW_TEXT) {
                            stampText();
                        }
                        moveSelection.setFillMode(ShapeDrawer.FillMode.BORDER);
                        moveSelection.setStartPoint(touchX, touchY);
                        selection = moveSelection;
                    }
                    selection.setEndPoint(touchX, touchY);
                    // Each per-stroke record is replaced at the start of a stroke, so the undo
                    // step pushed later holds only this stroke's changes.
                    if (selectedColor != Color.TRANSPARENT && currentTool == Tool.FILL_CELL) {
                        fillRecord = new StitchGroupList();
                    }
                    if (currentTool == Tool.EDIT_TYPE) {
                        typeRecord = new StitchPairList();
                    }
                    if (currentTool == Tool.EDIT_COMPLETENESS && CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_STITCH) {
                        completenessRecord = new StitchPairList();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    changed = 0;

                    switch (currentTool) {
                        case PICK_COLOR:
                            // Handled on up.
                            break;
                        case FILL_CELL:
                            if (selectedColor != Color.TRANSPARENT && cell != null) {
                                fillCell(cell, touchColor);
                            }
                            break;
                        case FILL_AREA:
                            // Handled on up.
                            break;
                        case DRAW_SHAPE:
                            if (selectedColor != Color.TRANSPARENT) {
                                changed = 1;
                            }
                            break;
                        case DRAW_LINE:
                            // A line preview starts only after the finger has moved a quarter cell
                            // (8 pixels at squareSize 32) and never in eraser mode. Below that
                            // distance the end point stays at the start point.
                            final double distance = Math.sqrt(Math.pow(drawSelection.getStartPoint().x - touchX, 2) + Math.pow(drawSelection.getStartPoint().y - touchY, 2));
                            if (selectedColor != Color.TRANSPARENT && selectedColor != 16777216 && distance >= (double) squareSize * 0.25) {
                                changed = 1;
                            }
                            break;
                        case EDIT_TYPE:
                            if (cell != null && StitchTypeFragment.currentMode() == StitchTypeFragment.StitchTypeMode.MARK_STITCH) {
                                setCellType(cell, touchColor);
                            }
                            break;
                        case EDIT_COMPLETENESS:
                            if (cell != null && CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_STITCH) {
                                toggleCompleteness(cell, touchColor);
                            }
                            break;
                        case DRAW_TEXT:
                            positionTextBuffer(textBuffer, touchX, touchY);
                            invalidate();
                            break;
                        case COPY_PASTE:
                            if (CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.COPY
                                    || CopyPasteFragment.getCurrentMode() == CopyPasteFragment.CopyPasteMode.CUT) {
                                moveSelection.setEndPoint(touchX, touchY);
                                invalidate();
                            } else {
                                positionTextBuffer(pasteBuffer, touchX, touchY);
                                invalidate();
                            }
                            break;
                        case MOVE:
                            break;
                    }

                    // Only shape and line tools set changed, which moves the drawSelection end
                    // point and repaints.
                    if (changed == 1) {
                        drawSelection.setEndPoint(touchX, touchY);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    switch (currentTool) {
                        case PICK_COLOR:
                            if (touchColor != Color.TRANSPARENT) {
                                pickColor(touchColor);
                            }
                            break;
                        case FILL_AREA:
                            // Area fill starts from a cell that exists and is not completed, and
                            // runs on the thread pool executor.
                            if (selectedColor != Color.TRANSPARENT && cell != null && !cell.highlighted) {
                                FillTask fill = new FillTask(getContext(), cell);
                                fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case FILL_CELL:
                            if (selectedColor != Color.TRANSPARENT && !fillRecord.getGroups().isEmpty()) {
                                app.pushUndo(fillRecord);
                            }
                            break;
                        case DRAW_SHAPE:
                            if (selectedColor != Color.TRANSPARENT) {
                                commitShapeEdit();
                            }
                            break;
                        case DRAW_TEXT:
                            pasteText();
                            break;
                        case COPY_PASTE:
                            pasteClipboard();
                            break;
                        case DRAW_LINE:
                            finishLine();
                            break;
                        case EDIT_TYPE:
                            // MARK_AREA starts an area task only when the cell's type would change
                            // and the cell is not completed. Otherwise the drag's record is pushed
                            // if it holds anything.
                            if (cell != null) {
                                if (StitchTypeFragment.currentMode() == StitchTypeFragment.StitchTypeMode.MARK_AREA
                                        && cell.type != typeHolder.type && !cell.highlighted) {
                                    new TypeAreaTask(getContext(), cell).execute();
                                } else if (!typeRecord.getEntries().isEmpty()) {
                                    app.pushUndo(typeRecord);
                                }
                            }
                            break;
                        case EDIT_COMPLETENESS:
                            if (cell != null) {
                                if (CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_AREA) {
                                    new CompletenessAreaTask(getContext(), cell).execute();
                                } else if (!completenessRecord.getEntries().isEmpty()) {
                                    app.pushUndo(completenessRecord);
                                }
                            }
                            break;
                    }
                    break;
                // A cancelled stroke still pushes whatever it recorded, so those edits stay
                // undoable. Only the record this stroke started is pushed.
                case MotionEvent.ACTION_CANCEL:
                    if (selectedColor != Color.TRANSPARENT && currentTool == Tool.FILL_CELL && !fillRecord.getGroups().isEmpty()) {
                        app.pushUndo(fillRecord);
                    }
                    if (currentTool == Tool.EDIT_TYPE && !typeRecord.getEntries().isEmpty()) {
                        app.pushUndo(typeRecord);
                    }
                    if (currentTool == Tool.EDIT_COMPLETENESS && CompletenessFragment.getCompletenessMode() == CompletenessFragment.CompletenessMode.MARK_STITCH
                            && !completenessRecord.getEntries().isEmpty()) {
                        app.pushUndo(completenessRecord);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scaleDetector.onTouchEvent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scaleDetector.onTouchEvent(event);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Each time the view becomes visible it rereads the grid and canvas colours, derives the label
     * colour, and applies the keep-screen-on preference to the window. It also marks the mini-map
     * for rebuilding so the thumbnail reflects the current colours.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();
            SharedPreferences sp = app.getAppPreferences();

            gridPaint.setColor(sp.getInt("gridColor", Color.BLACK));
            canvasColor = sp.getInt("canvasColor", Color.DKGRAY);
            contrastColor = contrastingColor(canvasColor);
            setBackgroundColor(canvasColor);

            final Window w = ((Activity) getContext()).getWindow();
            if (sp.getBoolean("screenKeepOn", false)) {
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            needsRedraw = true;
        }
    }

    /**
     * Sets the completed flag on every stitch of every colour and pushes one undo step. The old
     * state is captured first as copies of every stitch, grouped by colour.
     */
    public final void setCompleteAll(boolean value) {
        Map<Integer, ArrayList<Stitch>> oldStitches = new HashMap<>();
        for (Map.Entry<Integer, ArrayList<Stitch>> entry : app.getDesign().stitches.entrySet()) {
            Integer color = entry.getKey();
            ArrayList<Stitch> cells = entry.getValue();
            ArrayList<Stitch> backup = new ArrayList<>();
            for (Stitch cell : cells) {
                Stitch protect = new Stitch(cell);
                backup.add(protect);
            }
            oldStitches.put(color, backup);
        }

        for (ArrayList<Stitch> cells : app.getDesign().stitches.values()) {
            for (Stitch cell : cells) {
                cell.highlighted = value;
            }
        }

        app.pushUndo(new ReadOnlyChartMaps(oldStitches, app.getDesign().stitches));
        markDirty();
    }

    /**
     * Stores the pixel scroll offset and converts it to a top-left cell, floored at 0. For
     * example, x 200 with 40 pixels of padding and squareSize 32 gives cell 5. When the cell
     * changes, the mini-map is rebuilt to move its viewport rectangle and the visible area is
     * repainted.
     */
    public void setScrollPosition(Pair<Integer, Integer> coordinate) {
        savedScroll = coordinate;
        final int cellWidth = squareSize;
        final int cellHeight = squareSize;

        int newX = (coordinate.first - getPaddingLeft()) / cellWidth;
        int newY = (coordinate.second - getPaddingTop()) / cellHeight;
        Pair<Integer, Integer> newScroll = Pair.create(newX >= 0 ? newX : 0, newY >= 0 ? newY : 0);
        if (scrollCell != newScroll) {
            scrollCell = newScroll;
            renderTask.cancel(true);
            renderTask = new MiniMapTask();
            renderTask.execute();
            Rect bounds = new Rect();
            getLocalVisibleRect(bounds);
            invalidate(bounds);
        }
    }

    private enum LabelCorner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT
    }

    /**
     * setTool receives these as ordinals, so their order is part of the contract with its callers,
     * including onAttachedToWindow.
     */
    public enum Tool {
        MOVE, PICK_COLOR, FILL_CELL, DRAW_LINE, FILL_AREA, DRAW_SHAPE, EDIT_TYPE, EDIT_COMPLETENESS, COPY_PASTE, DRAW_TEXT
    }

    /**
     * One colour's visible cells plus the paint used to fill them. The palette paint is used only
     * when colours are shown, the colour is active and not transparent; otherwise, or when the
     * index is past paintList, it keeps backgroundPaint.
     */
    public final class ColorGroup {
        public Integer color = Color.TRANSPARENT;
        public Paint paint = backgroundPaint;
        public ArrayList<Stitch> cells = new ArrayList<>();

        public ColorGroup(Integer color, int paintIndex) {
            this.color = color;
            final boolean viewable = app.isColorActive(color);
            final boolean visible = (color != Color.TRANSPARENT);
            if (colorsVisible && viewable && visible) {
                try {
                    paint = paintList.get(paintIndex);
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
        }
    }

    /**
     * Reuses the flood fill to find the connected area of the start cell's colour, then toggles
     * the completed flag of every cell in it instead of recolouring. The selected colour is
     * switched to the empty key only after previousColor was captured, because field initialisers
     * run before the constructor body. The start colour is read in the FillTask constructor, also
     * before the switch.
     */
    private class CompletenessAreaTask extends FillTask {
        private Integer previousColor = CrossStitchEditorApplication.getSelectedColor();

        public CompletenessAreaTask(Context context, Stitch start) {
            super(context, start);
            CrossStitchEditorApplication.setSelectedColor(16777216);
        }

        /**
         * The empty-key list minus its pre-fill copy is exactly the cells the fill moved.
         * restoreLists puts both original lists back; those lists are shallow copies, so they hold
         * the same Stitch objects, and flipping the flag here therefore changes the cells back in
         * their own colour.
         */
        @Override
        protected void onPostExecute(Boolean bool) {
            app.setSaving(false);
            if (bool) {
                ArrayList<Stitch> source = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
                source.removeAll(selectedCells);
                restoreLists();

                ArrayList<Stitch> beforeFill = new ArrayList<>();
                ArrayList<Stitch> afterFill = new ArrayList<>();

                // Every cell in the area gets the opposite of the start cell's state, so a mixed
                // area becomes uniformly complete or incomplete.
                final boolean newState = !startCell.highlighted;
                for (Stitch cell : source) {
                    Stitch newCell = new Stitch(cell);
                    beforeFill.add(newCell);

                    cell.highlighted = newState;

                    newCell = new Stitch(cell);
                    afterFill.add(newCell);
                }

                StitchSelection change = new StitchSelection(targetColor, beforeFill, afterFill);
                app.pushUndo(change);

                markDirty();
            }
            CrossStitchEditorApplication.setSelectedColor(previousColor);
            dismissProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            CrossStitchEditorApplication.setSelectedColor(previousColor);
        }
    }

    /**
     * Flood-fills the 4-connected area of the start cell's colour into the selected colour on a
     * background thread. Cells are split into vertical slices 50 columns wide; each slice is
     * filled separately, and pairs of neighbours that straddle a slice border carry the fill from
     * one slice to the next. While it runs the app is marked as saving, and the draw and touch
     * methods check isNotSaving before working.
     */
    private class FillTask extends AsyncTask<Void, Void, Boolean> {
        protected ArrayList<Stitch> selectedCells = null;
        private ArrayList<Stitch> backupCells = null;
        protected Stitch startCell = null;
        protected Integer targetColor = null;
        private ProgressDialog progressDialog = null;
        private Context context = null;

        public FillTask(Context context, Stitch start) {
            this.context = context;
            startCell = start;
            targetColor = findColorAt(startCell);
        }

        /**
         * Depth-first fill inside one slice using an explicit stack. Each popped cell is appended
         * to the selected colour's list. A neighbour is pushed only if it is still in this bucket,
         * and it is removed from both the bucket and the source list first, so no cell is pushed
         * twice. Neighbours in other slices are not found here; the border pairs handle them.
         */
        private void spreadFill(ArrayList<Stitch> bucket, Stitch cell) {
            if (bucket == null) {
                return;
            }

            final ArrayList<Stitch> source = app.getDesign().stitches.get(targetColor);
            source.remove(cell);
            bucket.remove(cell);

            Stack<Stitch> filled = new Stack<>();
            filled.push(cell);

            ArrayList<Stitch> fillColor = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
            while (!filled.isEmpty()) {
                cell = filled.pop();
                fillColor.add(cell);

                List<Pair<Integer, Integer>> neighbors = Arrays.asList(Pair.create(cell.first, cell.second - 1), Pair.create(cell.first - 1, cell.second), Pair.create(cell.first, cell.second + 1), Pair.create(cell.first + 1, cell.second));
                for (Pair<Integer, Integer> neighbor : neighbors) {
                    int exists = bucket.indexOf(neighbor);
                    if (exists != -1) {
                        Stitch found = bucket.get(exists);
                        bucket.remove(found);
                        source.remove(found);
                        filled.push(found);
                    }
                }
            }
        }

        /**
         * Maps a cell to its slice by integer division of the column: column 73 with slice 50 is
         * bucket 1. It returns null past the last bucket.
         */
        private ArrayList<Stitch> bucketAt(ArrayList<ArrayList<Stitch>> buckets, Stitch cell, int slice) {
            int index = cell.first / slice;
            return index < buckets.size() ? buckets.get(index) : null;
        }

        public final void dismissProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException caught) {
                caught.printStackTrace();
            }
        }

        /**
         * Returns false without changes when the start colour is already the selected colour. For
         * a 120-column design, ceil(120 / 50) = 3 buckets hold columns 0 to 49, 50 to 99 and 100
         * to 119. A cell in column 50 or 100 whose left neighbour has the same colour forms a
         * border pair.
         */
        @Override
        protected Boolean doInBackground(Void... unused) {
            Boolean result = Boolean.FALSE;
            if (CrossStitchEditorApplication.getSelectedColor().compareTo(targetColor) == 0) {
                return result;
            }

            final long startTime = System.currentTimeMillis();

            final int bucketMaxSize = 50;
            final int bucketCount = (int) Math.ceil((double) CrossStitchEditorApplication.getDesignWidth() / (double) bucketMaxSize);
            ArrayList<Stitch> source = app.getDesign().stitches.get(targetColor);
            ArrayList<ArrayList<Stitch>> buckets = new ArrayList<>();
            ArrayList<Pair<Stitch, Stitch>> commons = new ArrayList<>();

            for (int i = 0; i < bucketCount; i++) {
                buckets.add(new ArrayList<Stitch>());
            }
            for (Stitch cell : source) {
                if (isCancelled()) {
                    return result;
                }
                int sliceIndex = cell.first / bucketMaxSize;
                try {
                    buckets.get(sliceIndex).add(cell);
                } catch (NullPointerException ignored) {
                    continue;
                }
                if (cell.first % bucketMaxSize == 0 && cell.first != 0
                        && cell.first != CrossStitchEditorApplication.getDesignWidth()) {
                    Pair<Integer, Integer> left = Pair.create(cell.first - 1, cell.second);
                    int index = source.indexOf(left);
                    if (index != -1) {
                        commons.add(Pair.create(cell, source.get(index)));
                    }
                }
            }
            ArrayList<Stitch> startBucket = bucketAt(buckets, startCell, bucketMaxSize);
            spreadFill(startBucket, startCell);

            int sizeToCheck;
            int index;
            // Repeat passes over the bucket borders until a pass changes nothing.
            while (true) {
                sizeToCheck = commons.size();
                index = 0;
                // For each pair, when exactly one side already has the selected colour, the fill
                // spreads into the other side's slice and the pair is dropped. Pairs with both or
                // neither side filled are kept. When a full pass ends without dropping a pair, no
                // further spread is possible and the fill reports success.
                while (true) {
                    if (commons.isEmpty()) {
                        Log.i("Fill, seconds", String.valueOf((double) (System.currentTimeMillis() - startTime) / 1000.0));
                        return Boolean.TRUE;
                    }
                    if (isCancelled()) {
                        return result;
                    }
                    Pair<Stitch, Stitch> pair = commons.get(index);
                    if (!app.getDesign().stitches.containsKey(CrossStitchEditorApplication.getSelectedColor())) {
                        continue;
                    }
                    ArrayList<Stitch> target = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
                    if (target.contains(pair.first) && !target.contains(pair.second)) {
                        ArrayList<Stitch> bucket = bucketAt(buckets, pair.second, bucketMaxSize);
                        spreadFill(bucket, pair.second);
                        commons.remove(index);
                    } else if (target.contains(pair.first) || !target.contains(pair.second)) {
                        index++;
                    } else {
                        ArrayList<Stitch> bucket = bucketAt(buckets, pair.first, bucketMaxSize);
                        spreadFill(bucket, pair.first);
                        commons.remove(index);
                    }
                    if (index != commons.size()) {
                        continue;
                    }
                    // Some pairs were dropped in this pass, so a kept pair may now have one filled
                    // side; the outer loop starts another pass from the first pair.
                    if (commons.size() != sizeToCheck) {
                        break;
                    }
                    Log.i("Fill, seconds", String.valueOf((double) (System.currentTimeMillis() - startTime) / 1000.0));
                    return Boolean.TRUE;
                }
            }
        }

        /**
         * The undo action holds only the cells newly added to the selected colour: its current
         * list minus the snapshot taken before the fill.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            app.setSaving(false);
            if (result) {
                Set<Stitch> cellsToSelect = new HashSet<>(app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor()));
                cellsToSelect.removeAll(selectedCells);
                StitchGroupList action = new StitchGroupList(CrossStitchEditorApplication.getSelectedColor(), targetColor, cellsToSelect);
                app.pushUndo(action);
                needsRedraw = true;
                app.setSaving(false);
                invalidate();
            }
            dismissProgress();
        }

        /**
         * Puts back the snapshots taken in onPreExecute, undoing any partial moves. Area tasks
         * also call it to revert the temporary fill.
         */
        protected final void restoreLists() {
            try {
                app.getDesign().stitches.put(CrossStitchEditorApplication.getSelectedColor(), selectedCells);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                app.getDesign().stitches.put(targetColor, backupCells);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            restoreLists();
            app.setSaving(false);
            invalidate();
            dismissProgress();
        }

        /**
         * Snapshots the selected and target colour lists before any change; if either list is
         * missing, the task cancels. The progress dialog is cancelable, and cancelling it cancels
         * the task, which restores the lists.
         */
        @Override
        protected void onPreExecute() {
            CrossStitchEditorApplication.runGarbageCollection();
            if (context == null) {
                Log.e("mContext", "mContext is null!");
                this.cancel(true);
                return;
            }
            try {
                selectedCells = new ArrayList<>(app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor()));
                backupCells = new ArrayList<>(app.getDesign().stitches.get(targetColor));
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                Log.e("History", "Can't init mHistoryPositions and mBackupPositions!");
                this.cancel(true);
                return;
            }
            app.setSaving(true);
            progressDialog = ProgressDialog.show(context, context.getString(R.string.working), context.getString(R.string.filling), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FillTask.this.cancel(true);
                }
            });
        }
    }

    /**
     * Renders the whole design into a bitmap with one pixel per cell, draws backstitches at their
     * scaled positions, and hands the result to the app as the thumbnail. It then outlines the
     * visible area and shows the image in the tools drawer. It checks for cancellation often,
     * because each scroll and redraw replaces the running task.
     */
    private class MiniMapTask extends AsyncTask<Void, String, Bitmap> {
        int viewWidth = 0;
        int viewHeight = 0;
        private List<Paint> cellPaints = new ArrayList<>();
        private boolean showCompleted = false;

        @Override
        protected Bitmap doInBackground(Void... ignored) {
            Integer color;
            Bitmap canvasBitmap = null;
            try {
                canvasBitmap = Bitmap.createBitmap(CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(Color.WHITE);

                int paintIndex = 0;
                List<Integer> list = app.getPaletteColors();
                Iterator<Integer> i = list.iterator();
                while (i.hasNext()) {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        color = i.next();
                        List<Stitch> source = Collections.unmodifiableList(app.getDesign().stitches.get(color));
                        synchronized (source) {
                            for (Stitch cell : source) {
                                if (isCancelled()) {
                                    return null;
                                }

                                Paint paint;
                                // With the show-completed preference on, unfinished cells use the
                                // faded copies built in onPreExecute and finished cells use the
                                // full palette paint.
                                if (showCompleted) {
                                    paint = cell.highlighted ? paintList.get(paintIndex) : cellPaints.get(paintIndex);
                                } else {
                                    paint = paintList.get(paintIndex);
                                }
                                canvas.drawPoint(cell.first, cell.second, paint);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ++paintIndex;
                }

                Paint paint = new Paint(getLinePaint());
                paint.setStrokeWidth(1);
                for (Integer currentColor : list) {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        color = currentColor;
                        List<LineSegment> source = Collections.unmodifiableList(app.getDesign().backStitches.get(color));
                        synchronized (source) {
                            paint.setColor(color);
                            for (LineSegment line : source) {
                                PointF start = line.scaledStart();
                                PointF end = line.scaledEnd();
                                canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d("Scroll Pos", scrollCell.first + " " + scrollCell.second);
                Log.d("Viewport size", viewWidth + " " + viewHeight);

                app.setThumbnail(canvasBitmap);

                // Viewport rectangle in cell units. For example, scrollCell (10,5) with a 20 by 15
                // cell view gives 10,5 to 31,21. It is drawn only when the view does not cover the
                // whole design.
                Rect viewport = new Rect(scrollCell.first, scrollCell.second, scrollCell.first + viewWidth + 1, scrollCell.second + viewHeight + 1);
                if (viewport.width() < canvasBitmap.getWidth() || viewport.height() < canvasBitmap.getHeight()) {
                    canvas.drawRect(viewport, viewportPaint);
                }

                return canvasBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final View canvasView = getCanvasView();
            // needsRedraw is cleared only when the image was actually shown, so a missing drawer
            // causes another attempt on the next draw.
            if (canvasView != null && bitmap != null) {
                ImageView mImage = canvasView.findViewById(R.id.toolsImage);
                mImage.setImageBitmap(bitmap);
                needsRedraw = false;
            }
        }

        /**
         * Runs on the UI thread and converts the visible size to whole cells, subtracting padding
         * only where it is on screen. For example, 800 pixels at scroll 0 with 40 pixels of left
         * padding and squareSize 32 gives 23 columns. The faded paints are copies at alpha 100, so
         * paintList itself is left unchanged.
         */
        @Override
        protected void onPreExecute() {
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            viewWidth = rect.width();
            viewHeight = rect.height();
            if (scrollCell.first == 0) {
                viewWidth = viewWidth - getPaddingLeft();
            }
            if (scrollCell.second == 0) {
                viewHeight = viewHeight - getPaddingTop();
            }
            if (scrollCell.first + viewWidth / squareSize >= CrossStitchEditorApplication.getDesignWidth()) {
                viewWidth = viewWidth - getPaddingRight();
            }
            if (scrollCell.second + viewHeight / squareSize >= CrossStitchEditorApplication.getDesignHeight()) {
                viewHeight = viewHeight - getPaddingBottom();
            }
            viewWidth = viewWidth / squareSize;
            viewHeight = viewHeight / squareSize;

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (sp != null) {
                showCompleted = sp.getBoolean("miniMapShowCompleted", false);
                if (showCompleted) {
                    cellPaints.clear();
                    for (Paint source : paintList) {
                        Paint paint = new Paint(source);
                        paint.setAlpha(100);
                        cellPaints.add(paint);
                    }
                }
            }
        }
    }

    /**
     * Pinch zoom that keeps the cell under the gesture's starting focus in place. For example,
     * scaleFactor 19 times a step of 1.1 would be 20.9 and is clamped to maxScale 20.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Point focusPoint = null;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = scaleFactor * detector.getScaleFactor();
            newScale = Math.min(Math.max(minScale, newScale), maxScale);
            final Point anchor = focusPoint;
            zoomTo(newScale, anchor);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusPoint = toCell(detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Reuses the flood fill to find the connected area of the start cell's colour, then applies
     * typeHolder's stitch type to every cell in it that is not completed. As in
     * CompletenessAreaTask, the selected colour is switched to the empty key after previousColor
     * is captured and restored when the task ends.
     */
    private class TypeAreaTask extends FillTask {
        private Integer previousColor = CrossStitchEditorApplication.getSelectedColor();

        public TypeAreaTask(Context context, Stitch start) {
            super(context, start);
            CrossStitchEditorApplication.setSelectedColor(16777216);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            app.setSaving(false);
            if (bool) {
                ArrayList<Stitch> source = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
                source.removeAll(selectedCells);
                restoreLists();

                ArrayList<Stitch> beforeFill = new ArrayList<>();
                ArrayList<Stitch> afterFill = new ArrayList<>();
                // restoreLists has put back the original lists, which share these Stitch objects,
                // so changing the type here changes the cells in their own colour. Completed cells
                // are skipped and left out of the undo record.
                for (Stitch cell : source) {
                    if (cell.highlighted) {
                        continue;
                    }
                    Stitch newCell = new Stitch(cell);
                    beforeFill.add(newCell);

                    cell.type = typeHolder.type;

                    newCell = new Stitch(cell);
                    afterFill.add(newCell);
                }

                StitchSelection change = new StitchSelection(targetColor, beforeFill, afterFill);
                app.pushUndo(change);

                markDirty();
            }
            CrossStitchEditorApplication.setSelectedColor(previousColor);
            dismissProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            CrossStitchEditorApplication.setSelectedColor(previousColor);
        }
    }
}
