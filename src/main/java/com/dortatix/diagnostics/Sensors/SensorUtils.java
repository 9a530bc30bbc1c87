package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Util  for checking if the application has  the required sensor permission
 */
public class SensorUtils {

    /**
     * Apps targeting API 31 or higher need HIGH_SAMPLING_RATE_SENSORS for sensor rates above 200
     * Hz; lower targets need no check.
     */
    public static boolean hasHighSamplingRatePermission(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
        if (applicationInfo.targetSdkVersion < Build.VERSION_CODES.S
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true; // no permission check below target SDK 31
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.HIGH_SAMPLING_RATE_SENSORS") ==
                PackageManager.PERMISSION_GRANTED;
    }
}
