package app.print;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.io.File;

public class PdfPrinter {

    public final PrintAttributes attributes;

    public PdfPrinter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Lays out the document with the stored attributes and writes it as a PDF
     * named {@code fileName} into {@code directory}, if the directory is writable.
     */
    public void writePdf(PrintDocumentAdapter printAdapter, File directory, String fileName, OutputListener listener) {
        // A null or unwritable directory makes this return silently; the listener is never called.
        if (directory != null && directory.canWrite()) {
            LayoutCallback layoutCallback = new LayoutCallback(this, directory, fileName, printAdapter, listener);
            // The result arrives on the callback, which opens the file and starts the write.
            printAdapter.onLayout(null, attributes, null, layoutCallback, null);
        }
    }

    public interface OutputListener {
        void onSuccess(String dest);

        void onFailure();
    }
}
