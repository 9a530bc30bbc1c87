/*
 * Location service built on Android's LocationManager and the secure LOCATION_MODE setting.
 * getLocation and getGPSLockStatus both run getLocationForProvider, which checks permission and
 * GPS hardware and may switch LOCATION_MODE so every requested provider is on. It then streams
 * each fix as a position broadcast until a timeout or a stop notification resolves the promise and
 * restores the earlier mode. listenToLocationState streams provider on/off changes through a
 * broadcast receiver until stopped. getLocationState and setLocationState read and write
 * LOCATION_MODE directly.
 */
package com.dortatix.framework.services.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dortatix.framework.services.Service;

import androidx.core.content.ContextCompat;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends Service {

    /**
     * Below API 23 it always returns true. From API 23 on, both fine and coarse location must be
     * granted; either one missing gives false.
     */
    public static boolean checkLocationPermission(Context context) {
        boolean isLocationPermissionGranted = true;

        // check permission for devices from android M and up (Marshmallow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = false;
            }
        }
        return isLocationPermissionGranted;
    }

    /**
     * Checks the system feature list for GPS hardware, not whether GPS is switched on.
     */
    private boolean hasGpsSensor(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns false, not an error, when the system LocationManager is unavailable.
     */
    private Boolean isProvidersEnabled(String providerName, Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(providerName);
        }
        return false;
    }

    /**
     * Asks both the GPS and network providers for fixes; timeout is in milliseconds, and -1 means
     * no timer.
     */
    public Promise getLocation(int timeout) {
        ArrayList<String> providersList = new ArrayList<>();
        providersList.add(LocationManager.GPS_PROVIDER);
        providersList.add(LocationManager.NETWORK_PROVIDER);

        return getLocationForProvider(timeout, providersList);
    }

    @SuppressLint("MissingPermission")
    public Promise getGPSLockStatus(int timeout) {
        ArrayList<String> providersList = new ArrayList<>();
        providersList.add(LocationManager.GPS_PROVIDER);

        return getLocationForProvider(timeout, providersList);
    }

    /**
     * The returned promise stays pending and emits broadcasts while listening. It resolves with
     * null on timeout or on a stop notification, and fails with notSupported, missingPermission or
     * sensorStateOff before any listening starts.
     */
    public Promise getLocationForProvider(final int timeout, ArrayList<String> providersList) {

        final Promise pr = new Promise();
        // True only when this call rewrote LOCATION_MODE; it decides whether the old mode is
        // written back on timeout or stop.
        boolean isLocationStateChanged = false;
        // Holds the mode read before the change so that it can be restored.
        int previousLocationState = 0;

        if (checkLocationPermission(mContext)) {
            if (hasGpsSensor(mContext)) {
                // Iterate on all providersList and make sure they are enabled
                for (String providerItem : providersList) {
                    // A single disabled provider triggers a mode change. Writing LOCATION_MODE
                    // needs the system's secure-settings write access, so a thrown exception or a
                    // false return fails the promise with sensorStateOff.
                    if (!isProvidersEnabled(providerItem, mContext)) { // Check if one of the location providersList is is disabled
                        try {
                            // Reads 0 when the setting is absent. For the new mode, providers
                            // [gps] select LOCATION_MODE_SENSORS_ONLY, while [gps, network] select
                            // LOCATION_MODE_HIGH_ACCURACY.
                            previousLocationState = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);

                            // Get current enabled providersList and change the state to contain all of them (not only GPS)
                            int stateToSet = (providersList.size() == 1 && providersList.get(0).equalsIgnoreCase(LocationManager.GPS_PROVIDER)) ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY : Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                            isLocationStateChanged = Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, stateToSet);
                        } catch (Exception err) {
                            LogUtil.logError("[Location] (getGPSLockStatus) failed to change location state " + err);
                        }
                        if (!isLocationStateChanged) {
                            pr.fail("sensorStateOff");
                            return pr;
                        }
                    }
                }

                // Final copies, because the listener, the timer task and the stop handler all
                // capture them.
                final boolean finalIsLocationStateChanged = isLocationStateChanged;
                final int finalLocationMode = previousLocationState;

                // Each non-null fix is broadcast as {name: position, data: {longitude, latitude,
                // altitude, accuracy}}. The promise is not resolved here, so many fixes can be
                // delivered.
                final LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(android.location.Location location) {
                        if (location != null) {
                            try {
                                JSONObject notificationData = new JSONObject();
                                JSONObject positionNotification = new JSONObject();
                                notificationData.put("longitude", location.getLongitude());
                                notificationData.put("latitude", location.getLatitude());
                                notificationData.put("altitude", location.getAltitude());
                                notificationData.put("accuracy", location.getAccuracy());

                                positionNotification.put("name", "position").put("data", notificationData);
                                pr.broadcast(positionNotification);
                            } catch (Exception err) {
                                LogUtil.logError("[Location] (onLocationChanged) failed to add location to result " + err);
                            }
                        }
                    }

                    // Provider status and enable/disable callbacks are ignored; only fixes are
                    // reported.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };

                final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // Single-thread scheduler used only for the timeout task. The stop handler shuts
                // it down with shutdownNow, which cancels a pending timeout so it cannot resolve
                // the promise a second time.
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                // With timeout -1 nothing is scheduled, and only a stop notification ends the
                // session.
                if (timeout != -1) {
                    testTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // shutdown inside the running task lets this task finish and then
                            // frees the executor thread.
                            testTimer.shutdown();
                            try {
                                // remove handler and stop location listeners when timeout reached
                                if (locationManager != null && locationListener != null) {
                                    locationManager.removeUpdates(locationListener);
                                }
                                // The promise resolves before the old LOCATION_MODE is written
                                // back; a failed restore is only logged.
                                pr.succeed(null);
                                // Fallback state, only if state has changed
                                if (finalIsLocationStateChanged) {
                                    Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, finalLocationMode);
                                }
                            } catch (Exception err) {
                                LogUtil.logError("[Location] (getGPSLockStatus) failed to report timeout " + err);
                            }
                        }
                    }, timeout, TimeUnit.MILLISECONDS);
                }

                // Only providers that are enabled at this point, after any mode change above, are
                // subscribed. Updates come at most every 1000 ms, with no minimum distance, and
                // callbacks run on the main looper.
                for (String locationProvider : providersList) {
                    if (isProvidersEnabled(locationProvider, mContext) && locationManager != null) {
                        locationManager.requestLocationUpdates(locationProvider, 1000, 0, locationListener, Looper.getMainLooper());
                    }
                }

                // Notifications arrive as {notification: {name: ...}}. Only stop acts: it removes
                // updates, cancels the timer, resolves with null and restores the mode. Other
                // names are ignored, and a malformed object is logged.
                pr.addHandler(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object param) {
                        JSONObject paramObject = (JSONObject) param;
                        try {
                            JSONObject notification = paramObject.getJSONObject("notification");
                            if (notification.getString("name").equals("stop")) {
                                if (locationManager != null) {
                                    locationManager.removeUpdates(locationListener);
                                }
                                if (testTimer != null && !testTimer.isShutdown()) {
                                    testTimer.shutdownNow();
                                }
                                pr.succeed(null);
                                // Fallback state, only if state has changed
                                if (finalIsLocationStateChanged) {
                                    Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, finalLocationMode);
                                }
                            }
                        } catch (JSONException err) {
                            LogUtil.logError("[Location] (getGPSLockStatus) (onTrigger) Exception " + err);
                        }
                    }
                });
            } else {
                pr.fail("notSupported");
                return pr;
            }
        } else {
            // Without permission, a device that lacks GPS hardware still reports notSupported
            // rather than missingPermission.
            pr.fail(!hasGpsSensor(mContext) ? "notSupported" : "missingPermission");
            return pr;
        }
        return pr;
    }

    /**
     * Resolves with the raw LOCATION_MODE integer, or 0 when the setting is absent; a read that
     * throws fails the promise with null.
     */
    public Promise getLocationState() {
        Promise pr = new Promise();
        int locationMode = 0;

        try {
            try {
                locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            } catch (Exception err) {
                pr.fail(null);
                LogUtil.logError("[Location] (getLocationState) Failed to get Location mode " + err);
                return pr;
            }
            pr.succeed(locationMode);
        } catch (Exception err) {
            LogUtil.logError("[Location] (getLocationState) failed to put result in JSON " + err);
        }

        return pr;
    }

    public Promise listenToLocationState() {
        Promise pr = new Promise();

        // Only intents whose action is PROVIDERS_CHANGED produce output. The receiver re-queries
        // GPS and network and broadcasts {name: locationState, data: {enabled: gps or network}}.
        final BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
                    // Make sure to (re)query the location providers
                    // Get current state
                    LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locManager != null) {
                        boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        try {
                            JSONObject notificationData = new JSONObject();
                            JSONObject positionNotification = new JSONObject();
                            positionNotification.put("name", "locationState").put("data", notificationData.put("enabled", gpsEnabled || networkEnabled));
                            pr.broadcast(positionNotification);
                        } catch (JSONException err) {
                            LogUtil.logError("[Location] (listenToLocationState) failed to send event " + err);
                        }
                    }
                }
            }
        };

        // A stop notification unregisters the receiver and resolves with null; an unregister error
        // is logged, not passed on.
        pr.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object param) {
                JSONObject paramObject = (JSONObject) param;
                try {
                    JSONObject notification = paramObject.getJSONObject("notification");
                    if (notification.getString("name").equals("stop")) {
                        try {
                            mContext.unregisterReceiver(gpsSwitchStateReceiver);
                        } catch (Exception err) {
                            LogUtil.logError("[Location] (listenToLocationState) unregisterReceiver in stop event Exception: " + err);
                        }
                        pr.succeed(null);
                    }
                } catch (JSONException err) {
                    LogUtil.logError("[Location] (listenToLocationState) (onTrigger) Exception " + err);
                }
            }
        });
        // Registered for both action strings, though onReceive reacts only to PROVIDERS_CHANGED;
        // registration comes after the stop handler is attached.
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        mContext.registerReceiver(gpsSwitchStateReceiver, filter);

        return pr;
    }

    /**
     * Writes state straight into LOCATION_MODE and resolves with the boolean putInt returns. A
     * thrown exception, such as missing secure-settings access, fails the promise with null
     * instead.
     */
    public Promise setLocationState(int state) {
        Promise pr = new Promise();
        boolean isStateChanged = false;

        try {
            try {
                isStateChanged = Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, state);
            } catch (Exception err) {
                pr.fail(null);
                LogUtil.logError("[Location] (changeLocationState) failed to change location status " + err);
                return pr;
            }
            pr.succeed(isStateChanged);
        } catch (Exception err) {
            LogUtil.logError("[Location] (changeLocationState) failed to put result in JSON " + err);
        }

        return pr;
    }

    @Override
    public void setServiceName() {
        mServiceName = "location";
    }

    @Override
    public void setServiceMethodsMap() {
        // Request codes come from this package's IPC.request. getGPSLockStatus and getLocation
        // expose their int timeout under the name durationMs.
        mServiceMethodsMap.put(IPC.request.GET_LOCATION_STATE, "getLocationState");
        mServiceMethodsMap.put(IPC.request.SET_LOCATION_STATE, "setLocationState");
        mServiceMethodsMap.put(IPC.request.GET_GPS_LOCK_STATUS, "getGPSLockStatus");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_LOCATION_STATE, "listenToLocationState");
        mServiceMethodsMap.put(IPC.request.GET_LOCATION, "getLocation");

        mNativeMethodParamNames.put("getLocationState", new String[]{});
        mNativeMethodParamNames.put("setLocationState", new String[]{"state"});
        mNativeMethodParamNames.put("getGPSLockStatus", new String[]{"durationMs"});
        mNativeMethodParamNames.put("listenToLocationState", new String[]{});
        mNativeMethodParamNames.put("getLocation", new String[]{"durationMs"});

        mNativeMethodParamTypes.put("getLocationState", new Class[]{});
        mNativeMethodParamTypes.put("setLocationState", new Class[]{int.class});
        mNativeMethodParamTypes.put("getGPSLockStatus", new Class[]{int.class});
        mNativeMethodParamTypes.put("listenToLocationState", new Class[]{});
        mNativeMethodParamTypes.put("getLocation", new Class[]{int.class});
    }
}
