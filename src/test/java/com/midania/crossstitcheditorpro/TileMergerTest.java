/*
 * Tests TileMerger.mergeTiles, which joins a row-major grid of PNG tiles into one image. Each tile
 * is written with colours computed by pixel() from global coordinates, so every merged pixel can
 * be checked against the same function. A second test expects a RuntimeException when the tile
 * count does not fill whole rows.
 */
package com.midania.crossstitcheditorpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TileMergerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Pixel colour of merged point (x, y), as RGB channels. */
    private static int[] pixel(int x, int y) {
        // Channels stay within 0..255 here: the largest x is 7, giving 70, and the modulo keeps
        // blue within a byte.
        return new int[] {x * 10, y * 10, (x + y) % 256};
    }

    private String writeTile(int left, int top, int cols, int rows) throws Exception {
        File file = folder.newFile();
        // 8-bit RGB without alpha, so each pixel takes three scanline entries starting at x * 3.
        PngWriter writer = new PngWriter(file, new ImageInfo(cols, rows, 8, false), true);
        for (int y = 0; y < rows; y++) {
            ImageLineInt line = new ImageLineInt(writer.imgInfo);
            for (int x = 0; x < cols; x++) {
                System.arraycopy(pixel(left + x, top + y), 0, line.getScanline(), x * 3, 3);
            }
            writer.writeRow(line, y);
        }
        writer.end();
        return file.getPath();
    }

    @Test
    public void tilesOfUnequalSizesMergeWithEveryPixelInPlace() throws Exception {
        int[] widths = {3, 5};
        int[] heights = {2, 4};
        String[] tiles = new String[4];
        // top and left add up the sizes of earlier rows and columns: row 1 starts at top 2 and
        // column 1 at left 3, so tile index row * 2 + col holds that offset.
        for (int row = 0, top = 0; row < 2; top += heights[row++]) {
            for (int col = 0, left = 0; col < 2; left += widths[col++]) {
                tiles[row * 2 + col] = writeTile(left, top, widths[col], heights[row]);
            }
        }
        File merged = new File(folder.getRoot(), "merged.png");

        TileMerger.mergeTiles(tiles, merged.getPath(), 2);

        PngReader reader = new PngReader(merged);
        // The merged size is 3 + 5 = 8 columns by 2 + 4 = 6 rows.
        assertEquals(8, reader.imgInfo.cols);
        assertEquals(6, reader.imgInfo.rows);
        for (int y = 0; y < 6; y++) {
            int[] scanline = ((ImageLineInt) reader.readRow(y)).getScanline();
            for (int x = 0; x < 8; x++) {
                int[] actual = {scanline[x * 3], scanline[x * 3 + 1], scanline[x * 3 + 2]};
                assertArrayEquals("pixel " + x + "," + y, pixel(x, y), actual);
            }
        }
        reader.end();
    }

    @Test(expected = RuntimeException.class)
    public void tileCountThatIsNoMultipleOfColumnsIsRefused() throws Exception {
        String tile = writeTile(0, 0, 1, 1);
        // Three tiles in two columns leave a partial row, since 3 % 2 = 1.
        TileMerger.mergeTiles(new String[] {tile, tile, tile}, new File(folder.getRoot(), "m.png").getPath(), 2);
    }
}
