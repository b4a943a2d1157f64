package com.midania.crossstitcheditorpro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test helper: writes a small .xsd pattern in the layout app.pattern.PatternReader reads, with an
 * all-zero tile key so that tile entries are stored as they are.
 */
class XsdFileBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int width;
    private final int height;
    private final String[] flossNames;
    private final int[] cells;
    private final int[][] lines;

    /**
     * cells holds one floss index per cell, row by row, -1 for an empty cell; lines holds
     * {startColumn, startRow, endColumn, endRow, flossIndex} backstitches.
     */
    XsdFileBuilder(int width, int height, String[] flossNames, int[] cells, int[][] lines) {
        this.width = width;
        this.height = height;
        this.flossNames = flossNames;
        this.cells = cells;
        this.lines = lines;
    }

    private void bytes(int count) {
        out.write(new byte[count], 0, count);
    }

    private void u16(int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void u32(long value) {
        u16((int) (value & 0xffff));
        u16((int) (value >> 16));
    }

    private void text(String value, int length) {
        byte[] field = Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), length);
        out.write(field, 0, length);
    }

    byte[] build() {
        int flossCount = flossNames.length;
        // header
        bytes(741);
        u16(width);
        u16(height);
        u32(0);
        u16(lines.length);
        bytes(10);
        u16(flossCount);
        for (String name : flossNames) {
            bytes(3);
            text(name, 11);
            text("DMC", 41);
            bytes(2 + 1 + 2 + 48 + 4 + 1 + 9);
        }
        bytes(flossCount * (2 + 27 + 16));
        bytes(240 * (8 + 9 + 4 + 9 + 9 + 9 + 9 + 53));
        bytes(flossCount * 12);
        // descriptor, preamble, legend, metrics, summary and the skipped block
        bytes(380 + 52 + 108 + 2626 + 51 + 16956);
        // tile key, then one segment with every cell
        bytes(16);
        u32(cells.length);
        for (int cell : cells) {
            u32(cell < 0 ? 0x0F000000L : (long) cell << 16);
        }
        // no symbol pages
        u16(0);
        u16(0);
        for (int[] line : lines) {
            u16(2);
            u16(0);
            u16(line[0]);
            u16(line[1]);
            u16(line[2]);
            u16(line[3]);
            out.write(line[4]);
            out.write(0);
        }
        return out.toByteArray();
    }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
        return file;
    }
}
