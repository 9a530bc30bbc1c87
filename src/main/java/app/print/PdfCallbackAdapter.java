/*
 * Forwards PdfPrinter's output events to an export task callback: success with the file path,
 * failure with no detail. Each call casts to PdfExportCallback.
 */
package app.print;

import com.core.task.PdfExportCallback;

public class PdfCallbackAdapter implements PdfPrinter.OutputListener {

    public final PdfExporter.TaskCallback callback;

    public PdfCallbackAdapter(PdfExporter.TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String dest) {
        ((PdfExportCallback) callback).onExported(dest);
    }

    @Override
    public void onFailure() {
        ((PdfExportCallback) callback).onExportFailed();
    }
}
