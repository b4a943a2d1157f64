/*
 * Replaces PdfDocument's native calls so that PDF export can run in JVM tests. startPage gives
 * each page a white bitmap of the page size wrapped in a Canvas. finishPage keeps that bitmap
 * together with its PageInfo. writeTo turns the kept bitmaps into a PDF 1.4 file with one
 * full-page image per page. The current field links startPage to finishPage, so each page has to
 * be finished before the next one starts, or the earlier bitmap is lost.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Test only: stand-in for the device's native PDF writer, which Robolectric lacks. Each page is
 * drawn on a bitmap and written as one image page of a plain PDF file.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Both lists grow together in finishPage, so index i of one matches index i of the other.
     */
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle. No native document stands behind it, and nativeClose has nothing to
        // free.
        return 1;
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        // Page has no public constructor, so reflection builds one around the canvas that draws on
        // current.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(current);
        pageInfos.add(page.getInfo());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pageInfos;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Each page takes three objects after the catalog (1) and the page tree (2): the page at
        // 3+3i, its image at 4+3i and its content at 5+3i. Two pages give the kids 3 0 R 6 0 R.
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        // The byte offset of each object is stored just before the object is written, in
        // object-number order, for the xref table.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int width = page.getWidth();
            int height = page.getHeight();
            int object = 3 + 3 * i;
            offsets.add(pdf.size());
            write(pdf, object + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /XObject << /Im " + (object + 1) + " 0 R >> >> /Contents " + (object + 2) + " 0 R >> endobj\n");
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            // Pixels are written row by row from the top as 8-bit RGB triples and deflated, to
            // match /DeviceRGB and /FlateDecode. Alpha is dropped.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int color = page.getPixel(x, y);
                        deflater.write(new byte[] {(byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)});
                    }
                }
            }
            offsets.add(pdf.size());
            write(pdf, (object + 1) + " 0 obj << /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + pixels.size() + " >>\nstream\n");
            pixels.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
            // The content stream scales the unit image square to the page size and draws it there.
            String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im Do Q";
            offsets.add(pdf.size());
            write(pdf, (object + 2) + " 0 obj << /Length " + content.length() + " >>\nstream\n" + content + "\nendstream endobj\n");
        }
        int xref = pdf.size();
        // Entry 0 is the free-list head, so the count and /Size are the number of offsets plus
        // one. Each offset is padded to ten digits to fit the fixed-width rows.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        // ISO-8859-1 turns each char into one byte, so pdf.size() stays a true byte offset.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }
}
