/*
 * Turns each started page into a white bitmap that the caller draws on, and finishPage pairs that
 * bitmap with its PageInfo. writeTo then writes all finished pages into an in-memory PDF 1.4 file
 * in which each page shows one JPEG image, and its cross-reference table lists the byte offsets
 * gathered while the objects are written.
 */
package com.telvorio.appointikg;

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

/**
 * Stands in for Android's native PDF writer, which Robolectric doesn't have: each page is drawn on a bitmap, and
 * the document is written as a plain PDF with each page as one JPEG image. Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * These are parallel lists: index i of infos describes the bitmap at index i of pages, and
     * finishPage is the only method that appends to them.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // An ARGB_8888 bitmap starts fully transparent and JPEG keeps no alpha, so the page is
        // painted white first, like paper.
        current.eraseColor(Color.WHITE);
        // PdfDocument.Page is built by reflection around a Canvas on current, so whatever the
        // caller draws lands in the bitmap that finishPage will store.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        infos.add(page.getInfo());
        // This stores whatever current holds, so each finishPage must follow its own startPage; a
        // later startPage replaces current without touching pages already stored.
        pages.add(current);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        // Object numbers follow write order: 1 is the catalog and 2 the page tree, and page i
        // takes 3+3i, with its content stream at 4+3i and its image at 5+3i. Two pages give the
        // kids "3 0 R 6 0 R ".
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        text(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            pages.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The cm matrix scales the image's unit square to w by h at the origin, so the JPEG
            // fills the MediaBox.
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (4 + 3 * i) + " 0 R /Resources << /XObject << /Im " + (5 + 3 * i) + " 0 R >> >> >>", null);
            object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>",
                    jpeg.toByteArray());
        }
        int xref = pdf.size();
        // Entry 0 is the required free head, and every object then gets a 20-byte line, which is
        // why offsets are zero-padded to ten digits and end with a space before the newline.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        text(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream)
            throws IOException {
        // The offset is taken before the header is written, and the object number is the list size
        // after adding, so numbering and the xref stay in step only while objects are written in
        // number order.
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
        if (stream != null) {
            text(pdf, "stream\n");
            pdf.write(stream);
            text(pdf, "\nendstream\n");
        }
        text(pdf, "endobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
