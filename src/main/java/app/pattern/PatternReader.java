/*
 * Parses a binary cross-stitch pattern from a file into public tables, a list of grid tiles,
 * symbol pages and footer stitches, all read in one forward pass in the constructor. The nested
 * record classes each consume their own span of bytes as they are built, so the order of
 * construction must follow the file's layout exactly. The header supplies the grid size, the count
 * of partial-stitch records, the footer stitch count and the number of per-colour records. Tiles
 * are decoded with a running XOR key and run-length repeats, symbol pages fill `pages`, and footer
 * symbol stitches copy those pages into `sharedPages` with a rotation or mirror applied.
 */
package app.pattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PatternReader
 *
 * Reads a stitch pattern file: header tables, the encoded tile grid,
 * the embedded "sps1" symbol pages and the footer stitches.
 */

public class PatternReader {
    /**
     * Filled first; its width, height, stitchCount, depth and extra fields size the reads that
     * follow.
     */
    public Header header;
    /**
     * The next four arrays and `counters` each hold header.extra records, read back to back in
     * this order.
     */
    public Floss[] floss;
    public int[] offsets;
    public Palette[] palettes;
    public Reserved[] reserved;
    public Gap[] gaps;
    public Marker[] markers;
    public long[] keys;
    public Skip[] skips;
    public Hop[] hops;
    public Jump[] jumps;
    public Dot[] dots;
    public Label[] labels;
    public Counts[] counters;
    /**
     * Filled by readTiles; one grid cell can add up to ten entries when it holds partial stitches.
     */
    public List<Tile> tiles = new ArrayList<>();
    /**
     * Lines and knots from the footer stitches, in file order.
     */
    public List<Line> lines = new ArrayList<>();
    public List<Knot> knots = new ArrayList<>();
    /**
     * `pages` holds one entry per accepted embedded symbol block, in file order, and a symbol
     * stitch selects from it by index; `sharedPages` holds the rotated or mirrored copies those
     * stitches create.
     */
    public List<Page> pages = new ArrayList<>(), sharedPages = new ArrayList<>();

    /**
     * With headerOnly true, parsing stops after the fixed tables and the tile grid, symbols and
     * footer stay empty. The input is closed in every case, including when a read throws.
     */
    public PatternReader(String filename, boolean headerOnly) throws IOException {
        PatternInput raf = new PatternInput(filename, "r");
        try {
            header = new Header(raf);

            // A header.extra of zero gives empty arrays, and the reads move straight on to the
            // 240-entry tables.
            this.floss = new Floss[header.extra];
            for(int i = 0; i < header.extra; i++){ floss[i] = new Floss(raf); }

            this.offsets = new int[header.extra];
            for(int i = 0; i < header.extra; i++){ offsets[i] = raf.readUInt16(); }

            this.palettes = new Palette[header.extra];
            for(int i = 0; i < header.extra; i++){ palettes[i] = new Palette(raf); }

            this.reserved = new Reserved[header.extra];
            for(int i = 0; i < header.extra; i++){ reserved[i] = new Reserved(raf); }

            // The tables of 240 records have a fixed length that does not depend on the header.
            this.gaps = new Gap[240];
            for(int i = 0; i < gaps.length; i++){ gaps[i] = new Gap(raf); }

            this.markers = new Marker[240];
            for(int i = 0; i < markers.length; i++){ markers[i] = new Marker(raf); }

            this.keys = new long[240];
            for(int i = 0; i < keys.length; i++){ keys[i] = raf.readUInt32(); }

            this.skips = new Skip[240];
            for(int i = 0; i < skips.length; i++){ skips[i] = new Skip(raf); }

            this.hops = new Hop[240];
            for(int i = 0; i < hops.length; i++){ hops[i] = new Hop(raf); }

            this.jumps = new Jump[240];
            for(int i = 0; i < jumps.length; i++){ jumps[i] = new Jump(raf); }

            this.dots = new Dot[240];
            for(int i = 0; i < dots.length; i++){ dots[i] = new Dot(raf); }

            this.labels = new Label[240];
            for(int i = 0; i < labels.length; i++){ labels[i] = new Label(raf); }

            this.counters = new Counts[header.extra];
            for(int i = 0; i < counters.length; i++){ counters[i] = new Counts(raf); }

            // These five blocks are parsed only to move past them; the objects are not kept.
            new Descriptor(raf);
            new Preamble(raf);
            new Legend(raf);
            new Metrics(raf);
            new Summary(raf);

            if(headerOnly) {
                return;
            }

            // A fixed block of 16956 bytes between the tables and the tile grid is skipped without
            // being read.
            raf.skipBytes(16956);

            // Read all the tiles
            readTiles(raf, header);

            // Read the embedded "sps" files
            readSymbols(raf);

            // Read the footer
            readStitches(raf, header.depth, lines, knots, new ArrayList<>(), false);
        } finally {
            raf.close();
        }
    }

    /**
     * Integer.rotateLeft uses only the low five bits of b, so a rotor value of 0 leaves the key
     * unchanged.
     */
    private int rotateBits(int n, int b) {
        return Integer.rotateLeft(n, b);
    }
    /**
     * Little-endian split: index 0 is the low byte. For 0x8002_0800 the result is {0x00, 0x08,
     * 0x02, 0x80}.
     */
    private byte[] toBytes(int n) {
        return new byte[] {(byte) (n & 0xff), (byte) ((n >> 8) & 0xff), (byte) ((n >> 16) & 0xff), (byte) ((n >> 24) & 0xff)};
    }
    /**
     * Gives the byte as 0..255 instead of a signed -128..127.
     */
    private int toUnsigned(int n) {
        return n & 0xff;
    }
    /**
     * Walks a block of fixed and string fields; only the flags bytes and the six sizes are
     * exposed.
     */
    public class Descriptor {
        byte[] prefix = new byte[23];
        byte[] code = new byte[3];
        public byte[] flags = new byte[4];
        byte[] marks = new byte[9];
        byte[] names = new byte[7];
        byte[] tail = new byte[7];
        public int[] sizes = new int[6];

        public Descriptor(PatternInput raf) throws IOException {
            raf.readString(30);
            raf.read(prefix);
            raf.readString(30);
            raf.read(code);
            raf.readUInt16();
            raf.read(flags);
            raf.read(marks);
            raf.readUnsignedByte();
            raf.read(names);
            raf.readUInt16();
            raf.readUInt16();
            raf.read(tail);
            raf.readString(120);
            raf.readString(120);
            for(int i = 0; i < sizes.length; i++)
                sizes[i] = raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    /**
     * Reads a run of 16-bit words, keeping only the thirteen in `values`; the words before and
     * after are discarded.
     */
    public class Summary {
            public int[] values = new int[13];

        public Summary(PatternInput raf) throws IOException {

            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            for(int i = 0; i < values.length; i++)
                values[i] = raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readInt16();
            raf.readByte();
            raf.readUInt16();
        }
    }
    /**
     * Five string fields of differing widths come first, then three counts, a tag, eleven levels
     * and 190 raw bytes.
     */
    public class Metrics {
        public int[] counts = new int[3];
        byte[] tag = new byte[4];
        public int[] levels = new int[11];
        byte[] data = new byte[190];

        public Metrics(PatternInput raf) throws IOException {
            raf.readString(41);
            raf.readString(41);
            raf.readString(41);
            raf.readString(201);
            raf.readString(2049);
            for(int i = 0; i < counts.length; i++)
                counts[i] = raf.readUInt16();
            raf.readString(31);
            raf.read(tag);
            for(int i = 0; i < levels.length; i++)
                levels[i] = raf.readUInt16();
            raf.read(data);

        }
    }
    public class Legend {
        byte[] buffer = new byte[65];

        /**
         * Byte order within this block: string, signed word, then a 65-byte buffer.
         */
        public Legend(PatternInput raf) throws IOException {
            raf.readString(41);
            raf.readInt16();
            raf.read(buffer);

        }
    }
    public class Preamble {
        byte[] head = new byte[2], trailer = new byte[12];
        /**
         * Reads a word, two bytes, four Block records and a 12-byte trailer; the blocks are not
         * kept.
         */
        public Preamble(PatternInput raf) throws IOException {

            raf.readUInt16();
            raf.read(head);
            Block block1 = new Block(raf);
            Block block2 = new Block(raf);
            Block block3 = new Block(raf);
            Block block4 = new Block(raf);
            raf.read(trailer);
        }
    }
    /**
     * Each Block reads a word, three bytes, a signed word and a word, all discarded.
     */
    public class Block {
        byte[] bytes = new byte[3];
        public Block(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.read(bytes);
            raf.readInt16();
            raf.readUInt16();
        }
    }
    public class Label {
        byte[] text = new byte[11];
        /**
         * Reads a 35-wide string, three single bytes, 11 text bytes and two words; nothing is
         * exposed.
         */
        public Label(PatternInput raf) throws IOException {
            raf.readString(35);
            raf.readByte();
            raf.readByte();
            raf.readByte();
            raf.read(text);
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    /**
     * Dot, Jump and Hop read the same field sequence, all discarded.
     */
    public class Dot {
        public Dot(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readByte();
            raf.readInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    public class Jump {
        public Jump(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readByte();
            raf.readInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    public class Hop {
        public Hop(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readByte();
            raf.readInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    /**
     * Skip and Marker share one sequence of fields, which differs from Dot's in where the signed
     * word and the byte fall.
     */
    public class Skip {
        public Skip(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readInt16();
            raf.readByte();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    public class Marker {
        public Marker(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readInt16();
            raf.readByte();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    /**
     * Ends with a signed word and a byte instead of two unsigned words.
     */
    public class Gap {
        public Gap(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readInt16();
            raf.readByte();
            raf.readInt16();
            raf.readByte();
        }
    }
    /**
     * Eight unsigned words per record, all discarded.
     */
    public class Reserved {
        public Reserved(PatternInput raf) throws IOException {
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }
    public class Palette {
        /**
         * Nine variable-length settings, so the byte length of a palette depends on the values
         * read.
         */
        Setting[] entries = new Setting[9];
        public Palette(PatternInput raf) throws IOException {
            for(int i = 0; i < entries.length; i++)
                entries[i] = new Setting(raf);
        }
    }
    public class Setting {
        int value;
        /**
         * value acts as a length: when it is above 1, value - 1 more string bytes follow the
         * marker byte. For value 5, four bytes follow; for 0 or 1, nothing follows.
         */
        public Setting(PatternInput raf) throws IOException {
            value = raf.readUInt16();
            raf.readByte();
            if(value > 1)
                raf.readString(value - 1);
        }
    }
    public class Floss {
        byte[] header = new byte[2];
        public Shade[] shades = new Shade[4];
        public String name;
        public String brand;
        public int count;
        public int[] flags = new int[4];
        byte[] extra = new byte[9];
        /**
         * Keeps only the name, brand, count, shades and four flag bytes; the length byte and the
         * two words x1 and x2 are read to advance the stream.
         */
        public Floss(PatternInput raf) throws IOException {
            raf.read(header);
            int length = raf.readUnsignedByte();
            this.name = raf.readString(11);
            this.brand = raf.readString(41);
            this.count = raf.readInt16();
            int x1 = raf.readByte();
            int x2 = raf.readUInt16();
            for(int i = 0; i < shades.length; i++)
                shades[i] = new Shade(raf);
            // The loop bound is shades.length, which is 4 and matches the size of flags.
            for(int i = 0; i < shades.length; i++)
                flags[i] = raf.readUnsignedByte();
            raf.readByte();
            raf.read(extra);
        }
    }
    public class Shade {
        /**
         * Reads a length byte and an 11-wide string and keeps neither; the record only advances
         * the stream.
         */
        public Shade(PatternInput raf) throws IOException {
            int length = raf.readUnsignedByte();
            String value = raf.readString(11);
        }
    }
    public class Counts {

        /**
         * Six unsigned words per record, all discarded.
         */
        public Counts(PatternInput raf) throws IOException {

            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
        }
    }

    /**
     * One stitch in one grid cell: column and row come from the cell's position in the grid, and
     * colorIndex is an unsigned byte, 0..255.
     */
    public class Tile {
        public int column;
        public int row;
        public int colorIndex;
        public TileKind kind;

        public Tile(int column, int row, int colorIndex, TileKind kind) {
            this.column = column;
            this.row = row;
            this.colorIndex = colorIndex;
            this.kind = kind;
        }
    }
    /**
     * Start and end are given in the same units as the stitch records; in symbol pages they are
     * shifted by the page offset and may become negative after a rotate or flip.
     */
    public class Line {
        public int startColumn;
        public int startRow;
        public int endColumn;
        public int endRow;
        public int colorIndex;
        public LineKind kind;

        public Line(int startColumn, int startRow, int endColumn, int endRow, int colorIndex, LineKind kind) {
            this.startColumn = startColumn;
            this.startRow = startRow;
            this.endColumn = endColumn;
            this.endRow = endRow;
            this.colorIndex = colorIndex;
            this.kind = kind;
        }

        /**
         * Copies every field; Page's transforming constructor starts from this copy and then
         * overwrites the coordinates.
         */
        public Line(Line line) {
            this.startColumn = line.startColumn;
            this.startRow = line.startRow;
            this.endColumn = line.endColumn;
            this.endRow = line.endRow;
            this.colorIndex = line.colorIndex;
            this.kind = line.kind;
        }
    }
    /**
     * size is the unsigned byte from the stitch record; French knots always get colour 0.
     */
    public class Knot {
        public int column;
        public int row;
        public int colorIndex;
        public int size;
        public KnotKind kind;

        public Knot(int column, int row, int colorIndex, int size, KnotKind kind) {
            this.column = column;
            this.row = row;
            this.colorIndex = colorIndex;
            this.size = size;
            this.kind = kind;
        }

        public Knot(Knot knot) {
            this.column = knot.column;
            this.row = knot.row;
            this.colorIndex = knot.colorIndex;
            this.size = knot.size;
            this.kind = knot.kind;
        }
    }
    /**
     * coords holds x,y pairs: even indices are x and odd indices are y. The methods below change
     * the array in place.
     */
    public class Polyline {
        public int[] coords;
        public int offset;

        /**
         * Takes its own copy of the coordinates so that transforming it leaves the source page's
         * polyline unchanged.
         */
        public Polyline(Polyline ln) {
            this.offset = ln.offset;
            this.coords = Arrays.copyOf(ln.coords, ln.coords.length);
        }

        /**
         * Keeps the caller's array without copying, so later in-place changes are visible through
         * it.
         */
        public Polyline(int[] coords, int offset) {
            this.coords = coords;
            this.offset = offset;
        }
        /**
         * x negates every y (odd index) and y negates every x (even index), matching how Page
         * mirrors rows and columns of lines.
         */
        public void flip(boolean x, boolean y) {
            if(x)
                for(int i = 0; i < coords.length / 2; i++) {
                    coords[(i*2)+1] *= -1;
                }
            if(y)
                for(int i = 0; i < coords.length / 2; i++)
                    coords[i*2] *= -1;
        }

        /**
         * 90 maps (x, y) to (-y, x) and 270 maps it to (y, -x); for example, (3, 5) becomes (-5,
         * 3) at 90. Any other value leaves the points as they are.
         */
        public void rotate(int rotation) {
            if(rotation == 90)
                for(int i = 0; i < coords.length / 2; i++){
                    // new x = -old y; new y = old x;
                    int x = coords[(i * 2)];
                    coords[(i * 2)] = -coords[(i * 2) + 1];
                    coords[(i * 2) + 1] = x;
                }
            else if(rotation == 270)
                for(int i = 0; i < coords.length / 2; i++) {
                    // new x = old y; new y = -old x
                    int x = coords[(i * 2)];
                    coords[(i * 2)] = coords[(i * 2) + 1];
                    coords[(i * 2) + 1] = -x;
                }
        }

        /**
         * Adds the same offset to every pair; Page passes the negated page origin times 15.
         */
        public void translate(int offsetX, int offsetY) {
            for(int i = 0; i < coords.length / 2; i++) {
                coords[i * 2] +=  offsetX;
                coords[(i * 2) + 1] += offsetY;
            }
        }
    }
    public class Header {
        /**
         * 740 bytes come before the fields; extra, read last, is the count used for the per-colour
         * tables.
         */
        byte[] raw = new byte[740];
        byte[] magic = new byte[4];
        public int width;
        public int height;
        public int stitchCount;
        public int depth;
        public int extra;

        public Header(PatternInput raf) throws IOException {
            raf.read(raw);
            raf.readByte();
            this.width = raf.readUInt16();
            this.height = raf.readUInt16();
            // The unsigned 32-bit count is cast to int; it sizes the 10-byte partial-stitch
            // records that follow the tile grid.
            this.stitchCount = (int) raf.readUInt32();
            this.depth = raf.readUInt16();
            raf.readUInt16();
            raf.readUInt16();
            raf.readByte();
            raf.readByte();
            raf.read(magic);
            this.extra = raf.readUInt16();
        }
    }


    /**
     * offsetX and offsetY are the top-left of the symbol's bounding box, read from the first
     * part's info block, with widthStitches and heightStitches as its size.
     */
    public class Page {
        public List<Line> lines = new ArrayList<>();
        public List<Knot> knots = new ArrayList<>();
        public List<Polyline> polylines = new ArrayList<>();
        public String name;
        public String title;
        public String comment;
        public int widthStitches;
        public int heightStitches;
        public int offsetX, offsetY;
        public Page(String name, String title, String comment) {
            this.name = name;
            this.title = title;
            this.comment = comment;
        }

        /**
         * Builds a placed copy of a symbol page. Each point is first moved so the bounding-box
         * origin sits at zero, then rotated, then mirrored; this order makes rotation turn about
         * that origin. Width and height swap for 90 and 270.
         */
        public Page(boolean x, boolean y, int rotation, int offsetX, int offsetY, Page page) {
            this.name = page.name;
            this.title = page.title;
            this.comment = page.comment;
            if(rotation == 90 || rotation == 270) {
                this.widthStitches = page.heightStitches;
                this.heightStitches = page.widthStitches;
            } else {
                this.widthStitches = page.widthStitches;
                this.heightStitches = page.heightStitches;
            }
            for(Polyline ln :page.polylines) {
                Polyline line = new Polyline(ln);
                // Polyline coordinates are shifted by the offset times 15, while line endpoints
                // below are shifted by the plain offset.
                line.translate(-offsetX * 15, -offsetY * 15);
                line.rotate(rotation);
                line.flip(x, y);
                polylines.add(line);
            }
            for(Line ln : page.lines) {
                Line line = new Line(ln);

                int sX = ln.startColumn - offsetX;
                int sY = ln.startRow - offsetY;
                int eX = ln.endColumn - offsetX;
                int eY = ln.endRow - offsetY;
                // Only 0, 90 and 270 rewrite the coordinates; readStitches produces no other
                // rotation.
                if(rotation == 0) {
                    line.startColumn = sX;
                    line.startRow = sY;
                    line.endColumn = eX;
                    line.endRow = eY;
                } else if(rotation == 90) { // new x = -oldy; new y = oldx
                    line.startColumn = -sY;
                    line.startRow = sX;
                    line.endColumn = -eY;
                    line.endRow = eX;
                } else if(rotation == 270) {
                    line.startColumn = sY;
                    line.startRow = -sX;
                    line.endColumn = eY;
                    line.endRow = -eX;
                }
                // x mirrors rows and y mirrors columns, the same axes Polyline.flip uses.
                if(x) {
                    line.startRow *= -1;
                    line.endRow *= -1;
                }
                if(y) {
                    line.startColumn *= -1;
                    line.endColumn *= -1;
                }
                lines.add(line);
            }
            // Knots are rotated and mirrored about the origin but are not shifted by the page
            // offset.
            for(Knot kn : page.knots) {
                Knot knot = new Knot(kn);
                // For a french knot and other single-point things, only rotate, don't translate
                if(rotation == 90) { // new x = -old y; new y = old x;
                    knot.column = -kn.row;
                    knot.row = kn.column;
                } else if(rotation == 270) { // new x = old y; new y = -old x
                    knot.column = kn.row;
                    knot.row = -kn.column;
                }
                if(x)
                    knot.row *= -1;
                if(y)
                    knot.column *= -1;
                knots.add(knot);
            }
        }
    }

    /**
     * Each record starts with a 16-bit type that selects how many bytes follow and how they are
     * read. With vector true the records belong to a symbol page, and backstitch and straight
     * records both become SpecialtyStitch lines. An unknown type consumes only its two type bytes.
     */
    private void readStitches(PatternInput raf, int stitchCount, List<Line> lines, List<Knot> knots, List<Polyline> polylines, boolean vector) throws IOException {
        for(int i = 0; i < stitchCount;i ++) {
            long stitchPos = raf.getFilePointer();

            int stitchType = raf.readUInt16();
            byte[] stitchData;
            switch(stitchType) {
                // The 12-byte body holds column at 2, row at 4 and size at 10, each read
                // little-endian.
                case 1 -> { // French knot
                    stitchData = new byte[12];
                    raf.read(stitchData);
                    int col = readShort(stitchData, 2);
                    int row = readShort(stitchData, 4);
                    int size = toUnsigned(stitchData[10]);
                    knots.add(new Knot(col, row, 0, size, KnotKind.FrenchKnot));
                }
                // Both types read the same 12-byte body: start at 2 and 4, end at 6 and 8, and
                // colour in byte 10.
                case 2, 5 -> { // backstitch (2) or straight stitch (5); always specialty inside symbol pages
                    stitchData = new byte[12];
                    raf.read(stitchData);
                    int startCol = readShort(stitchData, 2);
                    int startRow = readShort(stitchData, 4);
                    int endCol = readShort(stitchData, 6);
                    int endRow = readShort(stitchData, 8);
                    int colorIdx = toUnsigned(stitchData[10]);
                    Line line;
                    if(vector)
                        lines.add(line = new Line(
                            startCol,
                            startRow,
                            endCol,
                            endRow,
                            colorIdx,
                            LineKind.SpecialtyStitch));
                    else
                        lines.add(line = new Line(
                            startCol,
                            startRow,
                            endCol,
                            endRow,
                            colorIdx,
                            stitchType == 2 ? LineKind.BackStitch : LineKind.StraightStitch));
                }
                // After three skipped bytes, a point count n is followed by n pairs of 16-bit x
                // and y. For n = 3 that is 12 bytes and a six-int coords array.
                case 3 -> { // polyline
                    raf.skipBytes(3);
                    int numPoints = raf.readUInt16();
                    stitchData = new byte[numPoints * 4];
                    raf.read(stitchData);
                    Polyline polyline = new Polyline(new int[numPoints * 4 / 2], 0);
                    for(int p = 0; p < numPoints; p++) {
                        int posX = readShort(stitchData, p * 4);
                        int posY = readShort(stitchData, (p * 4) + 2);
                        polyline.coords[p * 2] = posX;
                        polyline.coords[(p * 2) + 1] = posY;
                    }
                    polylines.add(polyline);

                }
                // A 23-byte body: the page index sits at 21 and a 2x2 matrix at 11..17, and the
                // matrix picks the rotation and mirroring for the copied page.
                case 4 -> { // Symbol stitches
                    stitchData = new byte[23];
                    raf.read(stitchData);

                    // Start of the symbol stitch
                    int stitchFlags = stitchData[0];
                    int idx = stitchData[1];
                    int color = toUnsigned(stitchData[2]);

                    int byte3 = stitchData[3];
                    int byte4 = stitchData[4];
                    int byte5 = stitchData[5];
                    int byte6 = stitchData[6];

                    int startX = readShort(stitchData, 7);
                    int startY = readShort(stitchData, 9);

                    // readShort is unsigned, so a matrix entry of -1 arrives as 65535.
                    int matrixA = readShort(stitchData, 11);
                    int matrixB = readShort(stitchData, 13);
                    int matrixC = readShort(stitchData, 15);
                    int matrixD = readShort(stitchData, 17);

                    int width = readShort(stitchData, 19);
                    int pageIdx = readShort(stitchData, 21);
                    boolean flipX = false, flipY = false;
                    int rotate = 0;
                    // 65535 stands for -1 in the 2x2 matrix
                    if(matrixA == 1 && matrixB == 0 && matrixC == 0 && matrixD == 1) {
                        // Fine
                    } else if(matrixA == 65535 && matrixB == 0 && matrixC == 0 && matrixD == 1) { // matrix a == -1
                        // mirror columns
                        flipY = true;
                    } else if(matrixA == 1 && matrixB == 0 && matrixC == 0 && matrixD == 65535) {
                        // mirror rows
                        flipX = true;
                    } else if(matrixA == 65535 && matrixB == 0 && matrixC == 0 && matrixD == 65535) {
                        //flip both
                        flipX = flipY = true;
                    } else if(matrixA == 0 && matrixB == 65535 && matrixC == 1 && matrixD == 0) {
                        //rotate 90
                        rotate = 90;
                    } else if(matrixA == 0 && matrixB == 1 && matrixC == 65535 && matrixD == 0) {
                        //rotate -90
                        rotate = 270;
                    } else if(matrixA == 0 && matrixB == 1 && matrixC == 1 && matrixD == 0) {
                        //rotate 90, mirror columns
                        rotate = 90;
                        // For example, A=0, B=1, C=1, D=0 gives a 90 degree turn with columns
                        // mirrored.
                        flipY = true;
                    } else if(matrixA == 0 && matrixB == 65535 && matrixC == 65535 && matrixD == 0) {
                        //rotate 90, mirror rows
                        rotate = 90;
                        flipX = true;
                    }
                    // pageIdx is unsigned, so only the upper bound needs a check; inside
                    // readSymbols, only pages already added can be reached.
                    if(pageIdx < pages.size()) {
                        // The page's own offsets are passed so the copy is moved to start at its
                        // bounding-box origin.
                        Page page = new Page(flipX, flipY, rotate, pages.get(pageIdx).offsetX, pages.get(pageIdx).offsetY, pages.get(pageIdx));
                        this.sharedPages.add(page);
                    } else {
                        System.out.printf("No more stitches\n");
                    }

                }
                // The 10-byte body holds column at 2, row at 4, size in byte 6 and a 16-bit colour
                // at 8.
                case 6 -> { // bead
                    stitchData = new byte[10];
                    raf.read(stitchData);
                    int col = readShort(stitchData, 2);
                    int row = readShort(stitchData, 4);
                    int size = toUnsigned(stitchData[6]);
                    int colorIdx = readShort(stitchData, 8);
                    knots.add(new Knot(col, row, colorIdx, size, KnotKind.Bead));
                }
                default -> {
                }
            }
        }
    }

    /**
     * Each embedded entry holds a chunk count that must be 4, a word, a 4-byte tag that must read
     * sps1 in any case, a 256-wide name and title, and a word. Up to three parts follow, each a
     * 10-byte info block, a type word that must equal 1296 and a stitch count. Parts 0 and 2 fill
     * the page; part 1 is parsed into throwaway lists. The page is added even when a part ends
     * early.
     */
    private void readSymbols(PatternInput raf) throws IOException {
        int symbolLength = raf.readUInt16();
        int symbolCount = raf.readUInt16();

        for(int k = 0; k < symbolCount; k++) {
            int numChunks = raf.readUInt16();
            // An entry with any other count is skipped after its count word alone.
            if(numChunks != 4) continue;
            byte[] chunk = new byte[4];
            raf.readUInt16();

            raf.read(chunk);
            if(!(new String(chunk).equalsIgnoreCase("sps1"))) continue;
            String pageName = raf.readString(256);
            String title = raf.readString(256);
            int nBytesSkippable = raf.readUInt16();
            // The tag string is stored as the page's comment.
            Page page = new Page(pageName, title, new String(chunk));

            for(int s = 0; s < 3; s++) {
                byte[] symbolInfo = new byte[10];
                raf.read(symbolInfo);

                // Only parts 0, 2 need, for the non-specialty stitches
                if(s == 0) {
                    // Bounding box x, y, width, height

                    page.offsetX = readShort(symbolInfo, 2);
                    page.offsetY = readShort(symbolInfo, 4);
                    page.widthStitches = readShort(symbolInfo, 6);
                    page.heightStitches = readShort(symbolInfo, 8);
                }
                int stitchType = raf.readUInt16();
                // Any other value ends this entry's parts, and the page is kept with what it has
                // so far.
                if(stitchType != 1296) {
                    break;
                }
                int numStitches = raf.readUInt16();
                // The count is unsigned, so only zero takes this branch, and the next part is
                // tried.
                if(numStitches <= 0) continue;
                List<Line> lines;
                List<Knot> knots;
                List<Polyline> polylines;

                if(s == 0 || s == 2) {
                    lines = page.lines;
                    knots = page.knots;
                    polylines = page.polylines;
                } else {
                    // s = 1 is read but discarded
                    lines = new ArrayList<>();
                    knots = new ArrayList<>();
                    polylines = new ArrayList<>();
                }
                readStitches(raf, numStitches, lines, knots, polylines, true);
            }
            pages.add(page);
        }
    }


    /**
     * Fills width*height cells in row-major order. The input is a 16-byte key frame followed by
     * segments, each a 32-bit entry count and that many 4-byte entries; segments keep coming until
     * every cell has a value. Then header.stitchCount 10-byte records follow, and each non-empty
     * cell becomes one or more Tile objects.
     */
    private void readTiles(PatternInput raf, Header header) throws IOException {

        int tiles = header.width * header.height;
        int[] tileData = new int[tiles];

        int[] tileKeyRotor = new int[16];
        long[] tileKeyFrame = new long[4];
        for(int i = 0; i < 4; i++)
            tileKeyFrame[i] = raf.readUInt32();
        // tileKeyFrame3 is the running XOR key; tileKeyRotor holds sixteen rotate distances that
        // it uses in turn.
        int tileKeyFrame3 = computeKeys(tileKeyFrame, tileKeyRotor);
        int tileKeyFrame3Rotor = 0;


        // Read all tiles
        for(int i = 0; i < tiles;) {
            // Each segment: entry count, then that many encoded 4-byte entries
            long segmentEntries = raf.readUInt32(); // unsigned
            // The upper bound keeps segmentLen * 4 within int range for the byte array.
            if(segmentEntries < 0 || segmentEntries > Integer.MAX_VALUE / 4)
                throw new IOException("Tile segment length out of range: " + segmentEntries);
            int segmentLen = (int) segmentEntries;
            // An empty segment adds no cells, and the loop reads the next count.
            if(segmentLen != 0) {
                byte[] segment = new byte[segmentLen * 4];
                raf.read(segment);
                int[] bitfield = new int[segmentLen];
                for (int k = 0; k < segmentLen; k++) {
                    bitfield[k] = (int) readUnsignedInt(segment, k * 4);
                    // Each entry is XORed with the current key and frame 0 before either advances.
                    // The key is then rotated by the next of the 16 rotor distances and frame 0
                    // grows by frame 1, so the key sequence carries across segment boundaries and
                    // changing this order breaks every later entry.
                    bitfield[k] ^= tileKeyFrame3;
                    bitfield[k] ^= (int) tileKeyFrame[0];
                    bitfield[k] = (int)(bitfield[k] & 0xffffffffL);
                    tileKeyFrame3 = rotateBits(tileKeyFrame3, tileKeyRotor[tileKeyFrame3Rotor]);
                    tileKeyFrame[0] += tileKeyFrame[1];
                    tileKeyFrame3Rotor = (tileKeyFrame3Rotor + 1)%16;
                }
                for (int k = 0; k < segmentLen; k++) {
                    int nRepeat = 1;
                    // Bit 30 set and bit 31 clear: bits 16-29 give how often the next entry repeats.
                    // Any other entry is a single tile.
                    if((bitfield[k] & (1<<30)) != 0 && (bitfield[k] & (1 << 31)) == 0) {
                        // repeat tiles
                        nRepeat = (int) ((bitfield[k] & 0x3FFFFFFFL) >>> 16);

                        // a repeat entry needs a following entry in the segment
                        if(k + 1 >= segmentLen) break;

                        // goes forward to the next bitfield
                        k++;
                    }
                    // Writes stop at the last cell, so a repeat that runs past the grid is cut
                    // short.
                    while(nRepeat > 0) {
                        if(i < tileData.length) {
                            tileData[i] = bitfield[k];
                            i++;
                        } else {
                            nRepeat = 0;
                        }
                        nRepeat--;
                    }

                }
            }
        }
        // 10-byte records for tiles made of partial stitches
        byte[][] segData = new byte[header.stitchCount][];
        // Every record is read at once and then split into 10-byte slices indexed by record
        // number.
        byte[] stitchData = new byte[header.stitchCount * 10];
        raf.read(stitchData);
        for(int i = 0; i < header.stitchCount; i++) {
            segData[i] = Arrays.copyOfRange(stitchData, (i * 10), (i * 10) + 10);
        }

        // Byte 3 is the top byte of the decoded entry and byte 2 the next one down, as laid out by
        // toBytes.
        for(int i = 0; i < tiles; i++) {
            // byte 3: 0x0F = empty, bit 0x80 = partial stitches in a record; else byte 2 is the full stitch colour

            byte[] tileDat = toBytes(tileData[i]);

            // 0x0F = empty space
            if(toUnsigned(tileDat[3]) == 0x0F) continue;

            // Row-major: with width 40, cell 85 is column 5, row 2.
            int x = i % header.width;
            int y = i / header.width;

            if((tileDat[3] & 0x80) != 0) {
                // Record set
                long idxHigh = (tileData[i] & 0xffff) >> 11 << 15;
                int idx = (int) (((tileData[i] >> 16) & 0x7fff) + idxHigh);

                // An index outside the record table leaves the cell empty.
                if(idx < 0 || idx >= header.stitchCount) continue;
                byte[] segVals = segData[idx];
                // Bytes 0..1 form a flag word; each set bit adds one partial stitch whose colour
                // comes from the record's bytes 2..7.
                int bitField = readShort(segVals, 0);

                // Place triangles
                if((bitField & (0x1)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[2]), TileKind.HalfTop));
                }
                if((bitField & (0x2)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[3]), TileKind.HalfBottom));
                }
                if((bitField & (0x4)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[4]), TileKind.QuarterTL));
                }
                if((bitField & (0x8)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[5]), TileKind.QuarterBL));
                }
                if((bitField & (0x10)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[6]), TileKind.QuarterTR));
                }
                if((bitField & (0x20)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[7]), TileKind.QuarterBR));
                }

                // Petite bits reuse colour bytes 4..7, the same bytes as the quarter stitches.
                if((bitField & (0x100)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[4]), TileKind.PetiteTL));
                }
                if((bitField & (0x200)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[5]), TileKind.PetiteBL));
                }
                if((bitField & (0x400)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[6]), TileKind.PetiteTR));
                }
                if((bitField & (0x800)) != 0) {
                    this.tiles.add(new Tile(x, y, toUnsigned(segVals[7]), TileKind.PetiteBR));
                }

            } else {
                // One full stitch
                this.tiles.add(new Tile(x, y, toUnsigned(tileDat[2]), TileKind.Full));
            }
        }
    }
    /**
     * Builds the start key and the 16 rotate distances from the four 32-bit frame words.
     */
    private int computeKeys(long[] tileKeyFrame, int[] tileKeyRotor) {

        // Start key built from byte 1 of frame 1, frame 0, byte 2 of frame 2 and the low byte of frame 3
        int tileKeyFrame3 = ((((toUnsigned(toBytes((int) tileKeyFrame[1])[1]) | ((int) tileKeyFrame[0] << 8)) << 8) | toUnsigned(toBytes((int) tileKeyFrame[2])[2])) << 8) | (((int) tileKeyFrame[3]) & 0x000000FF);

        int[] b = new int[16];
        for(int i = 0; i < 4; i++) {
            byte[] bb = toBytes((int) tileKeyFrame[i]);
            for(int j = 0; j < 4; j++) {
                // b keeps the frame bytes in little-endian order, four per frame, so packInts
                // gives each frame's low 32 bits back.
                b[(i * 4) + j] = toUnsigned(bb[j]);
            }
        }

        for(int i = 0; i < 16;i ++) {
            int rotor = (i / 4) * 4;
            long dat = packInts(b, rotor);
            // Rotor i uses frame i/4 shifted right by i%4, taken mod 32, so every distance is
            // 0..31. For i = 5 that is bits 1..5 of frame 1.
            tileKeyRotor[i] = (int) ((dat >>> (i % 4)) % 32);
        }
        return tileKeyFrame3;
    }

    /**
     * Little-endian unsigned 16-bit read, 0..65535; a stored -1 reads as 65535.
     */
    private int readShort(byte[] buf, int offset) {
        return ((int) buf[offset]  & 255) | (buf[offset + 1]  & 255) << 8;
    }
    /**
     * Little-endian 32-bit read returned as a long, so values of 2^31 and above stay positive.
     */
    private long readUnsignedInt(byte[] buf, int offset) {
        return ((long) buf[offset]  & 255) | (long) (buf[offset + 1]  & 255) << 8 | (long) (buf[offset + 2]  & 255) << 16 | (long) (buf[offset + 3]  & 255) << 24;
    }

    /**
     * Same byte order as readUnsignedInt, applied to the int array that computeKeys fills with
     * byte values.
     */
    private long packInts(int[] b, int offset) {
        return ((long) b[offset]  & 255) | (long) (b[offset + 1]  & 255) << 8 | (long) (b[offset + 2]  & 255) << 16 | (long) (b[offset + 3]  & 255) << 24;
    }
}
