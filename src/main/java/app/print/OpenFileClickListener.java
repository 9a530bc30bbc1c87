/*
 * Dialog button handler that dismisses the dialog and, if the PDF at filePath is readable, offers
 * it to viewer apps through a chooser.
 */
package app.print;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.logging.LogUtil;

import java.io.File;

public class OpenFileClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final String filePath;

    public OpenFileClickListener(Activity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        Activity activity = this.activity;
        String filePath = this.filePath;

        File pdfFile = new File(filePath);

        if (pdfFile.canRead()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // For a package named com.example this gives com.example.fileprovider. A FileProvider
            // with that authority must be declared, or getUriForFile throws
            // IllegalArgumentException.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, pdfFile);

            intent.setDataAndType(uri, "application/pdf");
            // The read grant lets the chosen viewer open the content URI. setFlags replaces any
            // flags set earlier rather than adding to them.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Open File");

            try {
                activity.startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                String msg = "fileChooser error";

                LogUtil.logError(msg, e);
            }
        }
    }
}
