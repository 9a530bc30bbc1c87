package com.dortatix.diagnostics.libraries;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.logging.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Screen {
    public static final int STATUS_BARS = 0x00000001;
    public static final int NAVIGATION_BARS = 0x00000002;
    public static final int CAPTION_BAR = 0x00000004;

    /**
     * Clamps level to 0..255 and returns the previous brightness so the caller can restore it, or
     * -1 without permission. -1 lies outside that range, so it cannot be mistaken for a level.
     */
    public static int changeBrightnessLevel(final Activity activity, int level) throws Exception {
        int initialLevel;

        // Brightness range is b/w 0-255
        if (level > 255) level = 255;
        if (level < 0) level = 0;

        // The permission is checked before any read, so without it nothing is read or written.
        if (!hasWriteSettingsPermission(activity.getApplicationContext())) {
            LogUtil.logWarnAlt("[Screen] (changeBrightnessLevel) WRITE_SETTINGS permission is missing");

            // if Write Settings permission has not been granted
            return -1;
        }

        try {
            // get Current Brightness Level from the system
            initialLevel = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);

            // set Device Brightness level to desired settings
            android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
            // The level is read back after writing, and that stored value, not the requested one,
            // is applied to the window.
            int newLevel = android.provider.Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            // apply the new level to the current window
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Maps 0..255 onto the window's 0.0..1.0 scale, e.g. 128 / 255.0f is about 0.502. This
            // overrides the system value only while this window is shown.
            layoutParams.screenBrightness = newLevel / 255.0f;
            activity.getWindow().setAttributes(layoutParams);

            return initialLevel;
        } catch (Exception e) {
            LogUtil.logError("[Screen] (changeBrightnessLevel) Exception: " + e);
            // Wraps the failure so callers see a single exception type; the system setting may
            // already have changed by then.
            throw new Exception(e);
        }
    }

    /**
     * Only 0 or 1 is accepted for SCREEN_BRIGHTNESS_MODE (manual or automatic). Returns the
     * previous mode, or -1 for a bad value or missing permission.
     */
    public static int changeBrightnessState(final Activity activity, int state) throws Exception{
        int initialState;

        if (state != 0 && state != 1) {
            LogUtil.logError("[Screen] (changeBrightnessState) Brightness state value is invalid: " + state);
            return -1;
        }

        if (!hasWriteSettingsPermission(activity.getApplicationContext())) {
            LogUtil.logWarnAlt("[Screen] (changeBrightnessState) WRITE_SETTINGS permission is missing");

            // if Write Settings permission has not been granted
            return -1;
        }

        try {
            // get Current state from the system
            initialState = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
            // The write is skipped when the mode already matches, so the setting is not rewritten
            // needlessly.
            if (initialState != state) {
                // set Device Brightness state to desired setting
                android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, state);
            }

            return initialState;
        } catch (Exception e) {
            LogUtil.logError("[Screen] (changeBrightnessState) Brightness state Exception: " + e);
            throw new Exception(e);
        }
    }

    /**
     *  This method returns real screen size based on Android SDK level.
     *
     *  For devices:
     *     - SDK 30 and above, it returns the bounds of the current window metrics;
     *     - below SDK 30, it returns the real size of the default display.
     *
     * @param context context used to get the window manager
     *
     * @return real screen dimension
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point rtn;

        // On SDK 30+, a failed lookup gives an empty Rect, so the result is 0 x 0 rather than
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For SDK level 30+, we need to get the real size of the screen
            Rect rect = getScreenSizeRect(context);
            rtn = new Point(rect.width(), rect.height());
        } else {
            Display display = windowManager.getDefaultDisplay();
            rtn = new Point();

            // getRealSize includes the system decoration areas, unlike getSize in getScreenSize.
            display.getRealSize(rtn);
        }

        return rtn;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    // on SDK 30 and above, getScreenSize returns the window bounds without the bars; null if reflection fails
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Inset types to exclude: status bars, navigation bars and caption bar
            final int systemBarsAndCutout = 1 | 1 << 1 | 1 << 2;
            // The insets stay 0 when any lookup yields null, so the full bounds are returned.
            int insetsTop = 0, insetsBottom = 0, insetsLeft = 0, insetsRight = 0;
            int width = 0, height = 0;

            try {
                // Call getCurrentWindowMetrics using reflection
                Method getCurrentWindowMetricsMethod = windowManager.getClass().getDeclaredMethod("getCurrentWindowMetrics");
                getCurrentWindowMetricsMethod.setAccessible(true);
                Object metrics = getCurrentWindowMetricsMethod.invoke(windowManager);

                if (metrics != null) {
                    // Get bounds (Rect) using reflection
                    Class<?> metricsClass = metrics.getClass();
                    Method getBoundsMethod = metricsClass.getDeclaredMethod("getBounds");
                    getBoundsMethod.setAccessible(true);
                    Rect bounds = (Rect) getBoundsMethod.invoke(metrics);

                    if (bounds != null) {
                        width = bounds.width();
                        height = bounds.height();
                    } else {
                        LogUtil.logWarnAlt("[Screen] (getScreenSize) Rect is NULL");
                    }

                    // Get WindowInsets using reflection
                    final Method getWindowInsetsMethod = metricsClass.getDeclaredMethod("getWindowInsets");
                    getWindowInsetsMethod.setAccessible(true);
                    Object windowInsets = getWindowInsetsMethod.invoke(metrics);

                    if (windowInsets != null) {
                        // Call getInsetsIgnoringVisibility(int) to get insets using reflection
                        Class<?> windowInsetsClass = windowInsets.getClass();
                        final Method getInsetsIgnoringVisibilityMethod = windowInsetsClass.getDeclaredMethod("getInsetsIgnoringVisibility", int.class);
                        getInsetsIgnoringVisibilityMethod.setAccessible(true);
                        // Insets are taken ignoring visibility, so bars hidden at the moment are
                        // still subtracted.
                        Object insets = getInsetsIgnoringVisibilityMethod.invoke(windowInsets, systemBarsAndCutout);

                        if (insets != null) {
                            // Extract insets (top, bottom, left, right) using reflection
                            final Class<?> insetsClass = insets.getClass();
                            final Field topField = insetsClass.getDeclaredField("top");
                            topField.setAccessible(true);
                            insetsTop = (int) topField.get(insets);

                            final Field bottomField = insetsClass.getDeclaredField("bottom");
                            bottomField.setAccessible(true);
                            insetsBottom = (int) bottomField.get(insets);

                            final Field leftField = insetsClass.getDeclaredField("left");
                            leftField.setAccessible(true);
                            insetsLeft = (int) leftField.get(insets);

                            final Field rightField = insetsClass.getDeclaredField("right");
                            rightField.setAccessible(true);
                            insetsRight = (int) rightField.get(insets);
                        }
                    }

                }

                // Calculate the usable screen size
                screenSize = new Point(
                        width - insetsLeft - insetsRight,
                        height - insetsBottom - insetsTop
                );
            } catch (Exception e) {
                // On SDK 30+ any reflection failure leaves screenSize null.
                LogUtil.logError("[Screen] (getScreenSize) Exception: " + e);
            }
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();

            display.getSize(screenSize);
        }

        return screenSize;
    }

    /**
     * Callers must check the SDK level first: below SDK 30 this throws instead of returning a
     * value.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public static Rect getScreenSizeRect(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            try {
                // Get the current window metrics using reflection
                Method getCurrentWindowMetricsMethod = windowManager.getClass().getDeclaredMethod("getCurrentWindowMetrics");
                getCurrentWindowMetricsMethod.setAccessible(true);
                Object metrics = getCurrentWindowMetricsMethod.invoke(windowManager);

                if (metrics != null) {
                    Class<?> metricsClass = metrics.getClass();
                    Method getBoundsMethod = metricsClass.getDeclaredMethod("getBounds");
                    getBoundsMethod.setAccessible(true);
                    Rect bounds = (Rect) getBoundsMethod.invoke(metrics);

                    // Get the bounds of the current window metrics
                    if (bounds != null) {
                        return bounds;
                    } else {
                        LogUtil.logWarnAlt("[Screen] (getRealScreenSize) Rect is NULL");
                    }
                }
            } catch (Exception e) {
                LogUtil.logError("[Screen] (getRealScreenSize) Exception: " + e);
            }

            // Return an empty Rect in case of failure
            return new Rect();
        }

        throw new UnsupportedOperationException("getScreenSizeRect is not supported for devices below SDK 30");
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        // A grant from either check counts. Settings.System.canWrite is consulted only on SDK 23+.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Settings.System.canWrite(context));
    }
}
