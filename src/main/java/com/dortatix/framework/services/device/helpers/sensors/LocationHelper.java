/*
 * Collects one device location and turns it into a JSON result holding country code, region and a
 * reason string, then wakes a thread waiting on a caller-supplied lock. The constructor checks
 * permissions, starts a main-thread countdown, reads which providers are enabled and registers
 * listeners on a private HandlerThread. Whichever comes first, a listener callback or the
 * countdown finishing, goes through handleResult and setJSONParams; the latter writes the shared
 * static AddressValuesObj and notifies the lock. cleanupListeners then unregisters listeners and
 * stops the thread, and returnResult hands the stored object to the waiting caller.
 */
package com.dortatix.framework.services.device.helpers.sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.logging.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>
 * Obtains the device location and resolves its country and region.
 * </b>
 */
public class LocationHelper {

    /**
     * the lock to notify after we get or fail getting the location.
     */
    public final Object object;

    /**
     * Last result written by setJSONParams; static, so it is shared by every instance and replaced
     * on each write.
     */
    public static JSONObject AddressValuesObj;

    /**
     * gps provider.
     */
    public boolean gps_enabled = false;

    /**
     * network provider.
     */
    public boolean network_enabled = false;

    /**
     * passive provider.
     */
    public boolean passive_enabled = false;

    /**
     * Application Context.
     */
    public final Context context;

    /**
     * Set only when the device is below M; then listeners are registered without a runtime
     * permission grant.
     */
    public boolean isLowerThenMarshmellow = false;

    /**
     * True only when both fine and coarse location are granted on M and later; stays false below
     * M, which also makes setJSONParams always notify there.
     */
    public boolean hasPermission = false;

    public final int SDKVersion = Build.VERSION.SDK_INT;

    /**
     * Guards against registering twice and makes cleanupListeners act only once per registration.
     */
    public boolean isListenersWorking = false;

    /**
     * Lazily filled by the posted registration runnable, cleanupListeners or getLastKnownLocation,
     * whichever runs first.
     */
    public LocationManager lm;

    /**
     * Marks that the current result comes from a listener so setJSONParams notifies the lock;
     * setJSONParams resets it after notifying.
     */
    public boolean isCalledFromCallback = false;

    /**
     * timeoutValue the timeout value for getting the location in ms.
     */
    public int timeoutValue = 10000;

    /**
     * receive location updates from the GPS only.
     */
    public final LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Runs on the HandlerThread looper, because the listener was registered from a
            // runnable posted there.
            LogUtil.logDebugAlt("[LocationHelper] onLocationChanged-GPS");
            isCalledFromCallback = true;
            isLocationReceived = true;
            handleResult(location, false, false);
            cleanupListeners();
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }

        @Override
        public void onProviderEnabled(final String provider) {

        }

        @Override
        public void onProviderDisabled(final String provider) {

        }
    };

    /**
     * receive location updates from the Passive only.
     */
    public final LocationListener locationListenerPassive = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Same flow as the GPS listener; the first callback to arrive produces the result and
            // removes all three listeners.
            LogUtil.logDebugAlt("[LocationHelper] onLocationChanged-Passive");
            isCalledFromCallback = true;
            isLocationReceived = true;
            handleResult(location, false, false);
            cleanupListeners();
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }

        @Override
        public void onProviderEnabled(final String provider) {

        }

        @Override
        public void onProviderDisabled(final String provider) {

        }
    };

    /**
     * receive location updates from the Network only.
     */
    public final LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Same flow as the GPS listener; the first callback to arrive produces the result and
            // removes all three listeners.
            LogUtil.logDebugAlt("[LocationHelper] onLocationChanged-Network");
            isCalledFromCallback = true;
            isLocationReceived = true;
            handleResult(location, false, false);
            cleanupListeners();
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }

        @Override
        public void onProviderEnabled(final String provider) {

        }

        @Override
        public void onProviderDisabled(final String provider) {

        }
    };

    public boolean isTimeout = false;

    /**
     * Written on the HandlerThread by a listener and read on the main thread by the countdown;
     * volatile makes the write visible there.
     */
    private volatile boolean isLocationReceived = false;

    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * @param gpsLocation     last known GPS location, or null.
     * @param networkLocation last known network location, or null.
     * @param passiveLocation last known passive location, or null.
     * @return the most recent of the given locations.
     */
    private Location checkMostRecentLocation(final Location gpsLocation, final Location networkLocation, final Location passiveLocation) {
        // Picks the fix with the largest elapsed-realtime stamp, treating a null location as time
        // 0. Example: gps null (0), network 5e9, passive 3e9 gives a max of 5e9, so network is
        // returned.
        Location finalLocation = null;
        long locationGPSTime = 0;
        long locationNetworkTime = 0;
        long locationPassiveTime = 0;
        if (gpsLocation != null) {
            finalLocation = gpsLocation;
            locationGPSTime = finalLocation.getElapsedRealtimeNanos();
        }

        if (networkLocation != null) {
            finalLocation = networkLocation;
            locationNetworkTime = finalLocation.getElapsedRealtimeNanos();
        }

        if (passiveLocation != null) {
            finalLocation = passiveLocation;
            locationPassiveTime = finalLocation.getElapsedRealtimeNanos();
        }

        long mostRecentRealtime = Math.max(Math.max(locationGPSTime, locationNetworkTime), locationPassiveTime);

        // Ties prefer GPS, then network, then passive; if all three are null the max is 0, which
        // equals the GPS time, so null is returned.
        if (mostRecentRealtime == locationGPSTime) {
            return gpsLocation;
        } else if (mostRecentRealtime == locationNetworkTime) {
            return networkLocation;
        } else if (mostRecentRealtime == locationPassiveTime) {
            return passiveLocation;
        } else {
            return finalLocation;
        }
    }

    /**
     * Results feed handleResult, requestLocationUpdates and getLastKnownLocation, so this must run
     * before those.
     */
    private void checkProvidersStatus() {
        this.gps_enabled = this.getProviderStatus(LocationManager.GPS_PROVIDER);
        this.network_enabled = this.getProviderStatus(LocationManager.NETWORK_PROVIDER);
        this.passive_enabled = this.getProviderStatus(LocationManager.PASSIVE_PROVIDER);
        LogUtil.logDebugAlt("[checkProvidersStatus] gps_enabled: " + gps_enabled + " network_enabled: " + network_enabled + " passive_enabled: " + passive_enabled);
    }

    private void cleanupListeners() {
        // Clearing the flag first makes later calls (the countdown after a callback, or a second
        // listener) do nothing.
        if (isListenersWorking) {
            isListenersWorking = false;
            if (lm == null) {
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            // Each provider is removed even if it was never registered; any exception is only
            // logged.
            try {
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
                lm.removeUpdates(locationListenerPassive);
            } catch (Exception e) {
                LogUtil.logDebugAlt("[LocationHelper] failed to cleanupListeners " + e);
            }

            if (handler != null) {
                try {
                    // A null token removes every pending runnable and message on this handler.
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[LocationHelper] Failed to remove callbacks " + e.getClass());
                }
            }
            if (handlerThread != null) {
                try {
                    // Stops the looper the listeners were delivered on; a new registration builds
                    // a fresh thread.
                    handlerThread.quit();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[LocationHelper] Failed to quit handler " + e.getClass());
                }
            }
        }
    }

    /**
     * @param latitude  latitude of the location.
     * @param longitude longitude of the location.
     * @return the country code and the region of the location.
     */
    private String[] getLocationInfo(final double latitude, final double longitude) {
        // Geocoder with an English locale, asking for at most one address.
        final Geocoder gcd = new Geocoder(context, Locale.ENGLISH);
        List<Address> addresses;
        String country = "";
        String districtName = "";
        // Both slots start empty, so an IOException returns country and region as empty strings.
        final String[] locationInfo = {country, districtName};
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (!addresses.isEmpty()) {
                final Address address = addresses.get(0);
                country = address.getCountryCode();
                districtName = address.getAdminArea();
                locationInfo[0] = country;
                locationInfo[1] = districtName;
            }
            // An admin area that is null, empty or the text "null" is replaced by the locality, or
            // by an empty string. If the list was empty, districtName is still empty here, so
            // get(0) throws; that is not an IOException, so it reaches handleResult's catch and
            // the result becomes "error".
            if (districtName == null || districtName.equalsIgnoreCase("") || districtName.equals("null")) {
                districtName = addresses.get(0).getLocality();
                if (districtName != null) {
                    locationInfo[1] = districtName;
                } else {
                    locationInfo[1] = "";
                }
            }

        } catch (final IOException e) {
            LogUtil.logDebugAlt("[LocationHelper] Exception getDistrict " + e);
        }

        return locationInfo;
    }

    /**
     * @param providerName
     * @return the status of the provider.
     */
    private Boolean getProviderStatus(final String providerName) {
        // Below KitKat the provider state is read from secure settings; from KitKat on it comes
        // from LocationManager, and any exception there yields false.
        if (SDKVersion < Build.VERSION_CODES.KITKAT) {
            return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),
                    providerName);
        }
        try {
            final LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                return lm.isProviderEnabled(providerName);
            }
        } catch (final Exception e) {
            LogUtil.logDebugAlt("[LocationHelper] Exception (getProviderStatus): " + e);
            return false;
        }
        return false;
    }

    /**
     * @param location            the received location, or null.
     * @param isMissingPermission whether the location permissions are missing.
     * @param isTimeout           whether the timeout has expired.
     * @return the result object.
     */
    private JSONObject handleResult(final Location location, final boolean isMissingPermission, final boolean isTimeout) {
        // Reasons produced: missingPermission, success, noInternetConnection, timeout,
        // providersDisabled, and error for any exception or unmatched case.
        try {
            // providers are not checked yet when permissions are missing
            if (isMissingPermission) {
                return setJSONParams(false, "", "", "missingPermission");
            }
            // Only GPS and network flags count here; with both off and no location the result is
            // providersDisabled, even when passive is enabled, including on timeout.
            if (gps_enabled || network_enabled || location != null) {
                if (location != null) {
                    if (networkConnectivity()) {
                        final String[] locationInfo = getLocationInfo(location.getLatitude(), location.getLongitude());
                        return setJSONParams(true, locationInfo[0], locationInfo[1], "success");
                    }
                    return setJSONParams(false, "", "", "noInternetConnection");
                } else {
                    // A null location with providers on and no timeout falls through to the final
                    // "error" result.
                    if (isTimeout) {
                        return setJSONParams(false, "", "", "timeout");
                    }
                }
            } else {
                return setJSONParams(false, "", "", "providersDisabled");
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[LocationHelper] failed to handle result " + e);
        }
        return setJSONParams(false, "", "", isMissingPermission ? "missingPermission" : "error");
    }

    /**
     * This method check if we have internet connection or not.
     *
     * @return true according to the connection state that we have.
     */
    private boolean networkConnectivity() {
        // Reverse geocoding needs a connected active network; with no ConnectivityManager or no
        // active network this returns false.
        final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cManager != null ? cManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void requestLocationUpdates() {
        // Listeners are added on a new HandlerThread so their callbacks run on its looper rather
        // than the caller's thread.
        if (!isListenersWorking) {
            handlerThread = new HandlerThread("requestLocationUpdates");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null) {
                        // Each provider is re-checked before registering; minimum time and
                        // distance of 0 ask for every update.
                        if (gps_enabled || network_enabled || passive_enabled) {
                            if (getProviderStatus(LocationManager.GPS_PROVIDER)) {
                                if (hasPermission || isLowerThenMarshmellow) {
                                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                                }
                            }
                            if (getProviderStatus(LocationManager.NETWORK_PROVIDER)) {
                                if (hasPermission || isLowerThenMarshmellow) {
                                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                                }
                            }
                            if (getProviderStatus(LocationManager.PASSIVE_PROVIDER)) {
                                if (hasPermission || isLowerThenMarshmellow) {
                                    lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListenerPassive);
                                }
                            }
                            // Set only when at least one provider flag was on; otherwise
                            // cleanupListeners later does nothing and the thread keeps running.
                            isListenersWorking = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns whatever setJSONParams last stored, from any instance; null until a result is
     * written.
     */
    public static JSONObject returnResult() {
        return AddressValuesObj;
    }

    /**
     * notify requires holding the lock's monitor, hence the synchronized block; it wakes one
     * thread waiting on the lock.
     */
    private void sendOutResult() {
        synchronized (object) {
            object.notify();
        }
    }

    /**
     * @param countryName  name of the country.
     * @param districtName name of the District.
     */
    private JSONObject setJSONParams(final boolean returnResult, final String countryName, final String districtName, final String error) {
        // A new object is built each time, so an earlier reference from returnResult keeps its old
        // values.
        AddressValuesObj = new JSONObject();
        try {

            AddressValuesObj.put("status", returnResult);
            AddressValuesObj.put("country", countryName);
            AddressValuesObj.put("region", districtName);
            AddressValuesObj.put("reason", error);
        } catch (final JSONException e) {
            LogUtil.logDebugAlt("[LocationHelper] failed to set JSONObject params " + e);
        }
        // Below M hasPermission is false, so every result notifies there; on M and later only
        // callback and timeout results notify.
        if (isCalledFromCallback || !hasPermission || isTimeout) {
            isCalledFromCallback = false;
            sendOutResult();
        }
        return AddressValuesObj;
    }

    private void setTimer() {
        // CountDownTimer is started from a main-looper runnable so its callbacks run on the main
        // thread whatever thread built the helper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // the code you want to run on the Main (UI ) thread
                new CountDownTimer(timeoutValue, 1000) {

                    @Override
                    public void onTick(final long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // A listener already produced the result, so the countdown ends without
                        // writing a second one.
                        if (isLocationReceived) {
                            return;
                        }
                        // Setting isTimeout before handleResult makes setJSONParams notify even
                        // though no callback fired.
                        isTimeout = true;
                        handleResult(null, false, true);
                        cleanupListeners();
                    }
                }.start();
            }
        });

    }

    /**
     * @param ctx              application context
     * @param obj              the lock to notify after we get or fail getting the location.
     * @param timeoutValueInMS the timeout value for getting the location in ms.
     */
    public LocationHelper(final Context ctx, final Object obj, final int timeoutValueInMS) {
        // The lock and context are stored first because the permission branch below may already
        // write and signal a result.
        object = obj;
        context = ctx;
        this.timeoutValue = timeoutValueInMS;
        // Runtime permissions exist from M on. Both fine and coarse must be granted; otherwise a
        // "missingPermission" result is written and nothing else is set up (the caller, which
        // holds the lock, does not wait then).
        if (SDKVersion >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                hasPermission = true;
            } else {
                handleResult(null, true, false);
                LogUtil.logDebugAlt("[LocationHelper] Permission Not Granted");
                return;
            }
        } else {
            isLowerThenMarshmellow = true;
        }
        // The countdown starts before providers are read, so timeoutValue also covers provider
        // checks and registration.
        setTimer();
        checkProvidersStatus();
        requestLocationUpdates();
    }

    /**
     * Uses the provider flags from checkProvidersStatus, so only providers enabled at construction
     * are queried; returns null when none have a cached fix.
     */
    public Location getLastKnownLocation() {
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        Location gpsLocation = null;
        Location networkLocation = null;
        Location passiveLocation = null;
        if (gps_enabled) {
            gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (network_enabled) {
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (passive_enabled) {
            passiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        // Returns the newest of the cached fixes, or null when every provider returned null.
        return checkMostRecentLocation(gpsLocation, networkLocation, passiveLocation);
    }
}
