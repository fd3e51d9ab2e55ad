package com.telvorio.appointikg.utils;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the PDF a screen has drawn into the file that its share action sends.
 */
public class PdfUtil {
    private static final String TAG = "PdfUtil";

    /**
     * The document and the stream are closed even when writing fails; a part-written file is
     * deleted, so it is not shared, and the user is asked to try again.
     */
    public static void write(Context context, PdfDocument document, File file) {
        try {
            file.createNewFile();
            OutputStream out = new FileOutputStream(file);
            try {
                document.writeTo(out);
            } finally {
                document.close();
                out.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> " + e);
            file.delete();
            Toast.makeText(context.getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
        }
    }
}
