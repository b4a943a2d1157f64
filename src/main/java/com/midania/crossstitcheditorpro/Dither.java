/*
 * Maps a bitmap onto a fixed palette, with optional error-diffusion dithering. dither pads the
 * image so kernel neighbors never fall outside the pixel array, then walks the pixels row by row
 * from left to right and replaces each with its nearest palette color. diffuseError then pushes
 * the per-channel difference onto not-yet-visited neighbors, which neighborIndices picks and the
 * matching weight table scales. The padding is cropped off before the result is returned; with
 * kernel None each pixel just takes its nearest color.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.util.HashMap;
import java.util.List;

/**
 * Handles dithering of images to a palette. The image is padded by the selected kernel size
 * and Floyd-Steinberg or another error diffusion dithering is performed.
 *
 */

public class Dither {

    /**
     * Each table lists weights in the same order as the indices neighborIndices returns for that
     * kernel; Floyd-Steinberg sums to 16/16, Sierra and Burkes to 32/32, Jarvis to 48/48 and
     * Stucki to 42/42, so the full error is passed on.
     */
    private static final double floydSteinbergWeights[] = {7f/16f, 3f/16f, 5f/16f, 1f/16f};
    /**
     * Atkinson uses the 12-slot layout with zeros for unused slots; its weights total 6/8, so a
     * quarter of each pixel's error is dropped.
     */
    private static final double atkinsonWeights[] = {1f/8f, 1f/8f, 0, 1f/8f, 1f/8f, 1f/8f, 0, 0, 0, 1f/8f, 0, 0};
    private static final double sierraWeights[] = {5f/32f, 3f/32f, 2f/32f, 4f/32f, 5f/32f, 4f/32f, 2f/32f, 0, 2f/32f, 3f/32f, 2f/32f, 0};
    private static final double jarvisWeights[] = {7d/48d, 5d/48d, 3d/48d, 5d/48d, 7d/48d, 5d/48d, 3d/48d, 1d/48d, 3d/48d, 5d/48d, 3d/48d, 1d/48d};
    private static final double stuckiWeights[] = {8d/42d, 4d/42d, 2d/42d, 4d/42d, 8d/42d, 4d/42d, 2d/42d, 1d/42d, 2d/42d, 4d/42d, 2d/42d, 1d/42d};
    private static final double burkesWeights[] = {8f/32f, 4f/32f, 2f/32f, 4f/32f, 8f/32f, 4f/32f, 2f/32f};

    public enum DitherKernel {
        None,
        Atkinson,
        Stucki,
        Sierra,
        Burkes,
        JarvisJudiceNinke,
        FloydSteinberg
    }

    private Bitmap sourceBitmap = null;
    private List<Integer> palette = null;

    public Dither (Bitmap sourceBitmap, List<Integer> palette ) {
        this.sourceBitmap = sourceBitmap;
        this.palette = palette;
    }

    /**
     * Signed per-channel difference from the pixel's current value to the chosen palette color,
     * ranging from -255 to 255; alpha is ignored.
     */
    private final static class ColorError {

        ColorError(Integer colorFrom, Integer colorTo)
        {
            redDiff = Color.red(colorFrom) - Color.red(colorTo);
            greenDiff = Color.green(colorFrom) - Color.green(colorTo);
            blueDiff = Color.blue(colorFrom) - Color.blue(colorTo);
        }

        public int redDiff = 0;
        public int greenDiff = 0;
        public int blueDiff = 0;
    }

    /** Diffuse error from the current point onto neighboring pixels by fixed kernel weights
     * @param ditherKernel Dither method to calculate weights
     * @param currentColor Palette color chosen for the current pixel
     * @param pixels Padded image pixels, modified in place
     * @param width Padded image width
     */

    private static void diffuseError(DitherKernel ditherKernel, Integer currentColor, int x, int y, int[] pixels, int width)
    {
        double[] weights = null;
        switch (ditherKernel)
        {
            case FloydSteinberg:
                weights = floydSteinbergWeights;
                break;
            case Burkes:
                weights = burkesWeights;
                break;
            case Atkinson:
                weights = atkinsonWeights;
                break;
            case JarvisJudiceNinke:
                weights = jarvisWeights;
                break;
            case Stucki:
                weights = stuckiWeights;
                break;
            case Sierra:
                weights = sierraWeights;
                break;
        }

        // Kernel None has no table, so no error is spread.
        if (weights == null) return;

        int [] neighbors = neighborIndices(ditherKernel, x, y, width);
        if (neighbors == null) return;

        // Error is measured from the pixel as already shifted by earlier diffusion, not from the
        // original source value.
        ColorError error = new ColorError(pixels[y*width+x], currentColor);

        for (int i = 0; i<neighbors.length; i++)
        {
            int color = pixels[neighbors[i]];
            double weight = weights[i];
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Floyd-Steinberg example: an adjusted red of 200 mapped to palette red 180 gives
            // redDiff 20, so a right neighbor with red 100 becomes 100 + 20*7/16 = 108.75,
            // truncated to 108 and clamped to 0..255; neighbors written here get alpha 255.
            pixels[neighbors[i]] = Color.argb(255,
                    DesignView.clampInt((int)(red + error.redDiff * weight), 0, 255),
                    DesignView.clampInt((int)(green + error.greenDiff* weight), 0, 255),
                    DesignView.clampInt((int)(blue + error.blueDiff* weight), 0, 255));

        }
    }

    /**
     * Padding columns on each side (x) and rows below (y) must cover the farthest neighbor the
     * kernel reaches: one column and one row for Floyd-Steinberg, two columns and one row for
     * Burkes, two of each for the 12-slot kernels.
     */
    private static Point kernelPadding(DitherKernel kernel){
        switch(kernel)
        {
            case FloydSteinberg: return new Point(1, 1);
            case Burkes: return new Point(2, 1);
            case Atkinson:
            case Sierra:
            case Stucki:
            case JarvisJudiceNinke: return new Point(2, 2);
            case None: return new Point();
        }
        return new Point();
    }

    private static int[] neighborIndices(DitherKernel kernel, int x, int y, int width) {

        int [] indices = null;
        // Indices point into the padded row-major array, so +width is the next row; every offset
        // lies to the right on the current row or on a following row, which the scan has not
        // visited yet.
        int baseIndex = y*width+x;

        if (kernel == DitherKernel.None)
            return null;

        switch (kernel) {
            case FloydSteinberg:
                //     X 7
                //  3 5 1
                indices = new int[] {baseIndex + 1, baseIndex + width - 1, baseIndex + width, baseIndex + width + 1};
                break;
            case Atkinson:
                //    X 1 1
                // 1 1 1
                //    1
                indices = new int[] {baseIndex + 1, baseIndex + 2, baseIndex + width - 2, baseIndex + width - 1, baseIndex + width, baseIndex + width + 1, baseIndex + width + 2, baseIndex + width * 2 - 2, baseIndex + width * 2 - 1, baseIndex + width * 2, baseIndex + width * 2 + 1, baseIndex + width * 2 + 2};
                break;
            case JarvisJudiceNinke:
            case Stucki:
            case Sierra:
            {
                //        X  7 5
                //  3 5 7 5 3
                //  1 3 5 3 1
                indices = new int[] {baseIndex + 1, baseIndex + 2, baseIndex + width - 2, baseIndex + width - 1, baseIndex + width, baseIndex + width + 1, baseIndex + width + 2, baseIndex + width * 2 - 2, baseIndex + width * 2 - 1, baseIndex + width * 2, baseIndex + width * 2 + 1, baseIndex + width * 2 + 2};
                break;
            }
            case Burkes:
                // X 8 4
                // 2 4 8 4 2
                indices = new int[]{baseIndex + 1, baseIndex + 2, baseIndex + width - 2, baseIndex + width - 1, baseIndex + width, baseIndex + width + 1, baseIndex + width + 2};
                break;
        }

        return indices;
    }

    /** Dither by selected kernel
     * @return Dithered bitmap
     */
    public Bitmap dither(DitherKernel ditherKernel) {

        Point padding = kernelPadding(ditherKernel);

        // read image to array
        Bitmap paddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + padding.x * 2 , sourceBitmap.getHeight() + padding.y, sourceBitmap.getConfig());
        Canvas paddedCanvas = new Canvas(paddedBitmap);
        // Source is drawn padding.x pixels in; the side columns and bottom padding rows receive
        // diffused error but are never output.
        paddedCanvas.drawBitmap(sourceBitmap, padding.x, 0, null);

        int imageWidth = paddedBitmap.getWidth();
        int imageHeight = paddedBitmap.getHeight();
        int [] imagePixels = new int[imageWidth * imageHeight];
        paddedBitmap.getPixels(imagePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // Only the pixel array is needed from here, so the padded bitmap is freed.
        paddedBitmap.recycle();

        // Prepare image for dithering
        Bitmap ditheredBitmap = Bitmap.createBitmap(imageWidth, imageHeight, sourceBitmap.getConfig());


        // Keyed by the adjusted color value and mapped to a palette index, so repeats of the same
        // adjusted color skip ColorQuantizer.nearestIndex.
        HashMap<Integer, Integer> nearestCache = new HashMap<>();
        // Row-major order matches the kernels, which only send error right and downward; the side
        // columns and bottom padding rows are never scanned.
        for (int y = 0; y < imageHeight - padding.y; ++y)
        {
            for (int x = padding.x; x<imageWidth - padding.x; ++x)
            {
                Integer sourceColor = imagePixels[y * imageWidth + x];
                Integer nearestColor = nearestCache.get(sourceColor);
                if (nearestColor == null)
                {
                    // Nearest palette color caching
                    nearestColor =  ColorQuantizer.nearestIndex(sourceColor, palette);
                    nearestCache.put(sourceColor, nearestColor);
                }
                // The cache holds an index; it is turned into the palette color here before being
                // written and used for the error.
                nearestColor = palette.get(nearestColor);
                ditheredBitmap.setPixel(x, y, nearestColor);

                // Diffusing error to neighboring pixels according to kernel
                diffuseError(ditherKernel, nearestColor, x, y, imagePixels, imageWidth);
            }
        }

        // Cut off left and right padding columns and bottom padding rows
        ditheredBitmap = Bitmap.createBitmap(ditheredBitmap, padding.x, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight() );

        return ditheredBitmap;
    }

}
