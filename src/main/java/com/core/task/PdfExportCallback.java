package com.core.task;

import app.print.PdfExporter;

/**
 * The PDF export callback that PdfCallbackAdapter casts its PdfExporter.TaskCallback to.
 */
public interface PdfExportCallback extends PdfExporter.TaskCallback {
    void onExported(String dest);

    void onExportFailed();
}
