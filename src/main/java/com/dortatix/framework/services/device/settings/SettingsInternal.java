/*
 * Reads and changes device settings for callers, and each public method returns a Result with an
 * ErrorCode and, for reads, an answer. Setters take a string and treat a case-insensitive "true"
 * as on and any other string as off. They apply it through system services, the Settings provider,
 * reflection on platform methods, or by opening a settings screen and reporting continueOnDevice.
 * Several setters hold the calling thread until an activity or Bluetooth callback arrives, using a
 * CountDownLatch or a monitor wait. When a step fails without throwing, or its exception is
 * caught, the Result is often returned with no error code set by this code.
 */
package com.dortatix.framework.services.device.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dortatix.diagnostics.Connectivity.BluetoothHandler;
import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types.ErrorCode;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;

import app.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only a context and a DeviceUtilites helper, both set in the constructor and shared by the
 * methods. Nothing else persists between calls, so each call works on fresh system-service lookups
 * and a fresh Result.
 */
public class SettingsInternal {

    /**
     * Used only by getSimCardExistence and getNFCState to reach the connectivity helper. Being
     * public, callers can replace it after construction.
     */
    public DeviceUtilites deviceUtilites;
    /**
     * Source of system services, the content resolver and activity launches for every method that
     * touches the device. Being public, callers can replace it after construction.
     */
    public Context mContext;

    /**
     * The helper is fetched from its getInstance factory with the same context, so the context
     * must be usable at construction and not only when a method runs.
     */
    public SettingsInternal(Context context) {
        this.mContext = context;
        this.deviceUtilites = DeviceUtilites.getInstance(context);
    }

    /**
     * The value is ignored and no answer is set, so every call reports notSupported whatever the
     * device can do.
     */
    public Result setNFCState(String value) {
        Result result = new Result();
        result.setErrorCode(ErrorCode.notSupported);
        return result;
    }

    /**
     * Tries to switch the GPS directly through ConnectivityUsage. Only when that call throws does
     * it open the location settings screen and report continueOnDevice, leaving the change to the
     * user.
     */
    public Result setGPSState(String value) {
        Result result = new Result();
        try {
            // Any casing of "true" turns the GPS on, while "1", "yes" or "" turn it off.
            ConnectivityUsage.toggleGPS(mContext, value.compareToIgnoreCase("true") == 0);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity, and
                // Android requires the flag to start an activity from a non-activity context.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                result.setErrorCode(ErrorCode.continueOnDevice);
        }

        return result;
    }

    /**
     * The change goes through the shared BluetoothHandler, and this method blocks until the
     * handler's callback reports back or the wait ends.
     */
    public Result setBluetoothState(String value) {
        Result result = new Result();

        // From Android 12 on, BLUETOOTH_CONNECT is a runtime permission. Without it the method
        // returns generalError before the handler is touched, and no answer is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            result.setErrorCode(ErrorCode.generalError);
            return result;
        }

        // The latch starts at one, so the single countDown in the callback is what releases the
        // waiting thread.
        BluetoothHandler bluetoothHandler = BluetoothHandler.getInstance(mContext);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The answer and code follow the boolean passed to onResult: true gives success and false
        // gives generalError. Asking to turn Bluetooth off therefore reports generalError when the
        // handler passes false.
        bluetoothHandler.setBluetoothState(value.compareToIgnoreCase("true") == 0, new BluetoothHandler.BluetoothResultCallback() { public void onResult(boolean enabled) {
            result.setAnswer(enabled);
            result.setErrorCode(enabled ? ErrorCode.success : ErrorCode.generalError);
            countDownLatch.countDown();
        }});
        try {
            // Waits at most 30 seconds, since the handler skips the callback on an exception. On a
            // timeout or an interrupt the result carries no code set here.
            countDownLatch.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // After an interrupt the method returns at once, and the callback may still fill the
            // same Result later.
            LogUtil.logError("[SettingsInternal] (setBluetoothState) Exception: " + e);
        }
        return result;
    }

    /**
     * Asks the system to make the device discoverable and does not wait for the user's choice.
     */
    public Result setBluetoothDiscoverable(String value) {
        Result result = new Result();

        // For ACTION_REQUEST_DISCOVERABLE, a duration of 0 asks for discoverability with no time
        // limit. So "true" asks to stay discoverable, and any other value asks for one second.
        int duration = value.compareToIgnoreCase("true") == 0 ? 0 : 1;
        try {
            Intent requestDiscoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            requestDiscoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            // No result callback is passed, so success only means the request screen was started,
            // not that the user accepted it.
            ActivityForResult.startActivityForResult(mContext, requestDiscoverableIntent, null);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (setBluetoothDiscoverable): " + e);
            result.setErrorCode(ErrorCode.generalError);
        }
        return result;
    }

    /**
     * Success is set only when setWifiEnabled returns true. A false return leaves the code unset
     * and no answer is given.
     */
    public Result setWifiState(String value) {
        Result result = new Result();
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.setWifiEnabled(value.compareToIgnoreCase("true") == 0)) {
            result.setErrorCode(ErrorCode.success);
        }
        return result;
    }

    /**
     * Turns Wi-Fi Direct on or off through hidden WifiP2pManager methods, and first applies the
     * value to Wi-Fi if Wi-Fi is off.
     */
    public Result setWifiP2pEnabled(String value) {
        Result result = new Result();

        // Starts as true so that, with Wi-Fi already on, the P2P step runs without touching Wi-Fi.
        boolean wifiState = true;
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, the value is also applied to Wi-Fi. P2P is then enabled for "true"
        // and disabled for any other value.
        if (!wifiManager.isWifiEnabled()) {
            wifiState = wifiManager.setWifiEnabled(value.compareToIgnoreCase("true") == 0);
        }
        // For example, with Wi-Fi off and value "true", the P2P step runs only if
        // setWifiEnabled(true) returned true. Otherwise the method returns with no code set.
        if (wifiState) {
            WifiP2pManager wifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            // Each call opens a new channel on the main looper with no listener, and enableP2p or
            // disableP2p is then invoked on that channel.
            WifiP2pManager.Channel wifiChannel = wifiP2pManager.initialize(mContext.getApplicationContext(), Looper.getMainLooper(), null);
            try {
                // enableP2p or disableP2p is reached by reflection. When it is absent or throws,
                // the error is logged and no success code is set.
                Class wifiP2pClass = Class.forName("android.net.wifi.p2p.WifiP2pManager");
                // The method name comes from the value: "true" in any casing selects enableP2p,
                // and anything else selects disableP2p.
                Method enableP2pMethod = wifiP2pClass.getMethod(value.compareToIgnoreCase("true") == 0 ? "enableP2p" : "disableP2p", WifiP2pManager.Channel.class);
                enableP2pMethod.invoke(wifiP2pManager, wifiChannel);
                result.setErrorCode(ErrorCode.success);
            } catch (Exception e) {
                LogUtil.logDebugAlt("[SettingsInternal] setWifiP2pEnabled Exception: " + e);
            }
        }
        return result;
    }

    /**
     * Writes the value unchanged to the system screen-off timeout, so the caller supplies the
     * number the setting stores.
     */
    public Result setScreenOffTimeout(String value) {
        LogUtil.logDebugAlt("[SettingsInternal] setScreenOffTimeout:" + value);
        Result result = new Result();

        try {
            // Non-numeric input such as "30s" throws NumberFormatException here, which is caught
            // and leaves the code unset.
            int screenOffTimeout = Integer.parseInt(value);
            // Writing System settings needs the write-settings grant. Without it the platform
            // throws, and this method catches the exception and leaves the code unset; a false
            // return from putInt also leaves it unset.
            if(Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout)) {
                result.setErrorCode(ErrorCode.success);
            }
        } catch(Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (setScreenOffTimeout): " + e);
        }
        return result;
    }

    /**
     * Maps "true" to automatic mode and any other value to manual. Success is set only when putInt
     * reports the write.
     */
    public Result setAutoScreenBrightnessState(String value) {
        Result result = new Result();

        int mode = value.compareToIgnoreCase("true") == 0 ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        if(Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode)) {
            result.setErrorCode(ErrorCode.success);
        }
        return result;
    }

    /**
     * Takes a percentage and stores it as a raw brightness level on the 0 to 255 scale.
     */
    public Result setScreenBrightnessLevel(String value) {
        Result result = new Result();
        try {
            double brightnessInPercentDouble = Double.parseDouble(value);
            // Scaled before the cast, so "50.7" becomes 129 and "100" becomes 255.
            int screenBrightness = (int) (brightnessInPercentDouble * 255 / 100);
            // The value is not limited, so "150" is written as 382 and "-10" as -25. The boolean
            // from putInt is ignored, so success follows any write that does not throw.
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightness);

            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (setScreenBrightnessLevel): " + e);
        }
        return result;
    }

    /**
     * First tries to write the global roaming flag directly. If that fails, it falls back to
     * opening the roaming settings screen and waiting for the user to leave it.
     */
    public Result setDataRoamingState(String value) {
        Result result = new Result();
        boolean succeeded = false;
        try {
            boolean enabled = value.compareToIgnoreCase("true") == 0;
            // The flag is written as 1 for on and 0 for off. A refused write, by exception or a
            // false return, leaves succeeded false and leads into the settings-screen fallback.
            succeeded = Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, enabled ? 1 : 0);
        } catch (Exception e) {
            LogUtil.logError("[SettingsInternal] (setDataRoamingState) failed to set data roaming value: " + e);
        }

        if (succeeded) {
            result.setErrorCode(ErrorCode.success);
        } else {
            try {
                // Each fallback uses its own one-count latch, released only by the activity-result
                // callback.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                ActivityForResult.startActivityForResult(mContext, new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        LogUtil.logDebugAlt("[SettingsInternal] (setDataRoamingState) user returned from settings 1");
                        countDownLatch.countDown();
                    }
                });
                // Waits with no time limit, so the calling thread stays blocked until
                // ActivityForResult runs the callback.
                countDownLatch.await();
                // continueOnDevice is reported once the user returns, because the code cannot tell
                // whether roaming was actually changed.
                result.setErrorCode(ErrorCode.continueOnDevice);
            } catch (Exception e1) {
                try {
                    // Second attempt, reached only when the first launch or wait threw: the same
                    // action aimed at the com.android.phone settings component, with a new-task
                    // flag.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
                    ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                        @Override
                        public void run(int resultCode, Intent data) {
                            LogUtil.logDebugAlt("[SettingsInternal] (setDataRoamingState) user returned from settings 2");
                            countDownLatch.countDown();
                        }
                    });
                    countDownLatch.await();
                    result.setErrorCode(ErrorCode.continueOnDevice);
                } catch (Exception e2) {
                    // When both attempts fail, the code stays unset and both exceptions are
                    // logged, this one first.
                    LogUtil.logDebugAlt("[SettingsInternal] (setDataRoamingState) Set connectivityDataRoamingEnabled after ActivityNotFoundException to " + value + " Exception: " + e2);
                }
                LogUtil.logDebugAlt("Set connectivityDataRoamingEnabled to " + value + " Exception: " + e1);
            }
        }
        return result;
    }

    /**
     * Sets one audio stream, given as an AudioManager stream type, to a value given as a number or
     * as "max".
     */
    public Result setStreamVolume(int streamType, String value) {
        Result result = new Result();
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int newVolume;
            // "max" in any casing resolves to the stream's own maximum. Any other value must parse
            // as an int or the method returns with no code set.
            if (value.compareToIgnoreCase("max") == 0) {
                newVolume = audioManager.getStreamMaxVolume(streamType);
            } else {
                newVolume = Integer.parseInt(value);
            }
            // Flags are 0, so no volume UI or sound is requested for the change.
            audioManager.setStreamVolume(streamType, newVolume, 0);
            result.setErrorCode(ErrorCode.success);
        } catch(Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (setStreamVolume): " + e);
        }
        return result;
    }

    /**
     * Normally opens the airplane-mode settings screen and blocks until the user returns. The
     * value is used only by the fallback when no activity can show that screen.
     */
    public Result setAirplaneModeState(String value) {
        Result result = new Result();
        final Object lock = new Object();
        try {
            // The launch happens while this thread holds the lock, and the callback must take the
            // same lock before it can notify. Because wait releases the lock, a notify cannot slip
            // in before this thread starts waiting.
            synchronized (lock) {
                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

                try {
                    // Waits with no time limit until the callback notifies.
                    lock.wait();
                } catch(InterruptedException e) {
                    LogUtil.logError("[SettingsInternal] InterruptedException (setAirplaneModeState) " + e);
                }
            }

            // Reported even after an interrupt, because the outcome is left to the user on the
            // device.
            result.setErrorCode(ErrorCode.continueOnDevice);
        }
        catch(ActivityNotFoundException e) {
            LogUtil.logError("[SettingsInternal] ActivityNotFoundException (setAirplaneModeState) " + e);
            // Written as 1 for "true" and 0 otherwise. Success is set only when putInt reports the
            // write.
            if(Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, value.compareToIgnoreCase("true") == 0 ? 1 : 0)) {
                result.setErrorCode(ErrorCode.success);
            }
        }
        return result;
    }

    /**
     * Switches the Wi-Fi hotspot by calling the hidden setWifiApEnabled method through reflection.
     */
    public Result setHotSpotEnabled(String value) {

        Result result = new Result();
        Boolean enabled = value.compareToIgnoreCase("true") == 0;

        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // If the method does not exist, the NoSuchMethodException is caught and the code stays
            // unset.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration is passed, and reflection unboxes the Boolean for the primitive
            // parameter. Success only means the call did not throw.
            method.invoke(wifiManager, null, enabled);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (setHotSpotEnabled): " + e);
        }
        return result;
    }

    public Result getAutoScreenBrightnessState() {

        Result result = new Result();

        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // -1 stands for a missing setting and matches neither mode.
            int autoBrightnessValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            if (autoBrightnessValue == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                result.setAnswer(true);
                result.setErrorCode(ErrorCode.success);
            } else if (autoBrightnessValue == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                result.setAnswer(false);
                result.setErrorCode(ErrorCode.success);
            } else {
                // For a missing or unexpected mode the answer is false but no code is set, so
                // callers tell "manual" from "unknown" by the error code.
                result.setAnswer(false);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getAutoScreenBrightnessState): " + e);
        }
        return result;
    }

    /**
     * Combines three sources into one answer: the global roaming flag, the per-SIM flags, and,
     * from Android 10 on, TelephonyManager.
     */
    @SuppressLint("MissingPermission")
    public Result getDataRoamingState() {

        Result result = new Result();
        try {
            // Check for global mobile data roaming
            int dataRoamingValue = -1;
            try {
                ContentResolver cr = mContext.getContentResolver();
                dataRoamingValue = Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING, -1);
            }
            catch (Exception e) {
                LogUtil.logError("[SettingsInternal] (getDataRoamingState) failed to get data roaming, Exception1: " + e);
            }
            // Only an exact 1 counts as on. A missing setting, read as -1, and 0 both count as
            // off.
            boolean dataRoamingDefault = 1 == dataRoamingValue;

            // Check the SIM-specific data roaming settings (data_roaming0 .. data_roaming5)
            boolean specificSimRoaming = false;
            // Setting names are built by appending the index, for example DATA_ROAMING + 2. The
            // loop stops at the first slot holding 1 or at the first read that throws.
            for (int i = 0; i < 6; i++) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    dataRoamingValue = Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING + i, -1);
                }
                catch (Exception e) {
                    LogUtil.logError("[SettingsInternal] (getDataRoamingState) failed to get data roaming, Exception2: " + e);
                    break;
                }
                // Holds the result of the last slot read, so it is true only if the loop stopped
                // on a slot set to 1.
                specificSimRoaming = (1 == dataRoamingValue);
                if (specificSimRoaming == true) {
                    break;
                }
            }

            // From Android 10 on, ask the TelephonyManager (needs READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!PermissionManager.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
                    LogUtil.logWarnAlt("[SettingsInternal] (getDataRoamingState) missing phoneState permission");
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // Replaces the per-SIM scan result entirely. For example, with the global flag
                    // 0, slot 1 set to 1 and TelephonyManager false, the answer is false on
                    // Android 10+ with the permission and true otherwise.
                    specificSimRoaming = telephonyManager.isDataRoamingEnabled();
                }
            }

            // Check for enabled state
            result.setAnswer(dataRoamingDefault || specificSimRoaming);
            // Any exception outside the inner reads, such as from TelephonyManager, goes to the
            // outer catch and reports false with generalError.
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            result.setErrorCode(ErrorCode.generalError);
            result.setAnswer(false);
            LogUtil.logError("[SettingsInternal] Exception (getDataRoamingState): " + e);
        }
        return result;
    }

    public Result getWifiState() {

        Result result = new Result();

        try {
            // The application context is used to get the Wi-Fi service, and any failure leaves the
            // code unset.
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            result.setAnswer(wifiManager.isWifiEnabled());
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getWifiState): " + e);
        }
        return result;
    }

    /**
     * Reads the hotspot state through the hidden getWifiApState method via reflection.
     */
    public Result getHotSpotEnabled() {

        Result result = new Result();

        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                Method method = wifiManager.getClass().getMethod("getWifiApState");
                int tmp = ((Integer) method.invoke(wifiManager)).intValue();

                // States 10 and 11 map to false and 12 and 13 to true. Any other state returns
                // early with no answer and no code.
                if (tmp == 10 || tmp == 11) {
                    result.setAnswer(false);
                }
                else if (tmp == 12 || tmp == 13) {
                    result.setAnswer(true);
                }
                else {
                    return result;
                }
                // Reached only for the four mapped states. A null WifiManager or a missing method
                // leaves the code unset.
                result.setErrorCode(ErrorCode.success);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getHotSpotEnabled): " + e);
        }
        return result;
    }

    public Result getScreenBrightnessLevel() {

        Result result = new Result();
        try {
            // With no default value, a missing setting throws SettingNotFoundException, which
            // gives -1 and generalError.
            int screenBrightness = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // Float arithmetic, then truncation: 128 gives 50.19 and is reported as 50, and 255 is
            // reported as 100.
            double screenBrightnessInPercent = (screenBrightness / 255.0f) * 100.0f;
            result.setAnswer((int)screenBrightnessInPercent);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getScreenBrightnessLevel): " + e);
            result.setAnswer(-1);
            result.setErrorCode(ErrorCode.generalError);
        }
        return result;
    }

    public Result getSimCardExistence() {

        Result result = new Result();
        // There is no try block here, so an exception from the connectivity helper reaches the
        // caller; when the helper returns, the code is always success.
        result.setAnswer(deviceUtilites.getConnectivityUtil().GetSimCardExistence());
        result.setErrorCode(ErrorCode.success);
        return result;
    }

    public Result getNFCState() {

        Result result = new Result();
        try {
            // The answer is whatever GetNFCStatus returns; only a thrown exception leaves the code
            // unset.
            result.setAnswer(deviceUtilites.getConnectivityUtil().GetNFCStatus(mContext));
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getNFCState): " + e);
        }
        return result;
    }

    public Result getGPSState() {

        Result result = new Result();
        try {
            LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Checks only the GPS provider, so a device using network location alone still reports
            // false here.
            result.setAnswer(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getGPSState): " + e);
        }
        return result;
    }

    public Result getNetworkLocationState() {

        Result result = new Result();
        try {
            LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Checks only the network provider, separately from GPS.
            result.setAnswer(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getNetworkLocationState): " + e);
        }
        return result;
    }

    public Result getBluetoothState() {
        Result result = new Result();
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, so the call throws, the
            // exception is caught, and the code stays unset.
            result.setAnswer(BluetoothAdapter.getDefaultAdapter().isEnabled() ? true : false);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getBluetoothState): " + e);
        }
        return result;
    }

    public Result getStreamVolume(int streamType) {

        Result result = new Result();
        try {
            // The answer is an object such as {"currentVolume":7,"maxVolume":15}, both values
            // taken from the given stream type.
            JSONObject jObject = new JSONObject();
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            jObject.put("currentVolume", audioManager.getStreamVolume(streamType));
            jObject.put("maxVolume", audioManager.getStreamMaxVolume(streamType));

            result.setAnswer(jObject);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getStreamVolume): " + e);
        }
        return result;
    }

    public Result getAirplaneModeState() {

        ErrorCode error = ErrorCode.success;
        Result result = new Result();

        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Missing maps to -1. Only 1 and 0 set the code; any other value gives false with no
            // code.
            int airplaneModeValue = Settings.System.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, -1);
            if (airplaneModeValue == 1) {
                result.setAnswer(true);
                result.setErrorCode(error);
            } else if (airplaneModeValue == 0) {
                result.setAnswer(false);
                result.setErrorCode(error);
            } else {
                result.setAnswer(false);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getAirplaneModeState): " + e);
        }
        return result;
    }

    public Result getScreenOffTimeout() {
        Result result = new Result();
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // A missing setting is still reported as success, with the string "unknown". A value
            // such as 30000 is returned as the string "30000".
            int screenTimeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1);
            String timeout = "unknown";
            if(screenTimeout != -1) {
                timeout = String.valueOf(screenTimeout);
            }

            result.setAnswer(timeout);
            result.setErrorCode(ErrorCode.success);
        } catch(Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getScreenOffTimeout): " + e);
        }
        return result;
    }

    public Result getPermissionData() {
        Result result = new Result();
        try {
            // Builds one object with nine permission fields. An exception from any single check
            // drops all of them and leaves the code unset.
            JSONObject data = new JSONObject();
            data.put("hasAccessibilityServiceEnabled", PermissionManager.hasAccessibilityServiceEnabled(mContext));
            data.put("hasDataUsagePermissions", PermissionManager.CheckUsageStatsPermission(mContext));
            data.put("hasSystemSettingsPermissions", PermissionManager.hasWriteSettingsPermissions(mContext));
            data.put("hasSystemSecureSettingsPermissions", PermissionManager.isWriteSecureSettingsGranted(mContext));
            data.put("hasManageExternalStoragePermission", PermissionManager.hasManageExternalStoragePermission());
            data.put("hasInstallApplicationsPermission", PermissionManager.hasInstallAppsPermission(mContext));
            data.put("hasWifiDirectPermission", PermissionManager.hasWifiDirectPermission(mContext));
            data.put("requiredRuntimePermissionsByGroup", PermissionManager.getPermissionGroupMapping(mContext));
            data.put("neverAskAgainStatus", PermissionManager.userOptedNeverShowAgain(mContext));

            result.setAnswer(data);
            result.setErrorCode(ErrorCode.success);
        } catch(Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getPermissionData): " + e);
        }
        return result;
    }

    /**
     * Lists APN entries as JSON objects and marks which one matches the preferred APN.
     */
    public Result getApn() {
        Result result = new Result();
        Cursor cur2 = null;
        Cursor cur = null;

        JSONArray newArray = new JSONArray();
        // The order matters: "apn" is first, so column 0 of the preferred cursor is the APN name
        // used for the match below.
        String APN_PROJECTION[] = {
                "apn",
                "type",
                "mmsc",
                "mmsproxy",
                "mmsport"
        };


        try {
                // The APN tables are queried through the hidden SqliteWrapper.query via reflection
                Class<?> cls = Class.forName("android.database.sqlite.SqliteWrapper");
                Method method = cls.getMethod("query",
                        new Class[]{
                                Context.class,
                                ContentResolver.class,
                                Uri.class,
                                String[].class,
                                String.class,
                                String[].class,
                                String.class});
                // SqliteWrapper.query is static, so reflection ignores the cls target. Two tables
                // are read: the "current" APNs and the single "preferapn" entry.
                cur = (Cursor) method.invoke(cls, mContext, mContext.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), APN_PROJECTION, null, null, null);
                cur2 = (Cursor) method.invoke(cls, mContext, mContext.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn"), APN_PROJECTION, null, null, null);
            // When only the preferred cursor is available, each of its rows is emitted and marked
            // as the active APN.
            if (cur == null && cur2 != null) {
                int colmCount = cur2.getColumnCount();
                cur2.moveToFirst();
                while (!cur2.isAfterLast()) {
                    JSONObject ob2 = new JSONObject();
                    for (int i = 0; i < colmCount; i++) {
                        String colmName = cur2.getColumnName(i);
                        if(colmName != null) {
                            try {
                                // A null column value removes the key in Android's JSONObject, so
                                // columns with no value are simply absent from the object.
                                ob2.put(colmName, cur2.getString(i));
                            } catch (JSONException e) {
                                LogUtil.logDebugAlt("[SettingsInternal] Exception (getApn): " + e);
                            }
                        }
                    }
                    if(ob2.has("type")) {
                        String item = String.valueOf(ob2.get("type"));
                        // A comma list such as "default,supl" becomes ["default","supl"].
                        JSONArray newTypes = new JSONArray(item.split(","));
                        ob2.put("type", newTypes);
                    }
                    ob2.put("activeApn", true);
                    newArray.put(ob2);
                    cur2.moveToNext();
                }
            }
            else {
                // If both cursors are null, this throws NullPointerException, and the catch
                // returns a null answer with generalError.
                int colmCount = cur.getColumnCount();
                cur.moveToFirst();
                if(cur2 != null) {
                    // The preferred cursor is moved once and never advanced, so every current row
                    // is compared against its first row.
                    cur2.moveToFirst();
                }
                while (!cur.isAfterLast()) {
                    JSONObject ob2 = new JSONObject();
                    for (int i = 0; i < colmCount; i++) {
                        String colmName = cur.getColumnName(i);
                        if(colmName != null) {
                            try {
                                ob2.put(colmName, cur.getString(i));
                            } catch (JSONException e) {
                                LogUtil.logDebugAlt("[SettingsInternal] Exception (getApn): " + e);
                            }
                        }
                    }
                    if(ob2.has("apn")) {
                        // Rows that do not match get no activeApn key at all rather than false.
                        if(cur2 != null && cur2.getCount() > 0 && ob2.get("apn").equals(cur2.getString(0))) {
                            ob2.put("activeApn", true);
                        }
                    }
                    if(ob2.has("type")) {
                        String item = String.valueOf(ob2.get("type"));
                        JSONArray newTypes = new JSONArray(item.split(","));
                        ob2.put("type", newTypes);
                    }
                    newArray.put(ob2);
                    cur.moveToNext();
                }
                
            }
            result.setErrorCode(ErrorCode.success);
        }
        catch(Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getApn): " + e);
            newArray = null;
            result.setErrorCode(ErrorCode.generalError);
        }
        finally {
            // Both cursors are closed here on success and on failure, and the null checks cover
            // queries that returned nothing.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            if (cur2 != null && !cur2.isClosed()) {
                cur2.close();
            }
        }

        // The answer is the array on success and null after any exception.
        result.setAnswer(newArray);
        return result;
    }

    public Result getDataState() {
        Result result = new Result();

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected, and no active network counts
            // as not connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            result.setAnswer(isConnected);
            result.setErrorCode(ErrorCode.success);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getDataState): " + e);
        }
        return result;
    }

    public Result getDataSync() {
        Result result = new Result();

        // Reports the account-wide automatic sync switch. There is no try block, so an exception
        // here reaches the caller.
        result.setAnswer(ContentResolver.getMasterSyncAutomatically());
        result.setErrorCode(ErrorCode.success);
        return result;
    }

    public Result getLiveWallpaper() {

        ErrorCode error = ErrorCode.success;
        Result result = new Result();

        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

            // getWallpaperInfo returns null when the current wallpaper is not a live wallpaper,
            // which gives false.
            if (wallpaperInfo == null) {
                result.setAnswer(false);
                result.setErrorCode(error);

            } else {
                result.setAnswer(true);
                result.setErrorCode(error);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getLiveWallpaper): " + e);
        }
        return result;
    }

    public Result getDNDStatus() {

        boolean enabled = false;
        Result result = new Result();
        JSONObject resultObject = new JSONObject();

        try {
            // Below Android 6, returns notSupported with {"enabled":false,"status":"Not
            // Supported"}.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                result.setErrorCode(ErrorCode.notSupported);
                resultObject.put("enabled", enabled);
                resultObject.put("status", "Not Supported");
                result.setAnswer(resultObject);
                return result;
            }

            String status = "";
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            int interruptionFilter = nm.getCurrentInterruptionFilter();
            // The alarms-only, none and priority filters count as enabled. "Off" and "Unknown"
            // count as disabled, and any other filter gives an empty status, still with success.
            switch (interruptionFilter) {
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    enabled = true;
                    status = "Alarms Only";
                    break;
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    status = "Off";
                    break;
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                    enabled = true;
                    status = "Total Silence";
                    break;
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    enabled = true;
                    status = "Priority Silence";
                    break;
                case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                    status = "Unknown";
                    break;
                default:
                    break;
            }
            result.setErrorCode(ErrorCode.success);
            resultObject.put("enabled", enabled);
            resultObject.put("status", status);

        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getDNDStatus): " + e);
            result.setErrorCode(ErrorCode.generalError);
        }

        // The object is always set as the answer. After an exception it may be empty while the
        // code is generalError.
        result.setAnswer(resultObject);
        return result;
    }

    public Result getPowerSavingMode() {

        ErrorCode error = ErrorCode.success;
        Result result = new Result();

        try {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            // The answer mirrors isPowerSaveMode; only an exception leaves the code unset.
            if(powerManager.isPowerSaveMode()) {
                result.setAnswer(true);
                result.setErrorCode(error);
            } else {
                result.setAnswer(false);
                result.setErrorCode(error);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getPowerSavingMode): " + e);
        }
        return result;
    }

    public Result keepDeviceScreenOn(String value) {
        LogUtil.logDebugAlt("[SettingsInternal] keepDeviceScreenOn");
        Result result = new Result();

        boolean state = value.compareToIgnoreCase("true") == 0;
        // A new PowerUtils is made on each call, and its boolean alone decides between success and
        // generalError.
        PowerUtils powerUtils = new PowerUtils(mContext);
        boolean success = powerUtils.KeepDeviceScreenTurnedOn(state);

        if (success) {
            result.setErrorCode(ErrorCode.success);
        } else {
            result.setErrorCode(ErrorCode.generalError);
        }

        return result;
    }

    public Result getIsBluetoothDiscoverable() {
        Result result = new Result();
        ErrorCode error = ErrorCode.generalError;
        // From Android 12 on, a missing BLUETOOTH_CONNECT permission returns generalError with no
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            result.setErrorCode(error);
            return result;
        }
        try {
            int scanMode = BluetoothAdapter.getDefaultAdapter().getScanMode();
            // Only the connectable-and-discoverable scan mode counts. Connectable-only or none
            // gives false.
            boolean discoverable = (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

            result.setErrorCode(ErrorCode.success);
            result.setAnswer(discoverable);
        } catch (Exception e) {
            // A device with no Bluetooth adapter ends here, because the null adapter throws.
            result.setErrorCode(error);
            LogUtil.logDebugAlt("[SettingsInternal] Exception (getIsBluetoothDiscoverable): " + e);
        }
        return result;
    }

    public Result getFRPEnabled() {

        boolean enabled = false;
        Result result = new Result();
        ErrorCode error = ErrorCode.generalError;
        // Without READ_CONTACTS the method returns false with generalError before any account
        // check.
        if (!PermissionManager.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            LogUtil.logError("[SettingsInternal] (getFRPEnabled) Missing permission");
            result.setAnswer(false);
            result.setErrorCode(error);
            return result;
        }
        // Below Android 5.1 the check is skipped, so the method reports false with success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                enabled = SystemUtils.GoogleAccountConfigured(mContext);
            } catch (Exception e) {
                LogUtil.logError("[SettingsInternal] (getFRPEnabled) Exception: " + e);
                result.setAnswer(false);
                result.setErrorCode(error);
                return result;
            }
        }
        result.setAnswer(enabled);
        error = ErrorCode.success;
        result.setErrorCode(error);
        return result;
    }

}
