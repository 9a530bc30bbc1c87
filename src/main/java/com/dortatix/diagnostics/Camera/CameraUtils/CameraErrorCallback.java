/*
 * Receives errors that an android.hardware.Camera reports and only writes the numeric error code
 * to the error log, without recovering or notifying anyone.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import android.hardware.Camera;

import app.logging.LogUtil;

// :CDIG:CODE:Camera
public class CameraErrorCallback implements Camera.ErrorCallback
{
    @Override
    public void onError(int error, Camera camera) {
        LogUtil.logError("[CameraErrorCallback] (onError) Encountered an unexpected camera error: " + error);
    }
}
