package com.dortatix.diagnostics.Camera.CameraUtils;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.dortatix.diagnostics.libraries.Screen;

import app.logging.LogUtil;

import java.util.List;

// :CDIG:CODE:Camera
public class Util {
	public static final int ORIENTATION_HYSTERESIS = 5;

	/**
	 * Calculate the camera display orientation for the given display rotation
	 * and camera id.
	 *
	 * @param degrees the current display rotation in degrees
	 * @param cameraId the camera id
	 * @return the corresponding display orientation
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		// Front example: sensor 270, display 0 gives 270, mirrored to (360 - 270) % 360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Back example: sensor 90, display 270 gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Returns the current display rotation in degrees.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
			case Surface.ROTATION_0: return 0;
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
		}
		// Any other rotation value falls back to 0.
		return 0;
	}

	public static Camera.Size getOptimalPreviewSize(Activity currentActivity,
			List<Camera.Size> sizes, double targetRatio) 
	{
		Camera.Size optimalSize = null;

		if (sizes == null)
		{
			return null;
		}

		Point screenSize = Screen.getScreenSize(currentActivity.getApplicationContext());
		// The shorter screen side is the target height, so portrait and landscape give the same
		// target.
		int screenDimensions = Math.min(screenSize.x, screenSize.y);
		int targetHeight = screenDimensions;
		
		double minDiff = Double.MAX_VALUE;
		double RatioMinDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes) 
		{
			double ratio = (double) size.width / size.height;
			// Ratios within 0.001 count as equal; among them the height nearest the target wins,
			// and ties keep the earlier size.
			if (Math.abs(ratio - targetRatio) <= 0.001 //compare ratios
					&&
					(Math.abs(size.height - targetHeight) < RatioMinDiff)) { //compare sizes
				optimalSize = size;
				RatioMinDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Fallback ignores the ratio and takes the nearest height; the result is null only when
		// sizes is empty.
		if (optimalSize == null) 
		{
			LogUtil.logWarnAlt("[Util] (getOptimalPreviewSize) No preview size match the aspect ratio");
			for (Camera.Size size : sizes) 
			{
				if (Math.abs(size.height - targetHeight) < minDiff) 
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}


	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
	                                 int viewWidth, int viewHeight) {
		// Need mirror for front camera.
		matrix.setScale(mirror ? -1 : 1, 1);
		// This is the value for android.hardware.Camera.setDisplayOrientation.
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, 1000).
		// UI coordinates range from (0, 0) to (width, height).
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		// Example: in a 1000x2000 view with no rotation, driver point (0,0) maps to (500,1000) and
		// (1000,1000) to (1000,2000).
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation = false;
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
			changeOrientation = true;
		} else {
			// Distance wraps around the circle: 350 and 10 are 20 apart.
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			// The new value must be at least 50 degrees from the last snapped one, so jitter near
			// a 45-degree boundary does not flip it.
			changeOrientation = (dist >= 50);
		}
		if (changeOrientation) {
			// Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, 350 gives 0.
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}
}
