package com.dortatix.framework.services.device.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for the runtime permissions in the String[] extra "requirePermissions" and
 * finishes with RESULT_REQUESTED_ALL_GRANTED, RESULT_DENIED_ALL_NEVER_AGAIN (every one denied
 * with "don't ask again"), or RESULT_CANCELED otherwise.
 */
public class PermissionRuntimeRequest extends Activity {
    public static final int RESULT_REQUESTED_ALL_GRANTED = RESULT_FIRST_USER;
    public static final int RESULT_DENIED_ALL_NEVER_AGAIN = RESULT_FIRST_USER + 1;

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("requirePermissions");
        if (permissions == null || permissions.length == 0) {
            setResult(RESULT_REQUESTED_ALL_GRANTED);
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = grantResults.length > 0;
        boolean allNeverAgain = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                allNeverAgain = false;
                continue;
            }
            allGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                // Remembered so PermissionManager.neverAskAgainSelected sees when it stops showing.
                PermissionManager.setShouldShowStatus(this, permissions[i]);
                allNeverAgain = false;
            }
        }
        setResult(allGranted ? RESULT_REQUESTED_ALL_GRANTED : allNeverAgain ? RESULT_DENIED_ALL_NEVER_AGAIN : RESULT_CANCELED);
        finish();
    }
}
