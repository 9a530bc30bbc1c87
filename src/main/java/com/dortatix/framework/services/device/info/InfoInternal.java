package com.dortatix.framework.services.device.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types.ErrorCode;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.PowerProfile;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.device.helpers.utils.DeviceCapabilities;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device info read for the "device" service, one getter per info key. Each getter answers a
 * Result: success with the value, or the reason it has none (notSupported, missingPermissions,
 * generalError on an exception).
 */
public class InfoInternal {

    public final Context mContext;

    public InfoInternal(Context context) {
        mContext = context;
    }

    /** A value read by a getter; throwing is turned into generalError. */
    private interface Reader {
        Object read() throws Exception;
    }

    private Result answer(String name, Reader reader) {
        Result result = new Result();
        try {
            result.setAnswer(reader.read());
            result.setErrorCode(ErrorCode.success);
        } catch (SecurityException e) {
            LogUtil.logError("[InfoInternal] (" + name + ") missing permission: " + e);
            result.setErrorCode(ErrorCode.missingPermissions);
        } catch (Exception e) {
            LogUtil.logError("[InfoInternal] (" + name + ") Exception: " + e);
            result.setErrorCode(ErrorCode.generalError);
        }
        return result;
    }

    private static Result failure(ErrorCode errorCode) {
        Result result = new Result();
        result.setErrorCode(errorCode);
        return result;
    }

    private boolean hasPermission(String permission) {
        return PermissionManager.hasPermission(mContext, permission);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private Intent batteryIntent() {
        return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // region general

    /** The eUICC id: needs an enabled eUICC (Android 9+) and the privileged phone-state grant. */
    public Result getEid() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return failure(ErrorCode.notSupported);
        }
        EuiccManager euiccManager = (EuiccManager) mContext.getSystemService(Context.EUICC_SERVICE);
        if (euiccManager == null || !euiccManager.isEnabled()) {
            return failure(ErrorCode.notSupported);
        }
        return answer("getEid", euiccManager::getEid);
    }

    public Result getMake() {
        return answer("getMake", () -> Build.MANUFACTURER);
    }

    public Result getModel() {
        return answer("getModel", () -> Build.MODEL);
    }

    public Result getOperatingSystem() {
        return answer("getOperatingSystem", () -> "Android");
    }

    public Result getSoftwareVersion() {
        return answer("getSoftwareVersion", () -> Build.VERSION.RELEASE);
    }

    public Result getSubModelInfo() {
        return answer("getSubModelInfo", () -> new JSONObject()
                .put("brand", Build.BRAND)
                .put("device", Build.DEVICE)
                .put("product", Build.PRODUCT)
                .put("hardware", Build.HARDWARE)
                .put("display", Build.DISPLAY));
    }

    /** The OS level: the API level as a number, or the release name when apiLevel is false. */
    public Result getOsAtLeast(boolean apiLevel) {
        return answer("getOsAtLeast", () -> apiLevel ? (Object) Build.VERSION.SDK_INT : Build.VERSION.RELEASE);
    }

    public Result getIsDeviceParutz() {
        return answer("getIsDeviceParutz", SystemUtils::IsDeviceRooted);
    }

    public Result getDeviceCapabilities() {
        return answer("getDeviceCapabilities", () -> new DeviceCapabilities().GetCapabilities(Build.VERSION.SDK_INT));
    }

    public Result getRAMAvailable() {
        return answer("getRAMAvailable", () -> new SystemUtils().GetAvailableRamMemory(mContext));
    }

    public Result getRAMTotal() {
        return answer("getRAMTotal", () -> new SystemUtils().GetTotalRamMemory(mContext));
    }

    public Result getSecurityPatchLevel() {
        return answer("getSecurityPatchLevel", () -> Build.VERSION.SECURITY_PATCH);
    }

    @SuppressLint("HardwareIds")
    public Result getUniqueId() {
        return answer("getUniqueId", () -> Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public Result getScreenLockInfo() {
        return answer("getScreenLockInfo", () -> {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            return new JSONObject()
                    .put("secure", keyguardManager.isKeyguardSecure())
                    .put("locked", keyguardManager.isKeyguardLocked());
        });
    }

    public Result getStorageEncryptionStatus() {
        return answer("getStorageEncryptionStatus", () -> {
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            switch (dpm.getStorageEncryptionStatus()) {
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE: return "inactive";
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING: return "activating";
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE: return "active";
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY: return "activeDefaultKey";
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER: return "activePerUser";
                default: return "unsupported";
            }
        });
    }

    /** Wall-clock time (ms) of the last boot. */
    public Result getLastRebootTime() {
        return answer("getLastRebootTime", () -> System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    /** Samsung's Find My Mobile (remote controls) switch; other devices do not have it. */
    public Result isFindMyMobileEnabled(Context context) {
        int remoteControl = Settings.System.getInt(context.getContentResolver(), "remote_control", -1);
        if (remoteControl == -1) {
            return failure(ErrorCode.notSupported);
        }
        return answer("isFindMyMobileEnabled", () -> remoteControl == 1);
    }

    /** The display cutouts of the host's current window, as [{left, top, right, bottom}]. */
    public Result getDisplayCutoutRects() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || FrameworkHostService.currentActivity == null) {
            return failure(ErrorCode.notSupported);
        }
        return answer("getDisplayCutoutRects", () -> {
            JSONArray rects = new JSONArray();
            WindowInsets insets = FrameworkHostService.currentActivity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                for (Rect rect : cutout.getBoundingRects()) {
                    rects.put(new JSONObject().put("left", rect.left).put("top", rect.top)
                            .put("right", rect.right).put("bottom", rect.bottom));
                }
            }
            return rects;
        });
    }

    // endregion

    // region battery

    public Result getBatteryInfo() {
        return answer("getBatteryInfo", () -> {
            Intent battery = batteryIntent();
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            return new JSONObject()
                    .put("level", scale > 0 ? level * 100 / scale : level)
                    .put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
                    .put("health", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN))
                    .put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                    .put("temperature", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
                    .put("voltage", battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0))
                    .put("technology", battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY))
                    .put("capacity", new PowerProfile(mContext).getBatteryCapacity());
        });
    }

    /** Not supported on handsets (see DeviceCapabilities). */
    public Result getBatteryUsageSinceCharge() {
        return failure(ErrorCode.notSupported);
    }

    /** Not supported on handsets (see DeviceCapabilities). */
    public Result getBatteryAverageLifeMsec() {
        return failure(ErrorCode.notSupported);
    }

    public Result getWirelessChargingMode() {
        return answer("getWirelessChargingMode", () ->
                batteryIntent().getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    // endregion

    // region applications and storage

    public Result getUserInstalledApps() {
        return answer("getUserInstalledApps", () -> new ApplicationUtils().GetUserInstalledAppsInformation(mContext));
    }

    public Result getInstalledApps() {
        return answer("getInstalledApps", () -> ApplicationUtils.GetInstalledAppsInformation(mContext));
    }

    public Result getInstalledPackagesList() {
        return answer("getInstalledPackagesList", () -> new ApplicationUtils().GetInstalledPackagesList(mContext));
    }

    /** Third-party apps that were not installed from the Play Store: [{packageName, installer}]. */
    public Result getUnknownApps() {
        return answer("getUnknownApps", () -> {
            JSONArray unknownApps = new JSONArray();
            PackageManager pm = mContext.getPackageManager();
            for (ApplicationInfo app : ApplicationUtils.GetInstalledApps(mContext, 0)) {
                if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    continue;
                }
                String installer = pm.getInstallerPackageName(app.packageName);
                if (!"com.android.vending".equals(installer)) {
                    unknownApps.put(new JSONObject().put("packageName", app.packageName).put("installer", installer));
                }
            }
            return unknownApps;
        });
    }

    public Result getStorageExtendedDetails() {
        return answer("getStorageExtendedDetails", () -> new StorageInfo(mContext).GetStorageInfoEx(true));
    }

    public Result getStorageCapacityDetails() {
        return answer("getStorageCapacityDetails", () -> new StorageInfo(mContext).GetStorageInfoEx(false));
    }

    public Result getSDCardInfo() {
        return answer("getSDCardInfo", () -> new StorageInfo(mContext).GetSDCardInfo());
    }

    public Result getAppsUsage() {
        return answer("getAppsUsage", () -> new StorageInfo(mContext).GetAppsStorageUsage());
    }

    // endregion

    // region connectivity

    /** Mobile data: whether it is switched on, and whether the active network is mobile. */
    public Result getDataInfo() {
        return answer("getDataInfo", () -> {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            boolean mobileActive = active != null && active.getType() == ConnectivityManager.TYPE_MOBILE;
            return new JSONObject()
                    .put("enabled", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony().isDataEnabled() : mobileActive)
                    .put("connected", mobileActive && active.isConnected())
                    .put("roaming", mobileActive && active.isRoaming());
        });
    }

    public Result getWifiInfo() {
        WifiInfo wifiInfo = ConnectivityInfo.getWifiInfo(mContext);
        if (wifiInfo == null) {
            return failure(ErrorCode.generalError);
        }
        return answer("getWifiInfo", () -> {
            int ip = wifiInfo.getIpAddress();
            return new JSONObject()
                    .put("ssid", wifiInfo.getSSID())
                    .put("bssid", wifiInfo.getBSSID())
                    .put("rssi", wifiInfo.getRssi())
                    .put("linkSpeed", wifiInfo.getLinkSpeed())
                    .put("frequency", wifiInfo.getFrequency())
                    .put("ipAddress", (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff));
        });
    }

    public Result getDataAppsUsage() {
        return answer("getDataAppsUsage", () -> new ConnectivityUsage(mContext).GetAppDataUsage());
    }

    public Result getMobileNetworkInfo() {
        return answer("getMobileNetworkInfo", () -> {
            TelephonyManager tm = telephony();
            return new JSONObject()
                    .put("operatorName", tm.getNetworkOperatorName())
                    .put("operator", tm.getNetworkOperator())
                    .put("simOperatorName", tm.getSimOperatorName())
                    .put("countryIso", tm.getNetworkCountryIso())
                    .put("phoneType", tm.getPhoneType())
                    .put("networkType", tm.getNetworkType());
        });
    }

    /** The phone service state, named as PhoneStateTests names it. */
    @SuppressLint("MissingPermission")
    public Result getServiceStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return failure(ErrorCode.notSupported);
        }
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return failure(ErrorCode.missingPermissions);
        }
        return answer("getServiceStatus", () -> {
            ServiceState serviceState = telephony().getServiceState();
            if (serviceState == null) {
                return null;
            }
            String[] states = {"in_service", "out_of_service", "emergency", "radio_off"};
            int state = serviceState.getState();
            return new JSONObject()
                    .put("State", state >= 0 && state < states.length ? states[state] : "unknown")
                    .put("ManualSelection", serviceState.getIsManualSelection());
        });
    }

    /** Signal strength in dBm (GSM from ASU, else CDMA), or "unknown", as PhoneStateTests reads it. */
    public Result getSignalStrength() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return failure(ErrorCode.notSupported);
        }
        SignalStrength signalStrength = telephony().getSignalStrength();
        if (signalStrength == null) {
            return failure(ErrorCode.notSupported);
        }
        return answer("getSignalStrength", () -> {
            if (!signalStrength.isGsm()) {
                return signalStrength.getCdmaDbm();
            }
            int asu = signalStrength.getGsmSignalStrength();
            return asu == 99 ? "unknown" : (Object) (-113 + asu * 2);
        });
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public Result getBluetoothInfo() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return failure(ErrorCode.notSupported);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            return failure(ErrorCode.missingPermissions);
        }
        return answer("getBluetoothInfo", () -> new JSONObject()
                .put("enabled", adapter.isEnabled())
                .put("name", adapter.getName())
                .put("bondedDevices", adapter.getBondedDevices().size()));
    }

    // endregion

    // region sensors

    private Result hasSensor(String name, int type) {
        return answer(name, () -> ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type) != null);
    }

    public Result isProximitySensorExist() {
        return hasSensor("isProximitySensorExist", Sensor.TYPE_PROXIMITY);
    }

    public Result isHumiditySensorExist() {
        return hasSensor("isHumiditySensorExist", Sensor.TYPE_RELATIVE_HUMIDITY);
    }

    // endregion
}
