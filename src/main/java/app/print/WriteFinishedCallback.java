/*
 * Last step of PDF export: when writing ends, it reports success with the output file's absolute
 * path, or reports failure.
 */
package app.print;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.File;

public class WriteFinishedCallback extends PrintDocumentAdapter.WriteResultCallback {

    public final LayoutCallback layoutCallback;

    public WriteFinishedCallback(LayoutCallback layoutCallback) {
        super();

        this.layoutCallback = layoutCallback;
    }

    @Override
    public void onWriteFinished(PageRange[] pages) {
        super.onWriteFinished(pages);

        // A null or empty page array means nothing was written, so that case counts as failure.
        if (pages != null && pages.length > 0) {
            File file = new File(layoutCallback.directory, layoutCallback.fileName);
            String dest = file.getAbsolutePath();

            layoutCallback.listener.onSuccess(dest);
        } else {
            layoutCallback.listener.onFailure();
        }
    }
}
