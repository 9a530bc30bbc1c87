/*
 * Dialog cancel listener whose constructor ignores its AppActivity and whose onCancel takes no
 * action.
 */
package app.sdk.events;

import android.content.DialogInterface;

import com.dortatix.sdk.AppActivity;

public class CancelDialogListener implements DialogInterface.OnCancelListener {
    public CancelDialogListener(AppActivity appActivity) { }

    @Override
    public void onCancel(DialogInterface dialogInterface) { }
}
