package app.pattern;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the little-endian numbers and fixed-length texts of a pattern file. Every read past the
 * end of the file throws EOFException.
 */
public class PatternInput extends RandomAccessFile {

    public PatternInput(String name, String mode) throws FileNotFoundException {
        super(name, mode);
    }

    public int readUInt16() throws IOException {
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    public int readInt16() throws IOException {
        return (short) readUInt16();
    }

    public long readUInt32() throws IOException {
        return readUInt16() | ((long) readUInt16() << 16);
    }

    /**
     * Consumes exactly length bytes; the text ends at the first NUL.
     */
    public String readString(int length) throws IOException {
        byte[] bytes = new byte[length];
        readFully(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }
}
