package com.telvorio.appointikg;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for a device's print spooler, which Robolectric lacks (PrintManager.print logs "Feature
 * android.software.print not available" and drops the job): takes the job that PrintManager.print hands over.
 * Registered in robolectric.properties.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    String name;
    PrintDocumentAdapter adapter;
    PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        this.name = name;
        this.adapter = adapter;
        this.attributes = attributes;
        return null;
    }
}
