package com.midania.crossstitcheditorpro;

import android.util.Log;

import b.a.a.a.e0.d_2;
import b.a.a.a.q;
import b.a.a.a.s;
import b.a.a.a.w;
import b.a.a.a.x;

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
            w r = new w(new File(tiles[i]));
            width += r.a.a;
            r.d();
        }
        // Sum heights of the first tile column
        int height = 0;
        for (int i = 0; i < tiles.length; i += nTilesX) {
            w r = new w(new File(tiles[i]));
            height += r.a.b;
            r.d();
        }
        w[] rt = new w[nTilesX];
        w r0 = new w(new File(tiles[0]));
        q imi0 = r0.a;
        q imi = new q(width, height, imi0.c,
                imi0.e, imi0.f, imi0.g);
        x wr = new x(new File(dest), imi, true);
        Log.d("Image info rows", String.valueOf(imi.b));
        wr.b(r0.e(), 65);
        r0.k();
        r0.d();
        s l = new s(imi);
        int line = 0;
        for (int tileY = 0; tileY < nTilesY; tileY++) {
            // The line buffer is cleared for every tile row.
            Arrays.fill(l.e(), 0);
            for (int i = 0; i < nTilesX; i++) {
                rt[i] = new w(
                        new File(tiles[nTilesX * tileY + i]));
                rt[i].l(d_2.LOAD_CHUNK_NEVER);
                Log.d("Opened file", String.valueOf(tiles[nTilesX * tileY + i]));
            }
            // The first tile in the row sets how many lines this row copies.
            for (int y = 0; y < rt[0].a.b; y++) {
                int xoff = 0;
                for (int i = 0; i < nTilesX; i++) {
                    s tline = (s)rt[i].j(y);
                    System.arraycopy(tline.e(), 0, l.e(), xoff,
                            tline.e().length);
                    // Each tile's line lands right after the previous one, so the output line is
                    // filled left to right.
                    xoff += tline.e().length;
                }
                wr.m(l, line);
                line++;
            }
            for (int i = 0; i < nTilesX; i++) {
                rt[i].d();
            }
        }
        Log.d("Writed rows", String.valueOf(line));
        wr.e();
    }
}
