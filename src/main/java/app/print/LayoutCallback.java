/*
 * Second step of a PDF export, run when the print adapter finishes layout. It creates the output
 * file in the given directory and opens a read/write descriptor on it. It then asks the adapter to
 * write all pages there, passing a WriteFinishedCallback that later reads this object's directory,
 * fileName and listener. If the file cannot be opened, the error is logged and no write starts, so
 * the listener receives no call at all.
 */
package app.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import app.logging.LogUtil;

import java.io.File;

public class LayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {

    public final File directory;
    public final String fileName;
    public final PrintDocumentAdapter adapter;
    public final PdfPrinter.OutputListener listener;
    public final PdfPrinter printer;

    public LayoutCallback(PdfPrinter printer, File directory, String fileName,
                   PrintDocumentAdapter adapter, PdfPrinter.OutputListener listener) {
        super();

        this.printer = printer;
        this.directory = directory;
        this.fileName = fileName;
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        // This stays null unless the file opened and is writable; null skips the write step below.
        ParcelFileDescriptor pfd = null;

        // Create the output file and open a read/write descriptor for it
        if (directory != null && directory.canRead()) {
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File outputFile = new File(directory, fileName);
            try {
                outputFile.createNewFile();
                ParcelFileDescriptor opened = ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_WRITE);
                if (!outputFile.canWrite()) {
                    // Thrown only to reach the catch below, so an unwritable file is logged the
                    // same way as an open failure.
                    throw new Exception("Cannot write file ".concat(fileName));
                }
                pfd = opened;
            } catch (Exception e) {
                LogUtil.logError("[PdfPrint] (getOutputFile) Failed to open ParcelFileDescriptor", e);
            }
        }

        if (pfd != null) {
            // ALL_PAGES asks for every page of the laid-out document. The CancellationSignal is
            // not kept anywhere, so this code cannot cancel the write.
            adapter.onWrite(
                    new PageRange[]{ PageRange.ALL_PAGES },
                    pfd,
                    new CancellationSignal(),
                    new WriteFinishedCallback(this)
            );
        }
    }
}
