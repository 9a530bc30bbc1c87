/*
 * Keeps the display on: this activity's window carries FLAG_KEEP_SCREEN_ON, and the same flag is
 * added to FrameworkHostService.currentActivity. Its running state lives in both static mIsRunning
 * and the "screenKeepOnSP" preferences. It is set true on create and resume and false on pause and
 * destroy. A local "keepDeviceScreenOff" broadcast clears the flag on both windows, marks the
 * activity stopped and finishes it.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.dortatix.frameworkhost.FrameworkHostService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogUtil;

public class KeepScreenOn extends Activity
{
    public static boolean mIsRunning = false;


    /**
     * <b>onCreate</b> override function
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // NOT_FOCUSABLE, NOT_TOUCHABLE and NOT_TOUCH_MODAL let input reach the windows behind, so
        // this activity takes no input while it holds the screen on.
        addWindowFlag(this, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The host activity may be null, in which case addWindowFlag does nothing.
        addWindowFlag(FrameworkHostService.currentActivity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // register the message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("keepDeviceScreenOff"));

        setRunning();
    }

    /**
     * <b>onPause</b> override function
     */
    @Override
    public void onPause()
    {
        // remove the screen on flag
        super.onPause();
        // Pausing reports not running and clears only this window's flag. The host activity keeps
        // the flag it got in onCreate.
        setNotRunning();
        clearWindowFlag(this, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * <b>onResume</b> override function
     */
    @Override
    public void onResume()
    {
        super.onResume();
        setRunning();
        // Adds back the flag that onPause cleared.
        addWindowFlag(this, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * <b>onDestroy</b> override function
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregister the message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        setNotRunning();
    }

    /**
     * Registered with LocalBroadcastManager, so it hears only "keepDeviceScreenOff" intents sent
     * inside this app.
     */
    public final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // remove the screen on flag
            clearWindowFlag(KeepScreenOn.this, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // This is the only place the host activity's flag, added in onCreate, is cleared.
            clearWindowFlag(FrameworkHostService.currentActivity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setNotRunning();
            // finish leads to onPause and onDestroy, which set the stopped state again and
            // unregister this receiver.
            finish();
        }
    };


    /**
     * <b>isKeepScreenOnRunning</b> function
     * @return true if running, and false otherwise
     */
    public static boolean isKeepScreenOnRunning()
    {
        // Static, so other code can check without an instance. It holds the last lifecycle change
        // made by any instance.
        return mIsRunning;
    }

    public void setRunning() {
        mIsRunning= true;
        setRunningState(mIsRunning);
    }

    public void setNotRunning() {
        mIsRunning= false;
        setRunningState(mIsRunning);
    }

    public void setRunningState(final boolean isRunning) {
        final SharedPreferences.Editor prefsEditor = getSharedPreferences("screenKeepOnSP",
                MODE_PRIVATE).edit();
        prefsEditor.putBoolean("isRunning", isRunning);
        // commit writes synchronously before returning, so the stored value matches mIsRunning
        // once this call ends.
        prefsEditor.commit();
    }

    /**
     * Add the screen flag.
     * @param activity The activity.
     * @param action The window flags to add.
     */
    private void addWindowFlag(final Activity activity, final int action) {
        // A null activity is skipped, and a failure to reach its window is logged.
        if (activity != null) {
            try {
                activity.getWindow().addFlags(action);
            } catch (final Exception e) {
                LogUtil.logError("[KeepScreenOn] (addWindowFlag) failed to add flag to activity: " + e);
            }
        }
    }

    /**
     * Clear the screen flag.
     * @param activity The activity.
     * @param action The window flags to clear.
     */
    private void clearWindowFlag(final Activity activity, final int action) {
        if (activity != null) {
            try {
                activity.getWindow().clearFlags(action);
            } catch (final Exception e) {
                LogUtil.logError("[KeepScreenOn] (clearWindowFlag) failed to clear flag from activity: " + e);
            }
        }
    }

}
