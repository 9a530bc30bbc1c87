/*
 * Ties a legacy Camera's preview to the lifecycle of a SurfaceHolder's surface. On creation the
 * camera is attached as the preview display, on a size or format change it is attached again and
 * preview starts, and on destruction preview stops and the camera is released.
 * updateCallbackCamera can swap the camera at any time; every camera call is skipped while mCamera
 * is null, and exceptions are only logged.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.logging.LogUtil;

// :CDIG:CODE:Camera
public class CameraSurfaceCallback implements SurfaceHolder.Callback
{
    public Camera mCamera;
    public SurfaceHolder mHolder;

    public CameraSurfaceCallback(Camera camera) {
        mCamera = camera;
    }

    public void updateCallbackCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        }
        catch (Exception e)
        {
            LogUtil.logError("[CameraSurfaceCallback] (surfaceChanged) Exception: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;

        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        }
        catch (Exception e) {
            LogUtil.logError("[CameraSurfaceCallback] (surfaceChanged) Exception: " + e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                // The released Camera stays in mCamera, so a later surface needs a fresh camera
                // passed through updateCallbackCamera.
                mCamera.release();
            }
        } catch (Exception e) {
            LogUtil.logError("[CameraSurfaceCallback] (surfaceDestroyed) Exception: " + e);
        }
        mHolder = null;
    }
}
