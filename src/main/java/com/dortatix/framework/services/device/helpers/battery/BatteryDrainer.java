/*
 * Runs a timed battery-drain test. It turns on a chosen set of power consumers: Bluetooth with
 * discovery, full screen brightness, a busy CPU thread, the rear torch, continuous vibration and
 * location updates from every enabled provider. The constructor reads a JSON config, starts a
 * one-shot timer and then starts each enabled drain. The timer, a power-connected broadcast or an
 * outside call to abortBatteryDrainer each lead to closeResources and then the onFinish callback.
 * The boolean flags set from the config are shared state: closeResources reads them to decide what
 * to release, and the saved brightness fields hold the values it writes back.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.SurfaceView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.Connectivity.BluetoothHandler;

import androidx.core.content.ContextCompat;

import app.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryDrainer
{
    /**
     * The three drain flags start true, but the constructor always overwrites them, either from
     * the config or with false. mShouldToggleFlash is set only on the camera2 torch path, and
     * closeResources uses it to turn the torch off the same way.
     */
    public boolean mVibration = true, mGPS = true, mBluetooth = true, mShouldToggleFlash;
    /**
     * Volatile because the CPU loop reads it on its own executor thread while closeResources sets
     * it from the timer thread or a receiver callback.
     */
    public volatile boolean bIsTestFinish;
    /**
     * Set once listeners are registered. It blocks a second registration in requestLocationUpdates
     * and tells closeResources there are listeners to remove.
     */
    public boolean isLocationListenersWorking = false;
    /**
     * Test length in milliseconds. The constructor replaces a zero or negative value with 60000.
     */
    public int mTestDuration;
    /**
     * Brightness mode and value read before forcing maximum brightness, then written back by
     * closeResources.
     */
    public int currentBrightnessMode, currentBrightnessValue;
    /**
     * Legacy camera, opened only below API 23 to hold the torch on through a preview, and released
     * in closeResources.
     */
    public Camera mCamera;
    public Runnable mOnFinish;
    public LocationManager locationManager = null;
    public List<LocationListener> locationLiseners = null;    // GPS to obtain location data.
    public Vibrator mVibrator;
    /**
     * One-shot executor that runs closeResources and the callback after mTestDuration.
     * closeResources shuts it down, which drops the pending task when an abort comes first.
     */
    public ScheduledExecutorService testTimer;
    /**
     * Receiver for ACTION_POWER_CONNECTED, so plugging in a charger aborts the test. It is
     * unregistered in closeResources.
     */
    public BroadcastReceiver mConnectedReceiverFromUsb = null;

    // These determine which resources should be used/open.
    public boolean mScreenBrightness = true;     // For controlling screen's brightness.
    /**
     * Like the other drain flags, mScreenBrightness and mRearFlash are read again in
     * closeResources to pick what to restore.
     */
    public boolean mRearFlash = true;

    /**
     * <b>Ctor</b>
     * Reads the draining elements and starts the enabled drains, or aborts when none are given.
     */
    public BatteryDrainer(Context context, int duration, JSONArray specificDrainingElements, Runnable onFinish)
    {
        // Kept local because the CPU thread stops by polling bIsTestFinish, so closeResources
        // needs no flag for it.
        boolean cpuExhaustion = false;
        mOnFinish = onFinish;

        // Registered before the config is parsed, so even the no-config abort path has a receiver
        // to unregister.
        initPowerConnectionListener(context);

        JSONObject drainingElemetns = null;
        // Scans every entry for one whose "key" is "drainingElements". If several match, the last
        // one wins. Entries without a key or an object value are logged and skipped, and a null
        // array gives zero passes.
        for (int i = 0; specificDrainingElements != null && i < specificDrainingElements.length(); i++)
        {
            try
            {
                if (specificDrainingElements.getJSONObject(i).getString("key").equals("drainingElements"))
                {
                    drainingElemetns =  specificDrainingElements.getJSONObject(i).getJSONObject("value");
                }
            }
            catch (Exception e)
            {
                LogUtil.logError("[BatteryDrainer] failed to get drainingElements " + e);
            }
        }

        // A missing config aborts at once. Inside the config, any key that is absent or not a
        // boolean reads as false, so an empty object starts no drains but still runs the timer.
        if (null != drainingElemetns) {
            cpuExhaustion = getSpecificValueForKeyFromJSON(drainingElemetns, "cpuExhaustion");
            mScreenBrightness = getSpecificValueForKeyFromJSON(drainingElemetns, "screenBrightness");
            mRearFlash = getSpecificValueForKeyFromJSON(drainingElemetns, "rearFlash");
            mVibration = getSpecificValueForKeyFromJSON(drainingElemetns, "vibration");
            mGPS = getSpecificValueForKeyFromJSON(drainingElemetns, "gps");
            mBluetooth = getSpecificValueForKeyFromJSON(drainingElemetns, "bluetooth");
            // Example: a duration of 0 or -5 becomes 60000 ms, and 30000 stays 30000.
            mTestDuration = duration <= 0 ? 60000 : duration;
            // The timer is started before the drains, so their start-up time counts toward the
            // test length.
            initTestTimer(context);

            // Usage of resources.
            if (mBluetooth) {
                activateBluetooth(context, true);
            }

            if (mScreenBrightness) {
                initCurrBrightness(context);
            }

            if (cpuExhaustion) {
                overloadCpu();
            }

            if (mRearFlash) {
                activateFlash(context);
            }

            if (mVibration) {
                activateVibrator(context);
            }

            if (mGPS) {
                this.locationManager = activateGPS(context, locationManager);
            }
        }
        else{
            // Flags are cleared so closeResources touches none of the drains. testTimer is still
            // null, so only the receiver is unregistered, and onFinish runs before the constructor
            // returns.
            mVibration = mGPS = mBluetooth = mScreenBrightness = mRearFlash = false;
            abortBatteryDrainer(context);
        }
    }

    @SuppressLint("MissingPermission")
    private void activateBluetooth(final Context context, boolean isON) {

        // On API 31 and up, both runtime permissions are needed. Missing either one skips
        // Bluetooth for turning it on and for turning it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.logError("[BatteryDrainer] (activateBluetooth) missing bluetooth permission, ignoring bluetooth");
                return;
            }
        }

        // A null adapter means the device has no Bluetooth, and nothing is done.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null){
            if (isON){
                // The adapter is switched on only when it is off. Discovery starts inside the
                // callback, only after BluetoothHandler reports success, so an adapter that was
                // already on gets no discovery here.
                if (!mBluetoothAdapter.isEnabled()){
                    BluetoothHandler.getInstance(context).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback() {
                        @Override
                        public void onResult(boolean isOn) {
                            if (isOn){
                                mBluetoothAdapter.startDiscovery();
                            }
                            else{
                                LogUtil.logError("[BatteryDrainer] (activateBluetooth) Couldn't enable bluetooth");
                            }
                        }
                    });
                }
            }
            else{
                // Discovery is cancelled first, then the adapter is switched off through
                // BluetoothHandler. A failed result is only logged.
                mBluetoothAdapter.cancelDiscovery();
                BluetoothHandler.getInstance(context).setBluetoothState(false, new BluetoothHandler.BluetoothResultCallback() {
                    @Override
                    public void onResult(boolean isOff) {
                        if (!isOff){
                            LogUtil.logError("[BatteryDrainer] (activateBluetooth) Couldn't disable bluetooth");
                        }
                    }
                });

            }
        }
    }

    private void activateFlash(Context mContext){
        //for sdk version 23 and above, use method to toggle flash
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(true, mContext);
            mShouldToggleFlash = true;
        }
        else {
            try {
                // If no camera can be opened, the flash step is skipped and mCamera stays null.
                mCamera = Camera.open();
            }
            catch (Exception e){
                LogUtil.logError("[BatteryDrainer] Error activating flash for android 5 and below: " + e);
                return;
            }
            if (deviceHasFlash(mContext)) {
                try {
                    // The preview needs a display target before CameraFlash5Under starts it, so a
                    // SurfaceView holder with the surface callback is attached first.
                    CameraSurfaceCallback surfaceCallback = new CameraSurfaceCallback(mCamera);
                    SurfaceView mPreview = new SurfaceView(mContext);
                    mPreview.getHolder().addCallback(surfaceCallback);
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                    CameraFlash5Under(mContext);
                } catch (Exception e) {
                    LogUtil.logError("[BatteryDrainer] Error activating flash: " + e);
                }
            }
        }
    }

    private void toggleFlashAboveMarshmallow (boolean isON, Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
                // setTorchMode is looked up by reflection and called with the camera id and the
                // on/off flag.
                Method setTorchModeMethod = cameraManager.getClass().getMethod("setTorchMode", String.class, boolean.class);

                // A null id means no back-facing camera was found, and the torch is left alone.
                String myCamera = getRearCameraId(context);
                if (myCamera != null ){
                    CameraCharacteristics camCharacteristics = cameraManager.getCameraCharacteristics(myCamera);
                    if (camCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)){
                        setTorchModeMethod.invoke(cameraManager, myCamera, isON);
                    }
                    else{
                        LogUtil.logDebugAlt("[BatteryDrainer][toggleFlashAboveMarshmallow] Device doesn't have flash");
                    }
                }
            }
            catch (Exception e){
                // Any failure, such as a missing service or a camera access error, is logged at
                // debug level and leaves the torch as it was.
                LogUtil.logDebugAlt("[BatteryDrainer][toggleFlashAboveMarshmallow] Exception: " + e);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private LocationManager activateGPS(Context context, LocationManager mangaer) {
        boolean bHasPermission = true;

        // Below API 23 permissions are granted at install, so the check is skipped. From API 23,
        // both fine and coarse location must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                bHasPermission = false;
                LogUtil.logDebugAlt("[BatteryDrainer] Location permission not granted");
            }
        }

        if (bHasPermission){
            // The parameter is reassigned and returned. The constructor stores the result, so
            // locationManager stays null when permission is missing.
            mangaer = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (null != mangaer)
            {
                // The returned list is kept so closeResources can remove each listener.
                locationLiseners = requestLocationUpdates(mangaer, true, null);
            }
        }
        return mangaer;
    }

    private void activateVibrator(Context context) {
        // Repeat index 0 in both calls below loops the pattern from its start until closeResources
        // calls cancel.
        long pattern[] = {500, 500};   // 0 is wait time, 1 is vibration length.
        // On API 26 and up, each timing is paired with an amplitude, so both 500 ms segments run
        // at full strength 255. The legacy call ignores this array and treats the first entry as a
        // pause.
        int amplitudes[] = {255, 255};

        // Vibration requires a permission:
        // <uses-permission android:name="android.permission.VIBRATE"></uses-permission>)
        mVibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);

        // Null when the device exposes no vibrator service.
        if (mVibrator != null) {
            // Amplitudes are supported from Oreo (api level 26).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                VibrationEffect vibe = VibrationEffect.createWaveform(pattern, amplitudes, 0);
                mVibrator.vibrate(vibe);
            }
            else
            {
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    /**
     * This method should be used when test is finished.
     */
    private void closeResources(Context context) {
        //stop the timer
        if (null != testTimer)
        {
            // shutdownNow drops the pending finish task, so an early abort is not followed by a
            // second close and callback from the timer.
            if (!testTimer.isShutdown())
            {
                testTimer.shutdownNow();
            }
        }

        // Indicates that the test had finished, used by cpuExhaustion.
        bIsTestFinish = true;

        // Location liseners needs to be unregistered.
        if (mGPS && isLocationListenersWorking) {
            // Listeners are removed only if they were registered. The off call returns null, which
            // is ignored.
            if (locationManager != null) {
                requestLocationUpdates(locationManager, false, locationLiseners);
            }
        }

        if (mBluetooth) {
            // Goes through the same permission check as turning Bluetooth on.
            activateBluetooth(context, false);
        }

        // Turn off flash.
        if (mRearFlash) {
            // The camera2 path switches the torch off by camera id. The legacy path stops the
            // preview and releases the camera, which turns its torch off and frees the camera.
            if (mShouldToggleFlash && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleFlashAboveMarshmallow(false, context);
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
        }

        // Restore screen's brightness settings.
        if (mScreenBrightness) {
            // Mode is restored before value. Each write has its own try, so if one fails
            // (Settings.System writes need the WRITE_SETTINGS grant) the other is still attempted.
            try {
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        currentBrightnessMode);
            } catch (Exception e) {
                LogUtil.logError("[BatteryDrainer] Failed to set brightness mode " + e);
            }

            try {
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                        currentBrightnessValue);
            } catch (Exception e) {
                LogUtil.logError("[BatteryDrainer] Failed to set brightness value " + e);
            }
        }

        if (mVibration) {
            if (mVibrator != null) {
                // Cancelling stops the repeating waveform. Clearing the field makes a second close
                // skip this step.
                mVibrator.cancel();
                mVibrator = null;
            }
        }

        //unregister the usb power connection receiver
        try
        {
            // Throws if the receiver is already unregistered, for example on a second close. The
            // exception is caught and logged.
            context.unregisterReceiver(mConnectedReceiverFromUsb);
        }
        catch (Exception e)
        {
            LogUtil.logError("[BatteryDrainer] failed to unregister usb connection Receiver " + e);
        }
    }

    /**
     * Sets the legacy camera to torch mode and starts the preview, which lights the LED. Flash
     * support is checked again, and any failure is logged.
     */
    @SuppressWarnings("deprecation")
    private void CameraFlash5Under(Context ctx) {
        try {
            if (deviceHasFlash(ctx)) {
                Parameters params = mCamera.getParameters();
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);
                if(android.os.Build.MANUFACTURER.equalsIgnoreCase("lge"))
                {
                    // When the manufacturer string matches, a SurfaceTexture built with texture
                    // name 0 is set as the preview target before the preview starts.
                    mCamera.setPreviewTexture(new SurfaceTexture(0));
                }
                mCamera.startPreview();
            }
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainer] Error starting flash under 5: " + e);
        }
    }

    /**
     * Reports a flash only when the camera is open, reports a current flash mode, lists at least
     * one mode other than "off" alone, and the system has FEATURE_CAMERA_FLASH. Example: supported
     * modes ["off"] gives false.
     */
    @SuppressWarnings("deprecation")
    private boolean deviceHasFlash(Context ctx) {
        if (null == mCamera)
        {
            return false;
        }
        Parameters params = mCamera.getParameters();
        if (null == params.getFlashMode())
        {
            return false;
        }
        else
        {
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            if (null == supportedFlashModes || supportedFlashModes.isEmpty()
                    || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Parameters.FLASH_MODE_OFF)))
            {
                return false;
            }
        }
        return ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * A null object, a missing key or a value that is neither a boolean nor the string
     * "true"/"false" all give false. Any drain not set true in the config stays off.
     */
    private boolean getSpecificValueForKeyFromJSON(JSONObject jsonObject, String key) {
        boolean res = false;
        try {
            if (jsonObject != null) {
                res = jsonObject.getBoolean(key);
            }
        } catch (Exception e) {
            LogUtil.logError("[getSpecificValueForKeyFromJSON] failed to find value in jsonObject " + e);
        }
        return res;
    }

    /**
     * Gets rear camera Id using camera characteristics.
     */
    private String getRearCameraId(Context context) {
        // Returns the first camera id whose LENS_FACING is back. A camera whose characteristics
        // cannot be read is skipped. Returns null when no camera matches or the id list fails.
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                String[] cameraIdArr = cameraManager.getCameraIdList();
                for (String id : cameraIdArr) {
                    CameraCharacteristics characteristics = null;
                    try {
                        characteristics = cameraManager.getCameraCharacteristics(id);
                    } catch (CameraAccessException e) {
                        LogUtil.logError("[BatteryDrainer][getRearCameraId] Exception: " + e);
                    }

                    if (characteristics != null) {
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {

                            return id;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                LogUtil.logError("[BatteryDrainer][getRearCameraId] Exception: " + e);
            }
        }
        return null;
    }

    /**
     * Initialize and get the current brightness of the screen.
     */
    private void initCurrBrightness(Context context) {
        try {
            // Value is read before mode. If either read throws, the outer catch skips every write
            // and the saved fields keep their defaults.
            currentBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            currentBrightnessMode = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);

            // Automatic mode is switched to manual so the system's adaptive brightness cannot
            // override the fixed value set next.
            if (currentBrightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                try {
                    android.provider.Settings.System.putInt(context.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } catch (Exception e) {
                    LogUtil.logError("[BatteryDrainer] Exception: " + e);
                }
            }

            try {
                // 255 is the top of the 0–255 SCREEN_BRIGHTNESS range.
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception e) {
                LogUtil.logError("[BatteryDrainer] Exception: " + e);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[BatteryDrainer] initCurrBrightness Exception: " + e);
        }
    }

    /**
     * Update left over resources. Should be used on some events (app pause, test paused, etc).
     */
    public void abortBatteryDrainer(Context context) {
        // Also called by the power receiver and by the constructor when there is no config.
        // Resources are released before the callback runs.
        closeResources(context);
        notifyFinish();
    }

    /**
     * Notifies the initiating test that the [DrainTest] has finished.
     */
    private void notifyFinish() {
        // Runs on whichever thread ended the test: the timer executor, the main thread for the
        // receiver, or the constructor's caller.
        if (null != mOnFinish)
            mOnFinish.run();
    }

    /**
     * A thread with infinite loop.
     */
    private void overloadCpu() {
        // In int arithmetic, i*i never exceeds Long.MAX_VALUE, so each pass takes a square root.
        // Trace: 0→0→1, 1→1→2, 2→1→2. i cycles between 1 and 2, spending CPU on sqrt, and the loop
        // ends only when bIsTestFinish turns true.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    int i = 0;
                    while (bIsTestFinish == false && i < Long.MAX_VALUE) {
                        if (i * i <= Long.MAX_VALUE) {
                            i = (int) Math.sqrt(i);
                        }
                        i++;
                    }
                } catch (Exception e) {
                    LogUtil.logError("[BatteryDrainer] overloadCpu Exception: " + e);
                }
            }
        };

        // Start thread.
        ScheduledExecutorService threadThatUpdatesProgress = Executors.newSingleThreadScheduledExecutor();
        // Starts the loop 100 ms later on a new single-thread executor that is not kept in a
        // field. The bIsTestFinish check inside the loop is what ends the work.
        threadThatUpdatesProgress.schedule(r, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Inits (or stops) location providers work.
     */
    @SuppressLint("MissingPermission")
    private List<LocationListener> requestLocationUpdates(LocationManager locationManager, boolean turnOn, List<LocationListener> locationLiseners)
    {
        List<LocationListener> returnList = null;

        // Registration runs only while no listeners are active, so a second call with turnOn does
        // nothing and returns null.
        if (turnOn && !this.isLocationListenersWorking)
        {
            // requestLocationUpdates without a Looper argument uses the calling thread's Looper.
            // One is prepared here so the call does not throw on a thread that has none.
            if (Looper.myLooper() == null) Looper.prepare();
            returnList = new ArrayList<>();
            // Only enabled providers are listed, and each gets its own listener. Min time 0 and
            // min distance 0 ask for updates as often as the provider delivers them, which is the
            // drain itself. The fixes are ignored.
            List<String> locationProviders = locationManager.getProviders(true);
            for (String locationProvider : locationProviders)
            {
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // A listener unregisters itself when its provider is switched off.
                        locationManager.removeUpdates(this);
                    }
                };

                returnList.add(locationListener);
                locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
            }

            this.isLocationListenersWorking = true;
        }
        else if (!turnOn)
        {
            // The off path removes every listener in the given list and returns null.
            if (null != locationLiseners && locationLiseners.size() > 0)
            {
                for (LocationListener l : locationLiseners)
                {
                    locationManager.removeUpdates(l);
                }
            }
        }
        return returnList;
    }

    /**
     * Aborts the test when a power source gets connected.
     */
    private void initPowerConnectionListener(Context context) {
        // The field and the local hold the same receiver, so closeResources can unregister it.
        BroadcastReceiver targetReceiver =  mConnectedReceiverFromUsb = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context ctx, Intent intent)
            {
                // Aborting releases everything and runs the finish callback.
                abortBatteryDrainer(ctx);
            }
        };
        context.registerReceiver(targetReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    /**
     * initializes the timer, aborts the test after it's time is up
     */
    private void initTestTimer(Context context) {
        // After mTestDuration ms, this executor thread runs closeResources and then the callback.
        testTimer = Executors.newSingleThreadScheduledExecutor();
        testTimer.schedule(new Runnable() {
            @Override
            public void run() {
                closeResources(context);
                notifyFinish();
            }
        }, mTestDuration, TimeUnit.MILLISECONDS);
    }

}
