/*
 * Serves device information, settings reads and writes, and device actions to a bridge. Info and
 * settings requests arrive as JSON arrays of objects carrying an int "key", and replies mirror
 * them as {key, value, errorCode} entries. getDeviceInfo and getSettings check the shared
 * ResultCache first; on a miss they switch on the id in InfoDispatcher or SettingsDispatcher, each
 * of which builds a fresh helper. Successful non-null answers for ids in cachedIds are then stored
 * back in the cache. execute checks the execute cache, otherwise ExecuteDispatcher routes the code
 * to a helper that settles the promise, and two counters tie diagnostic starts to later aborts.
 * internalServiceInitialize must run before getDeviceInfo or getSettings, since both dereference
 * mCacheInstance without a null check.
 */
package com.dortatix.framework.services.device;

import android.media.AudioManager;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.ExecuteInternal;
import com.dortatix.framework.services.device.execute.SuggestionInternal;
import com.dortatix.framework.services.device.info.InfoInternal;
import com.dortatix.framework.services.device.settings.SettingsInternal;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;

import app.bridge.Promise;
import app.bridge.ResultCache;
import app.common.bridge.protocol.device.DeviceProtocol;
import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Service {
    /**
     * Set to the process-wide ResultCache.instance by internalServiceInitialize and null before
     * that call.
     */
    public ResultCache mCacheInstance;

    /**
     * Starts at 1 and grows by one after every execute call. Handlers that take a context value
     * receive its current value.
     */
    public int mnContextIterator = 1;
    /**
     * Holds the context value of the latest diagnostic start (codes 1 or 2) and is passed on by
     * the abort codes 3 and 29. It stays 0 until a start happens.
     */
    public int mnDiagEventLastContext = 0;

    /**
     * The reply keeps the request order, one {key, value, errorCode} object per element, all under
     * "values". An id requested twice is looked up, and possibly served from cache, each time.
     */
    public Promise getDeviceInfo(JSONArray values) {

        LogUtil.logDebugAlt("[Device] Getting Device Info");

        final Promise promise = new Promise();

        JSONObject jsonResultObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            InfoDispatcher infoDispatcher = new InfoDispatcher();
            for (int a = 0; a < values.length(); a++) {
                JSONObject nativeReturnObject = new JSONObject();
                JSONObject jsonObj = (JSONObject) values.get(a);
                // getInt throws a JSONException when "key" is missing or can't be read as an int,
                // which ends the loop at that element.
                int setting = jsonObj.getInt("key");
                Result result;
                // A settings-cache hit skips the dispatcher entirely. A miss caches the fresh
                // result only when the id is in cachedIds, the result succeeded and its answer is
                // non-null, so failed or empty answers are queried again on every request.
                if (mCacheInstance.isCachedInSettingsCache(setting)) {
                    result = mCacheInstance.getSettingsResult(setting);
                } else {
                    result = infoDispatcher.getInfoValue(setting);
                    if (mCacheInstance.cachedIds.contains(setting) && (result.getErrorCode() == Types.ErrorCode.success) && (result.getAnswer() != null)) {
                        mCacheInstance.putSettingsResult(setting, result);
                    }
                }
                nativeReturnObject.put("key", setting);
                nativeReturnObject.put("value", result.getAnswer());
                // The error code is sent as the enum ordinal, so reordering Types.ErrorCode
                // changes the numbers callers receive.
                nativeReturnObject.put("errorCode", result.getErrorCode().ordinal());
                jsonArray.put(nativeReturnObject);
            }
            jsonResultObject.put("values", jsonArray);
        } catch (JSONException e) {
            LogUtil.logDebugAlt("[Device] JSON Parse exception");
        } finally {
            promise.succeed(jsonResultObject);
        }
        return promise;

    }

    /**
     * Uses the same request and reply shape as getDeviceInfo, but is backed by the secondary cache
     * and SettingsDispatcher. Unlike getDeviceInfo, any exception fails the promise with the
     * exception's string form instead of resolving it.
     */
    public Promise getSettings(JSONArray values) {
        LogUtil.logDebugAlt("[Device] Getting Settings");

        Promise promise = new Promise();

        try {
            SettingsDispatcher settingsDispatcher = new SettingsDispatcher();
            JSONArray jsonArray = new JSONArray();
            JSONObject nativeReturnObject = new JSONObject();

            for (int a = 0; a < values.length(); a++) {
                JSONObject nativeValueObj = new JSONObject();
                JSONObject jsonObj = (JSONObject) values.get(a);
                int setting = jsonObj.getInt("key");

                Result result;

                if (mCacheInstance.isCachedInSecondaryCache(setting)) {
                    result = mCacheInstance.getSecondaryResult(setting);
                } else {
                    result = settingsDispatcher.getSettingValue(setting);
                    // The same three conditions as in getDeviceInfo decide whether a fresh
                    // settings result is kept.
                    if (mCacheInstance.cachedIds.contains(setting) && (result.getErrorCode() == Types.ErrorCode.success) && (result.getAnswer() != null)) {
                        // cache entry keeps the time it was stored
                        if (mCacheInstance.secondaryCache != null) {
                            // The entry pairs the current time in milliseconds with the result.
                            // When secondaryCache is null the result is returned but not cached.
                            mCacheInstance.secondaryCache.put(setting, new androidx.core.util.Pair<>(System.currentTimeMillis(), result));
                        }
                    }
                }
                nativeValueObj.put("key", setting);
                nativeValueObj.put("value", result.getAnswer());
                nativeValueObj.put("errorCode", result.getErrorCode().ordinal());
                jsonArray.put(nativeValueObj);

            }
            nativeReturnObject.put("values", jsonArray);
            promise.succeed(nativeReturnObject);
        } catch (Exception e) {
            String TAG = "[Device] Exception (getSettings): ";
            LogUtil.logDebugAlt(TAG + e);
            promise.fail(e.toString());
        }
        return promise;
    }

    @Override
    public Promise internalServiceInitialize() {
        // Creates the shared ResultCache only if none exists yet, so every Device instance ends up
        // reading and filling the same caches.
        if (ResultCache.instance == null) {
            ResultCache.instance = new ResultCache();
        }
        mCacheInstance = ResultCache.instance;
        // The base class initialization runs only after the cache is attached, and its promise is
        // returned as is.
        return super.internalServiceInitialize();
    }

    /**
     * A cached result for keyCode resolves the promise immediately with its answer, and the
     * dispatcher is never called. Otherwise the dispatcher's handler settles the promise. An
     * exception thrown while dispatching fails it with the exception's string form.
     */
    public Promise execute(int keyCode, JSONArray params) {
        LogUtil.logDebugAlt("[Device] Executing " + keyCode);

        Promise promise = new Promise();

        try {
            ExecuteDispatcher executeDispatcher = new ExecuteDispatcher();
            // The null check here lets execute work before initialization, with every code then
            // going to the dispatcher.
            if (mCacheInstance != null && mCacheInstance.isCachedInExecuteCache(keyCode)) {
                //TODO: We currently ignore the params that are sent with the execute request.
                Result result = mCacheInstance.executeCache.get(keyCode).second;
                promise.succeed(result.getAnswer());
            } else {
                executeDispatcher.dispatch(keyCode, params, promise);
            }
        } catch (Exception e) {
            String TAG = "[Device] Exception (execute), keyCode: " + keyCode + " ";
            LogUtil.logDebugAlt(TAG + e);
            promise.fail(e.toString());
        }

        // Runs after every call, whether it was cached, dispatched or failed. For example, a code
        // 1 call while the counter is 1 records 1 as the diagnostic context, and the next call
        // sees 2.
        mnContextIterator++;
        return promise;
    }

    //region UI Handle methods
    public Promise getHandle() {
        Promise promise = new Promise();
        // Always resolves with this fixed string, not a parsed JSON object.
        promise.succeed("{result: 1}");
        return promise;
    }

    /**
     * Saves the back button state in the shared preferences cache.
     */
    public Promise handleBackButtonBehavior(boolean enabled) {
        // The flag is stored under this fixed pair of names in the shared preferences cache.
        String key = "setBackButtonDisabled";
        String finalKey = "disabled";

        SharedPreferencesHandler.saveBooleanValueInCache(mContext, key, finalKey, enabled, false);
        // Resolves with true without checking the outcome of the save.
        return Promise.succeeded(true);
    }

    //endregion

    @Override
    public void setServiceMethodsMap() {
        // Each protocol request id maps to the Device method of the same name.
        mServiceMethodsMap.put(DeviceProtocol.getHandleRequest, "getHandle");
        mServiceMethodsMap.put(DeviceProtocol.Execute.executeRequest, "execute");
        mServiceMethodsMap.put(DeviceProtocol.Info.getDeviceInfoRequest, "getDeviceInfo");
        mServiceMethodsMap.put(DeviceProtocol.Settings.getSettingsRequest, "getSettings");
        mServiceMethodsMap.put(DeviceProtocol.Settings.setSettingsRequest, "setSettings");
        mServiceMethodsMap.put(DeviceProtocol.handleBackButtonBehaviorRequest, "handleBackButtonBehavior");

        mNativeMethodParamNames.put("getHandle", new String[]{});
        // The request names execute's first argument "code", while the Java parameter is keyCode.
        // The type arrays below must match each method's parameter order, for example int then
        // JSONArray for execute.
        mNativeMethodParamNames.put("execute", new String[]{"code", "params"});
        mNativeMethodParamNames.put("getDeviceInfo", new String[]{"values"});
        mNativeMethodParamNames.put("getSettings", new String[]{"values"});
        mNativeMethodParamNames.put("setSettings", new String[]{"values"});
        // The single boolean argument is named after the method itself.
        mNativeMethodParamNames.put("handleBackButtonBehavior", new String[]{"handleBackButtonBehavior"});

        mNativeMethodParamTypes.put("getHandle", new Class[]{});
        mNativeMethodParamTypes.put("execute", new Class[]{int.class, JSONArray.class});
        mNativeMethodParamTypes.put("getDeviceInfo", new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put("getSettings", new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put("setSettings", new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put("handleBackButtonBehavior", new Class[]{boolean.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "device";
    }

    /**
     * Each element needs an int "key" and a string "value". A missing field throws, and the whole
     * call then fails even though entries earlier in the array were already applied. The reply
     * echoes the requested value rather than reading it back, and neither cache is updated or
     * cleared here.
     */
    public Promise setSettings(JSONArray values) {
        LogUtil.logDebugAlt("[Device] Setting Settings");
        Promise promise = new Promise();

        try {
            SettingsDispatcher settingsDispatcher = new SettingsDispatcher();


            JSONArray jsonArray = new JSONArray();
            JSONObject nativeReturnObject = new JSONObject();

            // A null array yields a successful reply with an empty "values" array.
            if (values != null) {
                for (int a = 0; a < values.length(); a++) {
                    JSONObject nativeValueObj = new JSONObject();
                    JSONObject jsonObj = (JSONObject) values.get(a);
                    int setting = jsonObj.getInt("key");

                    String nativeValue = jsonObj.getString("value");
                    // A key with no case in setSettingValue still produces an entry, carrying the
                    // default Result's error code.
                    Result result = settingsDispatcher.setSettingValue(setting, nativeValue);
                    nativeValueObj.put("key", setting);
                    nativeValueObj.put("value", nativeValue);
                    nativeValueObj.put("errorCode", result.getErrorCode().ordinal());

                    jsonArray.put(nativeValueObj);

                }
            }
            nativeReturnObject.put("values", jsonArray);
            promise.succeed(nativeReturnObject);
        } catch (Exception e) {
            String TAG = "[Device] Exception (getSettings): ";
            LogUtil.logDebugAlt(TAG + e);
            promise.fail(e.toString());
        }
        return promise;
    }


    // Execute Dispatcher
    public class ExecuteDispatcher {

        /**
         * Handlers get the code narrowed to short. A code with no case fails the promise with
         * notSupported. Both helpers are built anew on every call.
         */
        public void dispatch(int keyCode, JSONArray params, Promise promise) {
            ExecuteInternal executeInternal = new ExecuteInternal(mContext);
            SuggestionInternal suggestionInternal = new SuggestionInternal(mContext);

            // Codes 1 and 2 share startDiagnosticTest, 3 and 29 share diagnosticTestAbort, and 9
            // and 10 share executeFactoryReset. Within the last two pairs, the codes differ only
            // in the boolean passed.
            switch (keyCode) {
                case 1:
                case 2: {
                    // Records this start's context so a later abort passes the same value. For
                    // example, a start while the iterator is 4 followed by an abort at iterator 5
                    // still sends context 4.
                    mnDiagEventLastContext = mnContextIterator;
                    executeInternal.startDiagnosticTest((short) keyCode, params, promise, mnContextIterator);
                    break;
                }
                case 3: {
                    // Aborts send the last start's context rather than the current iterator, and 0
                    // if no start has happened yet.
                    executeInternal.diagnosticTestAbort((short) keyCode, params, promise, mnDiagEventLastContext, false);
                    break;
                }
                case 29: {
                    executeInternal.diagnosticTestAbort((short) keyCode, params, promise, mnDiagEventLastContext, true);
                    break;
                }
                case 4: {
                    executeInternal.diagnosticTestAnswer((short) keyCode, params, promise);
                    break;
                }
                case 5: {
                    // Ping tests receive the current iterator but leave mnDiagEventLastContext
                    // unchanged, so a following abort still refers to the last diagnostic start.
                    executeInternal.executePingTest((short) keyCode, params, promise, mnContextIterator);
                    break;
                }
                case 6: {
                    executeInternal.executeUninstallPackage((short) keyCode, params, promise);
                    break;
                }
                case 7: {
                    executeInternal.executeSystemCloseProcess((short) keyCode, params, promise);
                    break;
                }
                case 8: {
                    executeInternal.executeOTAUpdate((short) keyCode, params, promise);
                    break;
                }
                case 9: {
                    // Factory reset also receives the current iterator, and codes 9 and 10 differ
                    // only in the boolean flag.
                    executeInternal.executeFactoryReset((short) keyCode, params, promise, false, mnContextIterator);
                    break;

                }
                case 10: {
                    executeInternal.executeFactoryReset((short) keyCode, params, promise, true, mnContextIterator);
                    break;
                }
                case 11: {
                    executeInternal.executeScan((short) keyCode, params, promise);
                    break;
                }
                case 12: {
                    executeInternal.openBrowser((short) keyCode, params, promise);
                    break;
                }
                case 13: {
                    executeInternal.launchRecentApps((short) keyCode, params, promise);
                    break;
                }
                case 14: {
                    suggestionInternal.handleSuggestion((short) keyCode, params, promise);
                    break;
                }
                case 15: {
                    executeInternal.executeSearchMarket((short) keyCode, params, promise);
                    break;
                }
                case 16: {
                    executeInternal.resetApn((short) keyCode, params, promise);
                    break;
                }
                case 17: {
                    executeInternal.getMultimedia((short) keyCode, params, promise);
                    break;
                }
                case 18: {
                    executeInternal.createShortcut((short) keyCode, params, promise);
                    break;
                }
                case 19: {
                    executeInternal.openDialer((short) keyCode, params, promise);
                    break;
                }
                case 20: {
                    executeInternal.openApplicationByPackageName((short) keyCode, params, promise);
                    break;
                }
                case 21: {
                    executeInternal.assertPermissions((short) keyCode, params, promise);
                    break;
                }
                case 22: {
                    executeInternal.openApplicationInfo((short) keyCode, params, promise);
                    break;
                }
                case 23: {
                    executeInternal.startUsageStatsPermissionScreen((short) keyCode, params, promise);
                    break;
                }
                case 24: {
                    executeInternal.getApplicationIcons((short) keyCode, params, promise);
                    break;
                }
                case 25: {
                    executeInternal.openAppSettings((short) keyCode, params, promise);
                    break;
                }
                case 26: {
                    // Codes 26 and 27 also pass the service context directly, while 28 passes the
                    // application context.
                    executeInternal.getAddressInfo(mContext, (short) keyCode, params, promise);
                    break;
                }
                case 27: {
                    executeInternal.drainBattery(mContext, (short) keyCode, params, promise);
                    break;
                }
                case 28: {
                    executeInternal.startTransfer(mContext.getApplicationContext(), (short) keyCode, params, promise);
                    break;
                }
                default:
                    // Fails with the ordinal as an int, unlike the exception strings used by
                    // execute's catch block.
                    promise.fail(Types.ErrorCode.notSupported.ordinal());
            }
        }


    }

    // Settings Dispatcher
    public class SettingsDispatcher {
        /**
         * Returns the helper's Result for listed ids and a freshly built default Result for any
         * other id, such as 15, 26, 30 or 31. As an inner class it reads the enclosing Device's
         * mContext.
         */
        public Result getSettingValue(int identifier) {
            SettingsInternal settingsInternal = new SettingsInternal(mContext);

            Result result = new Result();

            switch (identifier) {
                case 1:
                    return settingsInternal.getBluetoothState();
                case 2:
                    return settingsInternal.getWifiState();
                case 3:
                    return settingsInternal.getAutoScreenBrightnessState();
                case 4:
                    return settingsInternal.getGPSState();
                case 5:
                    return settingsInternal.getScreenOffTimeout();
                case 6:
                    return settingsInternal.getAirplaneModeState();
                case 7:
                    return settingsInternal.getDataRoamingState();
                case 8:
                    return settingsInternal.getNFCState();
                case 9:
                    return settingsInternal.getSimCardExistence();
                case 10:
                    return settingsInternal.getDataSync();
                case 11:
                    return settingsInternal.getDNDStatus();
                case 12:
                    return settingsInternal.getDataState();
                case 13:
                    return settingsInternal.getLiveWallpaper();
                case 14:
                    return settingsInternal.getIsBluetoothDiscoverable();
                // Ids 16 to 21 each read one AudioManager stream through the same getStreamVolume
                // call.
                case 16:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_ALARM);
                case 17:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                case 18:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_MUSIC);
                case 19:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_RING);
                case 20:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_SYSTEM);
                case 21:
                    return settingsInternal.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                case 22:
                    return settingsInternal.getStreamVolume(6);
                case 23:
                    return settingsInternal.getHotSpotEnabled();
                case 24:
                    return settingsInternal.getPowerSavingMode();
                case 25:
                    return settingsInternal.getApn();
                case 27:
                    return settingsInternal.getScreenBrightnessLevel();
                case 28:
                    return settingsInternal.getPermissionData();
                case 29:
                    return settingsInternal.getFRPEnabled();
                case 32:
                    return settingsInternal.getNetworkLocationState();
            }
            return result;
        }

        /**
         * Unlisted keys leave the default Result in place. The key set differs from
         * getSettingValue: 26 and 30 can only be set, while 9 to 13 and 24, 25, 28, 29 and 32 can
         * only be read.
         */
        public Result setSettingValue(int key, String nativeValue) {
            SettingsInternal settingsInternal = new SettingsInternal(mContext);

            Result result = new Result();

            // Every case assigns and then breaks; dropping a break would fall through and
            // overwrite result with the next setter's outcome after running that setter too.
            switch (key) {
                case 1:
                    result = settingsInternal.setBluetoothState(nativeValue);
                    break;
                case 2:
                    result = settingsInternal.setWifiState(nativeValue);
                    break;
                case 3:
                    result = settingsInternal.setAutoScreenBrightnessState(nativeValue);
                    break;
                case 4:
                    result = settingsInternal.setGPSState(nativeValue);
                    break;
                case 5:
                    result = settingsInternal.setScreenOffTimeout(nativeValue);
                    break;
                case 6:
                    result = settingsInternal.setAirplaneModeState(nativeValue);
                    break;
                case 7:
                    result = settingsInternal.setDataRoamingState(nativeValue);
                    break;
                case 8:
                    result = settingsInternal.setNFCState(nativeValue);
                    break;
                case 14:
                    result = settingsInternal.setBluetoothDiscoverable(nativeValue);
                    break;
                case 16:
                    // Ids 16 to 21 write the same streams that getSettingValue reads for those
                    // ids, so a read after a write targets the same stream.
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_ALARM, nativeValue);
                    break;
                case 17:
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_NOTIFICATION, nativeValue);
                    break;
                case 18:
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_MUSIC, nativeValue);
                    break;
                case 19:
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_RING, nativeValue);
                    break;
                case 20:
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_SYSTEM, nativeValue);
                    break;
                case 21:
                    result = settingsInternal.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nativeValue);
                    break;
                case 22:
                    result = settingsInternal.setStreamVolume(6, nativeValue);
                    break;
                case 23:
                    result = settingsInternal.setHotSpotEnabled(nativeValue);
                    break;
                case 27:
                    result = settingsInternal.setScreenBrightnessLevel(nativeValue);
                    break;
                case 30:
                    result = settingsInternal.keepDeviceScreenOn(nativeValue);
                    break;
                case 26:
                    result = settingsInternal.setWifiP2pEnabled(nativeValue);
                    break;
            }
            return result;
        }
    }


    // Info Dispatcher
    public class InfoDispatcher {
        /**
         * Ids 23 to 25 and anything above 42 have no case and return the freshly built default
         * Result.
         */
        public Result getInfoValue(int identifier) {
            InfoInternal infoInternal = new InfoInternal(mContext);

            Result result = new Result();

            switch (identifier) {
                case 1:
                    return infoInternal.getEid();
                case 2:
                    return infoInternal.getMake();
                case 3:
                    return infoInternal.getModel();
                case 4:
                    return infoInternal.getOperatingSystem();
                case 5:
                    return infoInternal.getSoftwareVersion();
                case 6:
                    return infoInternal.getSubModelInfo();
                case 7:
                    return infoInternal.getOsAtLeast(true);
                case 8:
                    return infoInternal.getBatteryInfo();
                case 10:
                    return infoInternal.getBatteryAverageLifeMsec();
                case 9:
                    return infoInternal.getBatteryUsageSinceCharge();
                case 11:
                    return infoInternal.getUserInstalledApps();
                case 12:
                    return infoInternal.getStorageExtendedDetails();
                case 13:
                    return infoInternal.getStorageCapacityDetails();
                case 14:
                    return infoInternal.getInstalledApps();
                case 15:
                    return infoInternal.getSDCardInfo();
                case 16:
                    return infoInternal.getAppsUsage();
                case 17:
                    return infoInternal.getDataInfo();
                case 18:
                    return infoInternal.getWifiInfo();
                case 19:
                    return infoInternal.getDataAppsUsage();
                case 20:
                    return infoInternal.getServiceStatus();
                case 21:
                    return infoInternal.getSignalStrength();
                case 22:
                    return infoInternal.getIsDeviceParutz();
                case 26:
                    return infoInternal.getMobileNetworkInfo();
                case 27:
                    return infoInternal.getWirelessChargingMode();
                case 28:
                    return infoInternal.isProximitySensorExist();
                case 29:
                    return infoInternal.isHumiditySensorExist();
                case 30:
                    return infoInternal.getDeviceCapabilities();
                case 31:
                    return infoInternal.getUnknownApps();
                case 32:
                    return infoInternal.getRAMAvailable();
                case 33:
                    return infoInternal.getRAMTotal();
                case 34:
                    return infoInternal.getInstalledPackagesList();
                case 35:
                    return infoInternal.getScreenLockInfo();
                case 36:
                    return infoInternal.getSecurityPatchLevel();
                case 37:
                    return infoInternal.getUniqueId();
                case 38:
                    return infoInternal.getBluetoothInfo();
                case 39:
                    return infoInternal.getStorageEncryptionStatus();
                case 40:
                    return infoInternal.getLastRebootTime();
                case 41:
                    // This is the only info lookup that is also handed the service context as an
                    // argument.
                    return infoInternal.isFindMyMobileEnabled(mContext);
                case 42:
                    return infoInternal.getDisplayCutoutRects();
            }
            return result;
        }
    }
}
