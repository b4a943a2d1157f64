package com.midania.crossstitcheditorpro;

import android.util.Log;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;
import ar.com.hjg.pngj.chunks.ChunkLoadBehaviour;

import java.io.File;
import java.util.Arrays;

/**
 * This class reads separate tile images and puts them on the final pattern image by rows.
 *
 */
public final class TileMerger {

    /**
     * Simple merging of image tiles which fits in memory
     *
     * @param tiles
     *            Array of tiles files, row by row
     * @param dest
     *            Destination composed file
     * @param nTilesX
     *            Number of tile columns
     */
    public static void mergeTiles(String[] tiles, String dest, int nTilesX)
    {
        // tiles.length must be an exact multiple of nTilesX. Example: 12 tiles with nTilesX 4 give
        // 3 rows; 10 tiles throw.
        int nTilesY = tiles.length / nTilesX;
        if (nTilesY * nTilesX != tiles.length) {
            throw new RuntimeException("Wrong nTilesX " + nTilesX
                    + " for tiles size " + tiles.length);
        }
        // Sum widths of the first tile row
        int width = 0;
        // Only the first row and column are measured, so each column's tiles must share a width
        // and each row's tiles a height.
        for (int i = 0; i < nTilesX; i++) {
            PngReader r = new PngReader(new File(tiles[i]));
            width += r.imgInfo.cols;
            r.end();
        }
        // Sum heights of the first tile column
        int height = 0;
        for (int i = 0; i < tiles.length; i += nTilesX) {
            PngReader r = new PngReader(new File(tiles[i]));
            height += r.imgInfo.rows;
            r.end();
        }
        PngReader[] rt = new PngReader[nTilesX];
        PngReader r0 = new PngReader(new File(tiles[0]));
        ImageInfo imi0 = r0.imgInfo;
        ImageInfo imi = new ImageInfo(width, height, imi0.bitDepth,
                imi0.alpha, imi0.greyscale, imi0.indexed);
        PngWriter wr = new PngWriter(new File(dest), imi, true);
        Log.d("Image info rows", String.valueOf(imi.rows));
        wr.copyChunksFrom(r0.getChunksList(), ChunkCopyBehaviour.COPY_PALETTE | ChunkCopyBehaviour.COPY_TRANSPARENCY);
        r0.readSkippingAllRows();
        r0.end();
        try {
            ImageLineInt l = new ImageLineInt(imi);
            int line = 0;
            for (int tileY = 0; tileY < nTilesY; tileY++) {
                // The line buffer is cleared for every tile row.
                Arrays.fill(l.getScanline(), 0);
                for (int i = 0; i < nTilesX; i++) {
                    rt[i] = new PngReader(
                            new File(tiles[nTilesX * tileY + i]));
                    rt[i].setChunkLoadBehaviour(ChunkLoadBehaviour.LOAD_CHUNK_NEVER);
                    Log.d("Opened file", String.valueOf(tiles[nTilesX * tileY + i]));
                }
                // The first tile in the row sets how many lines this row copies.
                for (int y = 0; y < rt[0].imgInfo.rows; y++) {
                    int xoff = 0;
                    for (int i = 0; i < nTilesX; i++) {
                        ImageLineInt tline = (ImageLineInt)rt[i].readRow(y);
                        System.arraycopy(tline.getScanline(), 0, l.getScanline(), xoff,
                                tline.getScanline().length);
                        // Each tile's line lands right after the previous one, so the output line is
                        // filled left to right.
                        xoff += tline.getScanline().length;
                    }
                    wr.writeRow(l, line);
                    line++;
                }
                for (int i = 0; i < nTilesX; i++) {
                    rt[i].end();
                }
            }
            Log.d("Writed rows", String.valueOf(line));
            wr.end();
        } finally {
            // A failed tile still releases the writer and every opened tile.
            wr.close();
            for (PngReader r : rt) {
                if (r != null) {
                    r.close();
                }
            }
        }
    }
}
