/*
 * Exposes two no-argument requests through the Service method maps. getStores fetches and
 * activates Firebase Remote Config, then turns each entry whose value parses as a JSON object into
 * a context and store pair keyed by the config key. isFeatureEnabled answers at once. Both return
 * a Promise immediately; getStores settles it later from listeners on the main thread, succeeding
 * with the collected object or failing with the fetch error message.
 */
package com.dortatix.framework.services.thirdpartyconfiguration;

import com.dortatix.framework.services.Service;

import app.logging.LogUtil;
import app.bridge.Promise;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can be used to retrieve third-party configuration
 * params from firebase remote config.
 */
public class ThirdPartyConfiguration extends Service {
    public static String ERROR_FETCHING_THIRD_PARTY_CONFIGURATION = "There was an error fetching Third Party Configuration";
    public static String ERROR_PARSE_THIRD_PARTY_CONFIGURATION = "There was an error parsing Third Party Configuration";

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_STORES, "getStores");
        mServiceMethodsMap.put(IPC.protocol.request.FEATURE_ENABLED, "isFeatureEnabled");

        // The empty name and type arrays match the empty signatures of both methods.
        mNativeMethodParamNames.put("getStores", new String[]{});
        mNativeMethodParamNames.put("isFeatureEnabled", new String[]{});

        mNativeMethodParamTypes.put("getStores", new Class[]{});
        mNativeMethodParamTypes.put("isFeatureEnabled", new Class[]{});
    }

    public Promise getStores() {
        final Promise result = new Promise();

        // fetches the remote config and activates it
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Filled only inside the success listener, which captures it as a final local.
        final JSONObject resultsObject = new JSONObject();
        Task<Boolean> fetchCompleteTask = remoteConfig.fetchAndActivate();

        // The Boolean from fetchAndActivate, which reports whether this call activated new values,
        // is not read, so the stored values are gathered either way.
        fetchCompleteTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Every key with an activated or a default value; an activated value wins.
                Map<String, FirebaseRemoteConfigValue> storesConfigData = remoteConfig.getAll();

                for (Map.Entry<String, FirebaseRemoteConfigValue> config : storesConfigData.entrySet()) {
                    try {
                        // A value that is not a JSON object throws here, and the catch logs and
                        // skips only that key. The promise still succeeds, with an empty object if
                        // no key parses.
                        JSONObject configItem = new JSONObject((config.getValue()).asString());
                        JSONObject storeData = new JSONObject();

                        // Missing fields fall back: optString gives an empty string, and
                        // optJSONObject gives null, which put treats as removing the key. For
                        // example, {"context":"eu","store":{"id":1},"x":2} becomes
                        // {"context":"eu","store":{"id":1}}, and {"context":"eu"} becomes
                        // {"context":"eu"}.
                        storeData.put("context", configItem.optString("context"));
                        storeData.put("store", configItem.optJSONObject("store"));

                        resultsObject.put(config.getKey(), storeData);
                    } catch (Exception ex) {
                        LogUtil.logError("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + ex.toString());
                    }
                }
                result.succeed(resultsObject);
            }
        });

        fetchCompleteTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.logError("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString());
                result.fail(ERROR_FETCHING_THIRD_PARTY_CONFIGURATION);
            }
        });

        return result;
    }

    public Promise isFeatureEnabled() {
        final Promise result = new Promise();
        // Resolves to false without reading any config value.
        result.succeed(false);
        return result;
    }

    @Override
    public void setServiceName() {
        mServiceName = "thirdPartyConfiguration";
    }
}
