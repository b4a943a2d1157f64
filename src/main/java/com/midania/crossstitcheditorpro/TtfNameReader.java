/*
 * Opens a TrueType file, walks its table directory to the name table, and returns the first name
 * record with name ID 4 and platform ID 1, or null. Bytes are read in big-endian order, and any
 * IOException or bounds failure also ends in null. The file is closed in the finally block.
 */
package com.midania.crossstitcheditorpro;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the full font name from the name table of a TrueType font file.
 */
class TtfNameReader
{
    private RandomAccessFile file = null;

    private int readUShortAt(byte[] buffer, int offset)
    {
        // Big-endian: the first byte is the high byte.
        return (buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF);
    }

    private void readFully(byte[] buffer) throws IOException
    {
        if (file.read(buffer) != buffer.length)
            throw new IOException();
    }

    private int readU8() throws IOException
    {
        return file.read() & 0xFF;
    }

    private int readI32() throws IOException
    {
        // Four bytes assembled most significant first into a 32-bit int.
        return (readU8() << 24) | (readU8() << 16) | (readU8() << 8) | readU8();
    }

    private int readU16() throws IOException
    {
        return (readU8() << 8) | readU8();
    }

    public String readFullName(final String fileName)
    {
        try
        {
            file = new RandomAccessFile(fileName, "r");

            int tag = readI32();
            // Only the two version tags compared here are accepted. Any other file returns null
            // before the directory is read.
            if (tag != 0x74727565 && tag != 0x00010000)
                return null;

            int numTables = readU16();

            readU16(); // searchRange
            readU16(); // entrySelector
            readU16(); // rangeShift

            // Each directory record is 16 bytes: tag, checksum, offset and length. The checksum is
            // read only to advance past it.
            for (int i = 0; i < numTables; i++)
            {
                int tableId = readI32();
                int checkSum = readI32();
                int tableOffset = readI32();
                int tableLength = readI32();

                if (tableId == 0x6E616D65)
                {
                    // The 6-byte header holds format, count and string offset, so shorter tables
                    // or tables reaching past the file end are rejected.
                    if (tableOffset < 0 || tableLength < 6 || tableLength > file.length() - tableOffset)
                        return null;

                    byte[] buffer = new byte[tableLength];
                    file.seek(tableOffset);

                    readFully(buffer);

                    int count = readUShortAt(buffer, 2);
                    int stringOffset = readUShortAt(buffer, 4);

                    for (int nameIdx = 0; nameIdx < count; nameIdx++)
                    {
                        // Name records are 12 bytes after the 6-byte header, so record 2 begins at
                        // 6 + 24 = 30.
                        int begin = 6 + (12 * nameIdx);

                        if (begin + 12 > buffer.length)
                            break;

                        int platformID = readUShortAt(buffer, begin);
                        int nameID = readUShortAt(buffer, begin + 6);

                        // The length and offset sit at bytes 8 and 10 of the record. The offset is
                        // relative to the string area, and the bytes are decoded with the platform
                        // default charset.
                        if (nameID == 4 && platformID == 1)
                        {
                            int length = readUShortAt(buffer, begin + 8);
                            int offset = stringOffset + readUShortAt(buffer, begin + 10);

                            if (offset >= 0 && offset + length <= buffer.length)
                                return new String(buffer, offset, length);
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
        }
        finally
        {
            try
            {
                if (file != null)
                    file.close();
            }
            catch (IOException ex)
            {
            }
        }
        return null;
    }
}
