/*
 * Keeps a shared, static ten-slot list of colors and draws it as a vertical column of rounded
 * swatches: slots 0 and 1 hold reserved values and are drawn with icons, while slots 2 to 9 hold
 * colors. updateRecentColors fills slots 2 to 9 by usage, and addRecentColor, replaceRecentColor
 * and removeRecentColor reorder or edit them. Because the array is static, every instance shows
 * the same slots. Pressing a slot selects it, and releasing on the same non-empty slot sends its
 * value to the DesignView found in the root view.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A view to display recently used colors.
 */
public class RecentColorsView extends View {
    /**
     * Zero-alpha white; it marks an empty slot in recentColors, and indexOfColor and hitTestSlot
     * also return it as their not-found index, so callers compare against it instead of -1.
     */
    private final static int TRANSPARENT_COLOR = Color.argb(0, 255, 255, 255);

    // The background for the recently used colors area.
    private final static int BACKGROUND_COLOR = Color.argb(128, 242, 242, 242);

    // Recently used colors; slots 0 and 1 are reserved.
    private static int[] recentColors  = new int[10];

    /**
     * Orders entries by descending getCount(), so counts 2, 9 and 5 sort as 9, 5, 2.
     */
    private static Comparator<ThreadEntry> usageComparator = new Comparator<ThreadEntry>() {
        @Override
        public int compare(ThreadEntry p1, ThreadEntry p2) {
            return p2.getCount() - p1.getCount();
        }
    };

    private Bitmap firstIcon;
    private Bitmap secondIcon;
    /**
     * Computed from the static array when the view is constructed, so it reflects whatever slots
     * were filled before inflation; it is TRANSPARENT_COLOR when the selected color is in no slot.
     */
    private int selectedIndex = indexOfColor(CrossStitchEditorApplication.getSelectedColor());
    private int swatchSize;                // Pixels
    private int swatchMargin;              // Pixels
    private int swatchBorderColor;

    public RecentColorsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Both dimensions are truncated to whole pixels, and onDraw, hitTestSlot and onMeasure all
        // step from slot to slot by swatchSize + swatchMargin.
        swatchSize = (int)getResources().getDimension(R.dimen.recent_colors_swatch_size);
        swatchMargin = (int)getResources().getDimension(R.dimen.recent_colors_inset);

        // Load icons customized for this palette view

        secondIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_picker_176);
        firstIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_important_lavender);

        swatchBorderColor = getResources().getColor(R.color.palette_swatch_border);
    }

    /**
     * Changes only the first slot from 2 to 9 that holds oldColor and keeps its position; reserved
     * slots and later duplicates are left alone, and nothing happens if oldColor is absent.
     */
    public static void replaceRecentColor(final int oldColor, final int newColor) {
        for (int slotIndex = 2; slotIndex < 10; slotIndex++) {
            if (recentColors[slotIndex] == oldColor) {
                recentColors[slotIndex] = newColor;
                return;
            }
        }
    }

    private static boolean containsColor(final int color) {
        for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
            if (recentColors[slotIndex] == color) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the slots from scratch: reserved values go into 0 and 1, slots 2 to 9 are emptied,
     * then up to eight entries, most used first, are copied in by id. For example, entries with
     * counts 5, 9 and 2 fill slots 2, 3 and 4 with the ids of the 9, 5 and 2 entries and leave
     * slots 5 to 9 empty.
     */
    public static void updateRecentColors(final List<ThreadEntry> paletteEntries) {
        recentColors[0] = Color.TRANSPARENT;
        recentColors[1] = 16777216;
        int slotIndex = 2;

        for (int checkIndex = 2; checkIndex < 10; checkIndex++) {
            recentColors[checkIndex] = TRANSPARENT_COLOR;
        }

        // Make a copy
        List<ThreadEntry> paletteEntriesCopy = new ArrayList<>(paletteEntries);

        // Sort by usage descending
        Collections.sort(paletteEntriesCopy, usageComparator);

        for (ThreadEntry entry : paletteEntriesCopy) {
            recentColors[slotIndex++] = entry.getId();

            // Stops once slot 9 has been written, so a list longer than eight entries cannot run
            // past the array.
            if (slotIndex == 10) {
                break;
            }
        }
    }

    /**
     * Returns the first matching slot, reserved slots included, or TRANSPARENT_COLOR when none
     * matches.
     */
    private static int indexOfColor(final int color) {
        for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
            if (recentColors[slotIndex] == color) {
                return slotIndex;
            }
        }

        return TRANSPARENT_COLOR;
    }

    /**
     * Slot i spans swatchSize pixels of y starting at swatchMargin + i * (swatchSize +
     * swatchMargin), with x between swatchMargin and swatchMargin + swatchSize. With size 40 and
     * margin 8, y = 60 falls in slot 1 (56 to 96), and y = 50 lands in the gap, giving
     * TRANSPARENT_COLOR.
     */
    private int hitTestSlot(final float x, final float y) {
        // Find out which slot was touched (if any)

        RectF bounds = new RectF(swatchMargin, swatchMargin, swatchMargin + swatchSize, swatchMargin + swatchSize);

        for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
            if (bounds.contains(x, y)) {
                return slotIndex;
            }
            bounds.offset(0, swatchSize + swatchMargin);
        }

        // No slot was hit
        return TRANSPARENT_COLOR;
    }

    /**
     * Only slots 2 to 9 can be removed, and the later slots move up one place: removing slot 4
     * copies slots 5 to 9 into 4 to 8 and empties slot 9. Color.TRANSPARENT and absent colors are
     * ignored.
     */
    public static void removeRecentColor(final int removeColor) {
        int matchingSlotIndex = indexOfColor(removeColor);

        if (removeColor != Color.TRANSPARENT && matchingSlotIndex != TRANSPARENT_COLOR && matchingSlotIndex >= 2) {
            for (int slotIndex = matchingSlotIndex; slotIndex < 9; slotIndex++) {
                recentColors[slotIndex] = recentColors[slotIndex + 1];
            }

            // The last item is eligible for cleaning up now
            recentColors[9] = TRANSPARENT_COLOR;
        }
    }

    /**
     * Moves addedColor to slot 2 and pushes the others down one place, unless it is a reserved
     * value or already sits at selectedIndex. If it is already at slot k, only slots 2 to k-1
     * shift, so slot k is overwritten and no duplicate appears; if it is absent, slots 2 to 8
     * shift and the color in slot 9 is dropped. Example: a color at slot 5 moves slots 4, 3 and 2
     * into 5, 4 and 3, then lands in slot 2.
     */
    public void addRecentColor(final int addedColor) {
        // The two reserved values are never added, and neither is a color already in the slot of
        // selectedIndex.
        if (addedColor != Color.TRANSPARENT && addedColor != 16777216 && (!containsColor(addedColor) || indexOfColor(addedColor) != selectedIndex)) {
            int shiftedIndex;

            // Shift from the existing slot if the color is already present

            if (containsColor(addedColor)) {
                shiftedIndex = indexOfColor(addedColor);
            } else {
                // Start shifting at the bottom of the deck
                shiftedIndex = 9;
            }

            // Slots 0 and 1 are never shifted

            for (int index = shiftedIndex - 1; index >= 2; index--) {
                // Copies from the bottom up, so each value is moved before it is overwritten.
                recentColors[index + 1] = recentColors[index];
            }

            // The added color becomes the most recent

            recentColors[2] = addedColor;
        }

        // The highlight follows the application's selected color after the shift, because its slot
        // may have moved.
        selectedIndex = indexOfColor(CrossStitchEditorApplication.getSelectedColor());
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2);

        // The full panel background, rounded
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(
                new RectF(0, 0, getWidth(), getHeight()),
                20,
                20,
                paint);

        // Because the paint style is still the default fill here, the border color fills slots 0
        // and 1 behind their icons.
        paint.setColor(swatchBorderColor);

        RectF bounds = new RectF(swatchMargin, swatchMargin, swatchMargin + swatchSize, swatchMargin + swatchSize);

        canvas.drawRoundRect(bounds, 6, 6, paint);
        canvas.drawBitmap(firstIcon, null, bounds, null);

        bounds.offset(0, swatchSize + swatchMargin);
        canvas.drawRoundRect(bounds, 6, 6, paint);
        canvas.drawBitmap(secondIcon, null, bounds, null);

        // Advances past slot 1, so the loop starts at slot 2's position.
        bounds.offset(0, swatchSize + swatchMargin);

        // Draw the regular recent colors

        for (int index = 2; index < 10; index++) {
            int drawColor;

            // Transparent is itself rendered as an outline
            if (recentColors[index] == TRANSPARENT_COLOR) {
                paint.setStyle(Style.STROKE);
                drawColor = Color.DKGRAY;
            }

            // All other colors are shown as filled
            else {
                paint.setStyle(Style.FILL);
                drawColor = recentColors[index];
            }

            paint.setColor(drawColor);
            canvas.drawRoundRect(bounds, 6, 6, paint);

            bounds.offset(0, swatchSize + swatchMargin);
        }

        // Outlines the selected slot with a thicker stroke in a color that contrasts with that
        // slot's value; slots 0 and 1 can be selected too and then use their reserved values.
        if (selectedIndex != TRANSPARENT_COLOR) {
            bounds = new RectF(swatchMargin, swatchMargin, swatchMargin + swatchSize, swatchMargin + swatchSize);
            bounds.offset(0, (swatchSize + swatchMargin) * selectedIndex);
            paint.setStyle(Style.STROKE);
            paint.setColor(DesignView.contrastingColor(recentColors[selectedIndex]));
            paint.setStrokeWidth(4);
            canvas.drawRoundRect(bounds, 6, 6, paint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Point screenSize = CrossStitchEditorApplication.getScreenSize();
        final int slotCount = 10;

        // Do we need to scale the swatches to fit within the screen height?
        float scale = 1.0f;
        // If the ten-slot column would be taller than 70 percent of the screen height, only half
        // the slot rows are counted. Example: with size 40, margin 8 and screen height 600, 480
        // exceeds 420, so scale is 0.5 and the height is 5 * 48 + 8 - 1 = 247 plus padding;
        // swatches are still drawn at full size.
        if (((swatchSize + swatchMargin) * slotCount) > ((double)screenSize.y * 0.7)) {
            scale = 0.5f;
        }

        // One column wide: a swatch plus a margin on each side.
        int widthSize = getPaddingLeft() + getPaddingRight() + swatchSize + (2 * swatchMargin);

        int width = View.resolveSizeAndState(widthSize, widthMeasureSpec, 1);
        int height = View.resolveSizeAndState(getPaddingBottom() + getPaddingTop() + ((int)(slotCount * scale) * (swatchSize + swatchMargin)) + swatchMargin - 1, heightMeasureSpec, 1);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Gestures with more than one pointer are consumed without changing the selection.
        if (event.getPointerCount() != 1) {
            return true;
        }

        // Active pointer

        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Records the pressed slot, or TRANSPARENT_COLOR when the press misses every slot.
                selectedIndex = hitTestSlot(x, y);
                break;
            }

            case MotionEvent.ACTION_UP:
                final int hitIndex = hitTestSlot(x, y);

                // A color is picked only when the release is on the same slot as the press, a slot
                // was hit, and that slot is not empty; slots 0 and 1 pass their reserved values to
                // pickColor.
                if (selectedIndex == hitIndex && selectedIndex != TRANSPARENT_COLOR && (recentColors[selectedIndex] != TRANSPARENT_COLOR)) {
                    final DesignView designView = getRootView().findViewById(R.id.designView);

                    // If the root view has no DesignView, nothing is picked, but the view still
                    // redraws.
                    if (designView != null) {
                        designView.pickColor(recentColors[selectedIndex]);
                    }

                    invalidate();
                }
                break;

            default:
                break;
        }

        return true;
    }
}
