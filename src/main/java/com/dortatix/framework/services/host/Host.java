/*
 * Gives callers facts about the host through promises: framework info, stored device identifiers,
 * the default locale and a log sink, plus a blocking getter for the framework id. Initialization
 * fills the shared frameworkInfo object. It reads the version from the package manager, fixes the
 * name to android, and takes the id from the configuration store or a new UUID. Methods look up
 * the configuration service through ServiceManager on each call, and fail or fall back when it is
 * absent. getFrameworkInfo and getFrameworkId report the id only once internalServiceInitialize
 * has resolved.
 */
package com.dortatix.framework.services.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.framework.services.host.IPC.DisplayLanguages;
import com.dortatix.framework.services.host.IPC.Languages;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Host extends Service {

    /**
     * Preference store that holds the identifiers entry read by getIdentifiers.
     */
    public final String HOST_SERVICE_STORE_NAME = "services_host";
    /**
     * Filled field by field during internalServiceInitialize and serialized afresh on each
     * getFrameworkInfo call.
     */
    public final FrameworkInfo frameworkInfo = new FrameworkInfo();

    /**
     * Resolves at once with a new JSON snapshot of frameworkInfo. Until initialization finishes,
     * frameworkId is null, so that key is missing from the snapshot.
     */
    public Promise getFrameworkInfo() {
        Promise frameworkInfoPromise = new Promise();
        frameworkInfoPromise.succeed(frameworkInfo.toJSON());
        return frameworkInfoPromise;
    }

    public Promise getIdentifiers() {
        final Promise pr = new Promise();

        // Looked up per call; without a configuration service the promise fails with null at once.
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {
            final Promise getHostStore = configuration.getPreferenceStoreValue(HOST_SERVICE_STORE_NAME, "identifiers");
            getHostStore.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object param) {
                    // The stored result must be a JSONObject with a value entry; any other shape
                    // fails the promise with null. The instanceof check already rejects null.
                    if (param != null && param instanceof JSONObject) {
                        JSONObject jsonParam = (JSONObject) param;
                        if (jsonParam.has("value")) {
                            try {
                                JSONObject jsonResult = jsonParam.getJSONObject("value");
                                // Device info is appended. An existing device array gains
                                // manufacturer and model, so ["android"] becomes ["android",
                                // MANUFACTURER, MODEL]. Without one, a three-element array
                                // starting with android is created.
                                JSONArray device = jsonResult.optJSONArray("device");
                                if (device == null) {
                                    JSONArray deviceArray = new JSONArray().put("android").put(Build.MANUFACTURER).put(Build.MODEL);
                                    jsonResult.put("device", deviceArray);
                                } else {
                                    device.put(Build.MANUFACTURER).put(Build.MODEL);
                                }
                                pr.succeed(jsonResult);
                            } catch (JSONException e) {
                                // Reached when value exists but is not a JSON object, because
                                // getJSONObject throws in that case.
                                LogUtil.logError("[Host] (getIdentifiers) Configuration service: sync: getIdentifiers.onDone: value field in identifiers does not exist: " + e);
                                pr.fail(null);
                            }
                        } else {
                            pr.fail(null);
                        }
                    } else {
                        pr.fail(null);
                    }
                }
            });

            // A failed store read is logged and ends as a null failure, the same as a malformed
            // entry.
            getHostStore.onFailure(new Promise.Callback() {
                @Override
                public void onTrigger(Object error) {
                    LogUtil.logError("[Host] (getIdentifiers) Failed to get host store, Error: " + ((error != null) ? error.toString() : "null"));
                    pr.fail(null);
                }
            });
        } else {
            pr.fail(null);
        }

        return pr;
    }


    /**
     * Sends msg to the debug log and resolves with null right away; nothing is stored.
     */
    public Promise writeSystemLog(String msg) {
        Promise systemLogPromise = new Promise();

        LogUtil.logDebugAlt(msg);

        systemLogPromise.succeed(null);

        return systemLogPromise;
    }

    /**
     * Resolves to the stored framework id if it is non-empty, otherwise to a new lower-case UUID
     * that is also persisted. If the store read fails, it resolves to a new UUID without
     * persisting it.
     */
    private Promise  generateFrameworkId() {
        final Promise frameworkIDPromise = new Promise();
        // Generated before the read so that every fallback branch resolves with, and stores, the
        // same value.
        final String guid = UUID.randomUUID().toString().toLowerCase();

        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {

            Promise getFrameworkID = configuration.getPreferenceStoreValue("framework_id", "framework_id");

            getFrameworkID.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object frameworkIDResult) {
                    // Verify validity
                    if (frameworkIDResult == null) {
                        // value doesn't exist
                        setFrameworkIDPref(guid);
                        frameworkIDPromise.succeed(guid);
                    } else {
                        String value = null;
                        try {
                            // getString throws when the value key is missing, which lands in the
                            // catch below and replaces the id with guid.
                            value = ((JSONObject) frameworkIDResult).getString("value");
                            // An empty string counts as absent: a new guid is stored and returned
                            // instead.
                            if (value != null && value.length() > 0) {
                                frameworkIDPromise.succeed(value);
                            } else {
                                setFrameworkIDPref(guid);
                                frameworkIDPromise.succeed(guid);
                            }
                        } catch (JSONException e) {
                            LogUtil.logError("[Host] (generateFrameworkId) Exception: " + e);
                            setFrameworkIDPref(guid);
                            frameworkIDPromise.succeed(guid);
                        }
                    }
                }
            });

            getFrameworkID.onFailure(new Promise.Callback() {
                @Override
                public void onTrigger(Object error) {
                    LogUtil.logError("[Host] (generateFrameworkId) Failed to read framework id, Error: " + ((error != null) ? error.toString() : "null"));
                    frameworkIDPromise.succeed(guid);
                }
            });

        } else {
            setFrameworkIDPref(guid);
            frameworkIDPromise.succeed(guid);
        }
        return frameworkIDPromise;
    }

    /**
     * Writes guid under key framework_id in the framework_id store, where generateFrameworkId
     * looks for it. Does nothing when the configuration service is absent.
     */
    public void setFrameworkIDPref(String guid) {
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {
            configuration.setPreferenceStoreValue("framework_id", "framework_id", guid, true);
        }
    }

    // Get Language and country of the device
    public Promise getLocale() {
        // For example, a default locale of en_US yields {"region":"US","language":"en"}. A locale
        // without a country gives an empty region.
        JSONObject regionalInfo = new JSONObject();
        Locale locale = Locale.getDefault();
        try {
            regionalInfo.put("region", locale.getCountry());
            regionalInfo.put("language", locale.getLanguage());
        } catch (JSONException e) {
            LogUtil.logError("[Host] (getLocale) Exception building regionalInfo json: " + e);
        }
        return Promise.succeeded(regionalInfo);
    }

    /**
     * Reads versionName of the running app's own package. If the lookup throws
     * NameNotFoundException, the version falls back to 1.0.0.
     */
    private String getFrameworkVersion() {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        String appPackageName = mContext.getPackageName();
        String versionName;
        try {
            info = manager.getPackageInfo(appPackageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logError("[Host] (getFrameworkVersion) Exception: " + e);
            versionName = "1.0.0"; // default one
        }
        return versionName;
    }


    @Override
    public Promise internalServiceInitialize() {

        // Resolved only after the framework id arrives, so once it succeeds all three
        // frameworkInfo fields are set.
        final Promise pr = new Promise();

        frameworkInfo.version = getFrameworkVersion();

        frameworkInfo.name = "android";

        // Every branch of generateFrameworkId calls succeed, so only a success callback is
        // attached here.
        final Promise generatePromise = generateFrameworkId();
        generatePromise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object frameworkID) {
                frameworkInfo.frameworkId = (String) frameworkID;
                pr.succeed(null);
            }
        });
        return pr;
    }

    @Override
    public void setServiceName() {
        mServiceName = "host";
    }

    @Override
    public void setServiceMethodsMap() {
        // Request codes from IPC.protocol.request map to method names. Each method's names and
        // types arrays follow its parameter order, e.g. writeSystemLog(String msg) gets {"msg"}
        // and {String.class}.
        mServiceMethodsMap.put(IPC.protocol.request.GET_FRAMEWORK_INFO, "getFrameworkInfo");
        mServiceMethodsMap.put(IPC.protocol.request.GET_IDENTIFIERS, "getIdentifiers");
        mServiceMethodsMap.put(IPC.protocol.request.GET_LOCALE, "getLocale");
        mServiceMethodsMap.put(IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, "writeSystemLog");

        mNativeMethodParamNames.put("getFrameworkInfo", new String[]{});
        mNativeMethodParamNames.put("getIdentifiers", new String[]{});
        mNativeMethodParamNames.put("getLocale", new String[]{});
        mNativeMethodParamNames.put("writeSystemLog", new String[]{"msg"});

        mNativeMethodParamTypes.put("getFrameworkInfo", new Class[]{});
        mNativeMethodParamTypes.put("getIdentifiers", new Class[]{});
        mNativeMethodParamTypes.put("getLocale", new Class[]{});
        mNativeMethodParamTypes.put("writeSystemLog", new Class[]{String.class});

    }

    /**
     * Blocks the calling thread on a one-count latch until the success callback copies
     * frameworkId. Returns an empty string when the id is not yet in the JSON, and null if the
     * wait is interrupted.
     */
    public String getFrameworkId() {

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] returnValue = new String[1];
        returnValue[0] = null;

        Promise getFrameworkIDPromise = getFrameworkInfo();
        getFrameworkIDPromise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object frameworkIdValue) {
                returnValue[0] = ((JSONObject) frameworkIdValue).optString("frameworkId", "");
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            LogUtil.logError("[Host] (getFrameworkId) Failed to wait for latch: " + e);
        }

        return returnValue[0];
    }

    public String getDeviceLanguage() {

        String language;

        // The display name is given in the default display locale, lower-cased with English rules,
        // and compared with IPC.DisplayLanguages. For example, an Italian locale gives italiano
        // and returns italian; any unmatched name returns english.
        switch (Locale.getDefault().getDisplayLanguage().toLowerCase(Locale.ENGLISH)) {
            case DisplayLanguages.ENGLISH:
                language = Languages.ENGLISH;
                break;
            case DisplayLanguages.FRENCH:
                language = Languages.FRENCH;
                break;
            case DisplayLanguages.TURKISH:
                language = Languages.TURKISH;
                break;
            case DisplayLanguages.SPANISH:
                language = Languages.SPANISH;
                break;
            case DisplayLanguages.PORTUGUESE:
                language = Languages.PORTUGUESE;
                break;
            case DisplayLanguages.ARABIC:
                language = Languages.ARABIC;
                break;
            case DisplayLanguages.ITALIAN:
                language = Languages.ITALIAN;
                break;
            case DisplayLanguages.GREEK:
                language = Languages.GREEK;
                break;
            case DisplayLanguages.ROMANIAN:
                language = Languages.ROMANIAN;
                break;
            default:
                language = Languages.ENGLISH;
        }

        return language;

    }

}
