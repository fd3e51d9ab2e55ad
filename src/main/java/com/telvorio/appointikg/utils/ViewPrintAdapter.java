/*
 * Prints one view as a single PDF page through Android's print framework. onLayout builds a new
 * PrintedPdfDocument from the chosen print attributes and reports one page. onWrite draws the view
 * onto that document's page, writes it out, then closes and drops the document, so every onWrite
 * needs an onLayout before it.
 */
package com.telvorio.appointikg.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one view as a one-page PDF: the view is scaled to fit the page the print attributes
 * give and centred on it, the way the screens draw a view into their own PDF files.
 */
public class ViewPrintAdapter extends PrintDocumentAdapter {
    private static final String TAG = "ViewPrintAdapter";
    private final Context mContext;
    private final View mView;
    private PrintedPdfDocument mDocument;

    public ViewPrintAdapter(Context context, View view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {
        // A new document on each layout, so a change of page size or margins takes effect on the
        // next write.
        mDocument = new PrintedPdfDocument(mContext, newAttributes);
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PdfDocument.Page page = mDocument.startPage(0);
        Canvas canvas = page.getCanvas();

        // The smaller ratio keeps the whole view on the page
        float scale = Math.min((float) canvas.getWidth() / mView.getWidth(),
                (float) canvas.getHeight() / mView.getHeight());
        // Translating before scaling keeps the offsets in canvas units: a 600x400 view on a
        // 300x420 canvas gives scale 0.5, a 300x200 drawing, and offsets 0 across and (420 - 200)
        // / 2 = 110 down.
        canvas.translate((canvas.getWidth() - mView.getWidth() * scale) / 2.0f,
                (canvas.getHeight() - mView.getHeight() * scale) / 2.0f);
        canvas.scale(scale, scale);
        mView.draw(canvas);
        mDocument.finishPage(page);

        try {
            mDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            Log.d(TAG, "Error writing the print file " + e);
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            mDocument.close();
            mDocument = null;
        }
        // Reports all pages, whatever range was asked for, which matches the single page laid out.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
