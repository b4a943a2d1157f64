package com.midania.crossstitcheditorpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import boofcv.android.ConvertBitmap;

/**
 * ImageFilters contains simple image manipulation filters.
 *
 */
public class ImageFilters {
    /**
     * Clamps a value to the inclusive range of 0 to 255.
     *
     * @param f The value to be clamped.
     * @return f rounded down to an int and returned in the range of 0 to 255.
     */
    public static int clampColor(float f) {
        // The cast truncates, which is rounding down here because negatives are clamped first:
        // 254.9 gives 254, -3 gives 0, and 300 gives 255.
        return (int) Math.min(Math.max(f, 0), 255);
    }

    /**
     * Holds the lowest and highest levels found by findLevelRange. Both stay 0 when no bin
     * qualifies.
     */
    private static class LevelRange {
        public int min;
        public int max;
    }

    /**
     * Scans the cumulative histogram from the dark end and the histogram from the bright end for
     * the first bin above zero. If every bin is zero, min and max keep their default of 0.
     */
    private static LevelRange findLevelRange(Bitmap bitmap) {
        final int TOTAL_BINS = 256;

        final boofcv.struct.image.GrayU8 tmpSrc = new boofcv.struct.image.GrayU8(bitmap.getWidth(), bitmap.getHeight());
        ConvertBitmap.bitmapToGray(bitmap, tmpSrc, null);

        final int[] histogram = new int[TOTAL_BINS];
        boofcv.alg.misc.ImageStatistics.histogram(tmpSrc, 0, histogram);

        int[] cumulativeHistogram = new int[TOTAL_BINS];
        boofcv.alg.enhance.EnhanceImageOps.equalize(histogram, cumulativeHistogram);

        LevelRange levelRange = new LevelRange();

        for (int i = 0; i < TOTAL_BINS; i++) {
            if (cumulativeHistogram[i] > 0) {
                levelRange.min = i;
                break;
            }
        }

        for (int i = TOTAL_BINS - 1; i >= 0; i--) {
            if (histogram[i] > 0) {
                levelRange.max = i;
                break;
            }
        }

        return levelRange;
    }

    /**
     * Written for a 3x3 kernel: alpha comes from the center cell [1][1], and the sum is stored at
     * (x + 1, y + 1). Windows are read from the untouched original and written to a copy, so
     * results never feed later windows. The one-pixel border keeps its copied colors.
     */
    private static Bitmap convolve(Bitmap originalImage, float[][] matrix) {
        final int size = matrix.length;
        final int width = originalImage.getWidth();
        final int height = originalImage.getHeight();
        final Bitmap newImage = originalImage.copy(originalImage.getConfig(), true);
        final int[][] currentPixels = new int[size][size];

        for (int y = 0; y < height - (size - 1); ++y) {
            for (int x = 0; x < width - (size - 1); ++x) {
                for (int i = 0; i < size; ++i) {
                    for (int j = 0; j < size; ++j) {
                        // i steps along x and j along y, so matrix[i][j] weights column i, row j.
                        // This matches the usual layout only for symmetric kernels like the two
                        // below.
                        currentPixels[i][j] = originalImage.getPixel(x + i, y + j);
                    }
                }

                final int alpha = Color.alpha(currentPixels[1][1]);
                int newCR = 0;
                int newCG = 0;
                int newCB = 0;
                for (int i = 0; i < size; ++i) {
                    for (int j = 0; j < size; ++j) {
                        // Each += converts the running sum back to int, dropping the fraction
                        // after every term.
                        newCR += Color.red(currentPixels[i][j]) * matrix[i][j];
                        newCG += Color.green(currentPixels[i][j]) * matrix[i][j];
                        newCB += Color.blue(currentPixels[i][j]) * matrix[i][j];
                    }
                }
                // Negative weights can push sums below 0 or above 255, so each channel is clamped.
                newCR = clampColor(newCR);
                newCG = clampColor(newCG);
                newCB = clampColor(newCB);
                newImage.setPixel(x + 1, y + 1, Color.argb(alpha, newCR, newCG, newCB));
            }
        }
        return newImage;
    }

    /**
     * Draws the source through the filter into a new bitmap of the same size and config. The
     * source bitmap is not drawn on.
     */
    private static Bitmap applyColorFilter(Bitmap originalImage, ColorMatrixColorFilter colorFilter) {
        final Bitmap outputImage = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), originalImage.getConfig());
        final Canvas canvas = new Canvas(outputImage);
        final Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(originalImage, 0, 0, paint);
        return outputImage;
    }

    /**
     * Stretches [min, max] to [0, 255] on each color channel and leaves alpha unchanged. With min
     * 20 and max 220, scale is 1.275 and mins is -25.5, so 20 maps to 0 and 220 maps to 255.
     */
    private static ColorMatrixColorFilter createLevelsFilter(LevelRange levelRange) {
        if (levelRange.max <= levelRange.min) { levelRange.min = 0; levelRange.max = 255; }
        float scale = 255.0f / (levelRange.max - levelRange.min);
        float mins = -levelRange.min * scale;

        final float[] matrixMult = new float[] {
                scale,  0,      0,      0,  mins,
                0,      scale,  0,      0,  mins,
                0,      0,      scale,  0,  mins,
                0,      0,      0,      1,  0
        };

        final ColorMatrix matrix = new ColorMatrix(matrixMult);

        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Adjusts the saturation of a bitmap.
     *
     * @param originalImage The image to adjust.
     * @param scale The new saturation. A scale of 1 will leave the saturation
     *              unchanged. A scale of 0 will make the image grayscale. Scales
     *              greater than 1 will increase the saturation.
     * @return A new bitmap with the adjusted saturation.
     */
    public static Bitmap adjustSaturation(Bitmap originalImage, float scale) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(scale);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        return applyColorFilter(originalImage, colorFilter);
    }

    /**
     * Automatically adjusts the color levels of an image.
     *
     * @param originalImage The image to adjust.
     * @return A new bitmap with the adjusted levels.
     */
    public static Bitmap autoLevels(Bitmap originalImage) {
        final LevelRange levelRange = findLevelRange(originalImage);

        final ColorMatrixColorFilter colorFilter = createLevelsFilter(levelRange);
        return applyColorFilter(originalImage, colorFilter);
    }

    /**
     * Applies an edge detection filter to an image.
     *
     * @param originalImage The image to adjust.
     * @return The image with edges detected.
     */
    public static Bitmap detectEdges(Bitmap originalImage) {
        // The weights sum to 0, so a flat area (8v - 8v) comes out black and only changes in
        // brightness stay lit. Alpha is kept from the center pixel.
        final float[][] matrix = new float[][]{
                {-1,  -1,     -1,   },
                {-1,  8,      -1,   },
                {-1,  -1,     -1,   },
        };

        return convolve(originalImage, matrix);
    }

    /**
     * Applies a sharpen filter to an image.
     *
     * @param originalImage The image to adjust.
     * @param weight 0 = no change
     * @return A new sharpened bitmap.
     */
    public static Bitmap sharpen(Bitmap originalImage, float weight) {
        // The weights sum to 1, so flat areas keep their color and weight 0 gives the identity
        // kernel. With weight 1, the center is 9 and each neighbor is -1.
        final float[][] matrix = new float[][] {
                {-weight,   -weight,          -weight, },
                {-weight,   8 * weight + 1,   -weight, },
                {-weight,   -weight,          -weight, },
        };

        return convolve(originalImage, matrix);
    }
}
