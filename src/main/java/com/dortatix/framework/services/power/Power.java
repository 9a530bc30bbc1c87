package com.dortatix.framework.services.power;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.bridge.Promise;
import app.logging.LogUtil;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Power extends Service {

    /**
     * Returns whether (true/false) the device is in power save mode.
     *
     * @return Promise that will hold the result - true, if in power save mode, false otherwise
     */
    public Promise isPowerSaveModeEnabled() {
        Promise powerSaveMode = new Promise();
        // A missing PowerManager is reported as "not in power save mode" rather than as a failure.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        powerSaveMode.succeed(pm != null && pm.isPowerSaveMode());
        return powerSaveMode;
    }


    /**
     * Returns whether the device is charging and which power source it is plugged into.
     *
     * @return Promise that will hold the result - a JSON object with "isCharging" and "pluggedSource"
     * ("ac", "usb", "wireless" or "unknown"); fails if the battery state is not available
     */
    public Promise getChargingState() {
        Promise chargingStatePromise = new Promise();
        try {
            if (mContext != null) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // With a null receiver this only reads the sticky battery intent and registers
                // nothing, so there is nothing to unregister later.
                Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
                if (batteryStatus != null) {
                    // The -1 defaults cover missing extras. They give "unknown" and not charging.
                    // An unplugged device (plugged 0) is also "unknown".
                    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A full battery still counts as charging, because the device stays on
                    // external power.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                    String pluggedStatus;
                    switch (plugged) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            pluggedStatus = "ac";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            pluggedStatus = "usb";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            pluggedStatus = "wireless";
                            break;
                        default:
                            pluggedStatus = "unknown";
                    }

                    chargingStatePromise.succeed(
                            new JSONObject()
                                    .put("isCharging", isCharging)
                                    .put("pluggedSource", pluggedStatus));

                    // Only a built result returns here. A missing context, a missing sticky intent
                    // or an exception falls through to the failure below.
                    return chargingStatePromise;
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[Power] (getChargingState) Exception " + e);
        }

        // The failure carries no reason, so callers cannot tell the three cases apart.
        chargingStatePromise.fail(null);
        return chargingStatePromise;
    }


    /**
     * Listens to charging state changes and broadcasts a "batteryCharge" event on each change,
     * until a "stop" notification is received. Fails with "notSupported" on API level 23 and below.
     *
     * @return Promise that will broadcast the charging state events
     */
    public Promise listenToBatteryChargingState() {
        final Promise chargingStatePromise = new Promise();

        // The check is strictly greater than M, so API level 23 itself also gets "notSupported".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            // create broadcast receiver
            BroadcastReceiver chargingStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ((intent.getAction() != null && intent.getAction().equals(BatteryManager.ACTION_CHARGING)) ||
                            (intent.getAction().equals(BatteryManager.ACTION_DISCHARGING))) {
                        // Both actions send the same event. The value is read from BatteryManager
                        // at that moment, not taken from which action arrived.
                        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                        try {
                            chargingStatePromise.broadcast(
                                    new JSONObject()
                                            .put("name", "batteryCharge")
                                            .put("data", new JSONObject().put("charging", bm != null && bm.isCharging())));
                        } catch (JSONException e) {
                            LogUtil.logError("[Power] (listenToBatteryChargingState) failed to send event " + e);
                        }
                    }
                }
            };

            // create callback for stop-event
            chargingStatePromise.addHandler(new Promise.Callback() {
                @Override
                public void onTrigger(Object notification) {
                    try {
                        JSONObject jsonNotification = ((JSONObject) notification).getJSONObject("notification");
                        if (jsonNotification.getString("name").equals("stop")) {
                            try {
                                // The receiver is unregistered before the promise completes, so no
                                // events follow the success. If the receiver is already gone, for
                                // example after a second "stop", the error is logged and success
                                // is still sent.
                                mContext.unregisterReceiver(chargingStateReceiver);
                            } catch (Exception e) {
                                LogUtil.logError("[Power] (listenToBatteryChargingState) unregisterReceiver in stop event Exception: " + e);
                            }
                            chargingStatePromise.succeed(null);
                        }

                    } catch (JSONException ex) {
                        LogUtil.logError("[Power] (listenToBatteryChargingState) (onTrigger) Exception: " + ex);
                    }
                }
            });

            // add filters to broadcast and register
            IntentFilter filter = new IntentFilter();
            filter.addAction(BatteryManager.ACTION_CHARGING);
            filter.addAction(BatteryManager.ACTION_DISCHARGING);
            // The receiver is registered last, once the stop handler is attached.
            mContext.registerReceiver(chargingStateReceiver, filter);
        } else {
            chargingStatePromise.fail("notSupported");
        }


        return chargingStatePromise;
    }

    /**
     * Listens to power save mode changes and broadcasts a "powerSaveMode" event on each change,
     * until a "stop" notification is received.
     *
     * @return Promise that will broadcast the power save mode events
     */
    public Promise listenToPowerSaveModeState() {
        final Promise powerSaveModePromise = new Promise();

        // create broadcast receiver
        BroadcastReceiver powerSaverChangeReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    // Each event reports the current state from PowerManager. A missing manager
                    // reports false.
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    try {
                        powerSaveModePromise.broadcast(
                                new JSONObject()
                                        .put("name", "powerSaveMode")
                                        .put("data", new JSONObject().put("enabled", pm != null && pm.isPowerSaveMode())));
                    } catch (JSONException e) {
                        LogUtil.logError("[Power] (listenToPowerSaveModeState) failed to send event " + e);
                    }
                }
            }
        };

        // create callback for stop-event
        powerSaveModePromise.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object notification) {
                try {
                    JSONObject jsonNotification = ((JSONObject) notification).getJSONObject("notification");
                    if (jsonNotification.getString("name").equals("stop")) {
                        try {
                            mContext.unregisterReceiver(powerSaverChangeReceiver);
                        } catch (Exception e) {
                            LogUtil.logError("[Power] (listenToPowerSaveModeState) unregisterReceiver in stop event Exception: " + e);
                        }
                        powerSaveModePromise.succeed(null);
                    }

                } catch (JSONException ex) {
                    LogUtil.logError("[Power] (listenToPowerSaveModeState) (onTrigger) Exception: " + ex);
                }
            }
        });

        // add filters to broadcast and register the receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        mContext.registerReceiver(powerSaverChangeReceiver, filter);
        return powerSaveModePromise;
    }

    /**
     * Sets the battery saver state, if the WRITE_SECURE_SETTINGS permission is granted.
     *
     * @return Promise that will hold true, if the state was set, false otherwise;
     * fails with "missingPermission" if the permission is not granted
     */
    public Promise setBatterySaveModeState(boolean enable) {
        Promise setStatePromise = new Promise();

        // The permission is checked before any settings write, so a missing permission fails
        // rather than returning false.
        if (!PermissionManager.isWriteSecureSettingsGranted(mContext)) {
            setStatePromise.fail("missingPermission");
            return setStatePromise;

        }

        boolean result = false;
        try {
            // The value written is 1 for enable and 0 for disable. A rejected write or a thrown
            // exception gives false, and the promise still succeeds, so callers must check the
            // value.
            result = Settings.Global.putInt(
                    mContext.getContentResolver(),
                    "low_power",
                    (enable) ? 1 : 0
            );
        } catch (Exception e) {
            LogUtil.logError("[Power] (setBatterySaveModeState) failed to set state to powerSaveMode, Exception: " + e);
        }
        setStatePromise.succeed(result);
        return setStatePromise;

    }

    @Override
    public void setServiceName() {
        mServiceName = "power";
    }

    @Override
    public void setServiceMethodsMap() {
        //Requests
        mServiceMethodsMap.put(IPC.request.GET_CHARGING_STATE, "getChargingState");
        mServiceMethodsMap.put(IPC.request.IS_POWER_SAVE_MODE_ENABLED, "isPowerSaveModeEnabled");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, "listenToPowerSaveModeState");
        mServiceMethodsMap.put(IPC.request.SET_BATTERY_SAVE_MODE_STATE, "setBatterySaveModeState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_CHARGING_STATE, "listenToBatteryChargingState");


        //NativeRequests Arguments
        mNativeMethodParamNames.put("getChargingState", new String[]{});
        mNativeMethodParamNames.put("isPowerSaveModeEnabled", new String[]{});
        mNativeMethodParamNames.put("listenToPowerSaveModeState", new String[]{});
        mNativeMethodParamNames.put("setBatterySaveModeState", new String[]{"enable"});
        mNativeMethodParamNames.put("listenToBatteryChargingState", new String[]{});

        //NativeRequests Types
        mNativeMethodParamTypes.put("getChargingState", new Class[]{});
        mNativeMethodParamTypes.put("isPowerSaveModeEnabled", new Class[]{});
        mNativeMethodParamTypes.put("listenToPowerSaveModeState", new Class[]{});
        mNativeMethodParamTypes.put("setBatterySaveModeState", new Class[]{boolean.class});
        mNativeMethodParamTypes.put("listenToBatteryChargingState", new Class[]{});

    }
}
