/*
 * Exposes two remotely callable methods for the device's hardware keys: getAvailablePhysicalKeys
 * reports which PhysicalKeys a device has, as a JSON array of ordinals, and listenToKeyPress runs
 * a key-press session. A session checks the requested ordinals against that list, registers a
 * local receiver for "action.hid.service.keyPressed", then starts KeyPressActivity with the same
 * ordinals as a JSON string. Each matching press the activity broadcasts is passed on through
 * promise.broadcast. The session ends on a timer or a "stop" notification: the promise succeeds, a
 * "action.hid.service.finishActivity" broadcast closes the activity, and the receiver is
 * unregistered.
 */
package com.dortatix.framework.services.hid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.framework.services.Service;

import app.logging.LogUtil;
import app.bridge.Promise;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Human Interface Device Service - access to physically available keys / buttons on the device and/or action such as pressing
 */
public class HID extends Service
{
    /**
     * The ordinals are the values exchanged with callers and between HID and KeyPressActivity
     * (Camera=0, Search=1, Back=2, Home=3, Power=4, VolumeUp=5, VolumeDown=6, RecentApps=7,
     * Silent=8), so reordering or inserting constants changes what every stored or sent number
     * means.
     */
    public enum PhysicalKeys
    {
        Camera, Search, Back, Home, Power, VolumeUp, VolumeDown, RecentApps, Silent;

        /**
         * Intent extra key shared by attachTo and detachFrom; it is the enum's binary class name,
         * so both sides must use this same enum.
         */
        public static final String name = PhysicalKeys.class.getName();

        /**
         * Reverses attachTo: a missing extra throws IllegalStateException, and an int outside 0..8
         * throws ArrayIndexOutOfBoundsException from the values() lookup.
         */
        public static PhysicalKeys detachFrom(Intent intent) {
            if (!intent.hasExtra(name)) throw new IllegalStateException();
            return values()[intent.getIntExtra(name,-1)];
        }

        public void attachTo(Intent intent) {
            intent.putExtra(name, ordinal());
        }
    }

    /**
     * Detect availability of immersive mode on the device.
     */
    public static boolean hasImmersive(Context c)
    {

        // Compares the full physical screen size (x, y) with the size usable by the app (w, h); on
        // R and later both come from the Screen helper, earlier they come from getRealMetrics and
        // getMetrics on the default display.
        WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null)
        {
            int x;
            int y;
            int w;
            int h;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                final Point realScreenSize = Screen.getRealScreenSize(c);
                x = realScreenSize.x;
                y = realScreenSize.y;

                final Point	defaultScreenSize = Screen.getScreenSize(c);
                w = defaultScreenSize.x;
                h = defaultScreenSize.y;
            }
            else
            {
                Display dx = windowManager.getDefaultDisplay();

                DisplayMetrics real = new DisplayMetrics();
                dx.getRealMetrics(real);
                y = real.heightPixels;
                x = real.widthPixels;

                DisplayMetrics metrics = new DisplayMetrics();
                dx.getMetrics(metrics);
                h = metrics.heightPixels;
                w = metrics.widthPixels;
            }

            // True when system bars take some of the screen, e.g. real 1080x2400 against usable
            // 1080x2274 gives true, while equal sizes give false.
            return ((x > w) || (y > h));
        }

        // Without a WindowManager the device is reported as not immersive, which keeps navigation
        // keys eligible in getAvailablePhysicalKeys.
        return false;
    }

    /**
     * Detect that the device doesn't have a permanent hardware menu key.
     */
    public static boolean hasSoftNavigation(Context checkContext)
    {
        ViewConfiguration conf = ViewConfiguration.get(checkContext);
        // Returns true on devices without a permanent menu key, which is the second condition
        // getAvailablePhysicalKeys needs before it drops navigation keys.
        return !conf.hasPermanentMenuKey();
    }

    public Promise getAvailablePhysicalKeys()
    {
        final Promise promise = new Promise();
        // deviceHasKey queries the key maps of the attached input devices for each key code,
        // without needing a Context.
        boolean camera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean search = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean recentApps = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean home = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        JSONArray availablePhysicalKeys = new JSONArray();

        //Power / Volume are assumed Supported for any Android device
        availablePhysicalKeys.put(PhysicalKeys.Power.ordinal());
        availablePhysicalKeys.put(PhysicalKeys.VolumeDown.ordinal());
        availablePhysicalKeys.put(PhysicalKeys.VolumeUp.ordinal());

        if (camera) availablePhysicalKeys.put(PhysicalKeys.Camera.ordinal());
        if (search) availablePhysicalKeys.put(PhysicalKeys.Search.ordinal());

        // When navigation keys are allowed, they are listed only as a group: all three key codes
        // must be present or none of them are added.
        if(!hasImmersive(mContext) || !hasSoftNavigation(mContext)) //Navigation keys are skipped on immersive devices with soft navigation
        {
            if (recentApps && back && home)
            {
                availablePhysicalKeys.put(PhysicalKeys.RecentApps.ordinal());
                availablePhysicalKeys.put(PhysicalKeys.Back.ordinal());
                availablePhysicalKeys.put(PhysicalKeys.Home.ordinal());
            }
        }

        // The promise is completed before it is returned, so listenToKeyPress can read its value
        // right away.
        promise.succeed(availablePhysicalKeys);
        return promise;
    }

    @Override
    public Promise internalServiceInitialize()
    {
        // Nothing to set up; initialization succeeds at once with a null value.
        Promise promise = new Promise();

        promise.succeed(null);

        return promise;
    }

    /**
     * keysToListen holds PhysicalKeys ordinals; a durationMs of -1 or less schedules no timeout,
     * so only a "stop" notification ends the session, and 0 ends it as soon as the executor runs.
     */
    public Promise listenToKeyPress(final JSONArray keysToListen, final int durationMs)
    {
        final Promise promise = new Promise();

        // Stays null for a null or empty key list, so that case ends in fail(null) rather than
        // fail("notSupported").
        String failureMsg = null;
        if (keysToListen != null && keysToListen.length() != 0)
        {
            // The value is the JSONArray of ordinals built by getAvailablePhysicalKeys, hence the
            // cast.
            final Object availablePhysicalKeysObject = getAvailablePhysicalKeys().awaitValue();
            JSONArray objArray = (JSONArray) availablePhysicalKeysObject;

            boolean keyNotSupported = false;
            final ArrayList availablePhysicalKeysArr = new ArrayList();
            final ArrayList listenToKeysArr = new ArrayList();
            for (int i = 0; i < objArray.length(); i++)
            {
                try
                {
                    // Entries are ordinals, so each is cast to int and used as an index into
                    // values().
                    availablePhysicalKeysArr.add((PhysicalKeys) PhysicalKeys.values()[(int) objArray.get(i)]);
                }
                catch (JSONException e)
                {
                    LogUtil.logError("[HID] (listenToKeyPress) Failed to add key to ArrayList: " + e);
                }
            }
            for (int i = 0; i < keysToListen.length(); i++)
            {
                try
                {
                    listenToKeysArr.add((PhysicalKeys) PhysicalKeys.values()[(int) keysToListen.get(i)]);
                }
                catch (JSONException e)
                {
                    LogUtil.logError("[HID] (listenToKeyPress) Failed to add key to ArrayList: " + e);
                }
            }
            // Every requested key must be available; e.g. asking for [0] (Camera) on a device
            // without a camera key fails with "notSupported" and no activity is started.
            for (int i = 0; i < keysToListen.length(); i++)
            {
                if (!availablePhysicalKeysArr.contains(listenToKeysArr.get(i)))
                {
                    keyNotSupported = true;
                    failureMsg = "notSupported";
                    break;
                }
            }

            if (!keyNotSupported)
            {
                // The receiver forwards only presses of requested keys, as
                // {"name":"keyPressed","data":{"keyName":"Home"}} with the enum constant's name.
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                final BroadcastReceiver physicalKeysReceiver = new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent iIntent)
                    {
                        PhysicalKeys pressedKey = PhysicalKeys.detachFrom(iIntent);

                        if (listenToKeysArr.contains(pressedKey))
                        {
                            try
                            {
                                promise.broadcast(new JSONObject().put("name", "keyPressed").put("data", new JSONObject().put("keyName", pressedKey.name())));
                            }
                            catch (JSONException e)
                            {
                                LogUtil.logError("[HID] (listenToKeyPress) failed to put values in JSON " + e);
                            }
                        }
                    }
                };
                // Registered before KeyPressActivity starts, so the activity's first broadcasts
                // already have a listener.
                localBroadcastManager.registerReceiver(physicalKeysReceiver, new IntentFilter("action.hid.service.keyPressed"));
                // Created on every session; it is shut down only by the timeout task or by the
                // "stop" handler.
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();

                if (durationMs > -1)
                {
                    testTimer.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Order of shutdown: report completion, tell KeyPressActivity to
                                // close, then stop listening for presses.
                                promise.succeed(null);
                                localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                                localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                            }
                            catch (Exception e)
                            {
                                LogUtil.logError("[HID] (listenToKeyPress) failed to report timeout " + e);
                            }
                            testTimer.shutdown();
                        }
                    }, durationMs, TimeUnit.MILLISECONDS);
                }

                // The handler reads a "name" either at the top level or under "notification"; only
                // "stop" is acted on.
                promise.addHandler(new Promise.Callback()
                {
                    @Override
                    public void onTrigger(Object o)
                    {
                        try
                        {
                            JSONObject notification = (JSONObject) o;
                            String name = notification.optString("name");
                            // Example: {"notification":{"name":"stop"}} has no top-level name, so
                            // "stop" is read from the nested object.
                            if (name.isEmpty()) name = notification.getJSONObject("notification").getString("name");

                            if (name.equals("stop"))
                            {
                                if (testTimer != null)
                                {
                                    // Cancels a timeout that has not yet run, so the shutdown
                                    // steps below are not repeated by the timer.
                                    testTimer.shutdownNow();
                                }
                                try
                                {
                                    promise.succeed(null);
                                    localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                                    localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                                }
                                catch (Exception e)
                                {
                                    LogUtil.logError("[HID] (listenToKeyPress) unregisterReceiver in stop event Exception: " + e);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            LogUtil.logError("[HID] (listenToKeyPress) (onTrigger) Exception: " + e);
                        }
                    }
                });
                try
                {
                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity;
                    // the keys are sent as the JSON text of ordinals, which KeyPressActivity
                    // parses back.
                    mContext.startActivity(new Intent(mContext, KeyPressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("keysToListen", keysToListen.toString()));
                }
                catch (Exception e)
                {
                    LogUtil.logError("[HID] (listenToKeyPress) failed to start KeyPressActivity, Exception: " + e);
                }
                // The promise stays open and keeps carrying key-press broadcasts until the timeout
                // or "stop".
                return promise;
            }
        }

        // Reached for a null or empty key list (null message) or an unsupported key
        // ("notSupported").
        promise.fail(failureMsg);
        return promise;
    }


    @Override
    public void setServiceMethodsMap()
    {
        // Each IPC request maps to a method name; the name and type arrays below list that
        // method's parameters in order, so they must match the Java signature (JSONArray, then
        // int, for listenToKeyPress).
        mServiceMethodsMap.put(IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "getAvailablePhysicalKeys");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_KEY_PRESS, "listenToKeyPress");

        mNativeMethodParamNames.put("getAvailablePhysicalKeys", new String[0]);
        mNativeMethodParamNames.put("listenToKeyPress", new String[]{"physicalKeys", "durationMs"});

        mNativeMethodParamTypes.put("getAvailablePhysicalKeys", new Class[]{});
        mNativeMethodParamTypes.put("listenToKeyPress", new Class[]{JSONArray.class,int.class});
    }

    @Override
    public void setServiceName()
    {
        // Name under which this service is registered.
        mServiceName = "hid";
    }
}
