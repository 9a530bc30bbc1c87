package com.dortatix.framework.services.thirdpartyconfiguration;

import android.content.SharedPreferences;
import android.util.Log;

import com.dortatix.framework.services.Service;

import app.logging.LogUtil;
import app.bridge.Promise;

import com.google.android.gms.common.util.BiConsumer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient;
import com.google.firebase.remoteconfig.internal.FirebaseRemoteConfigValueImpl;
import com.google.firebase.remoteconfig.internal.Personalization;

import e.e.a.b.m.h0;
import e.e.a.b.m.k_2;
import e.e.c.q.y;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can be used to retrieve third-party configuration
 * params from firebase remote config.
 */
public class ThirdPartyConfiguration extends Service {
    /**
     * Callers only ever receive ERROR_FETCHING_THIRD_PARTY_CONFIGURATION, as the failure of the
     * promise; ERROR_PARSE_THIRD_PARTY_CONFIGURATION only goes to the log.
     */
    public static String ERROR_FETCHING_THIRD_PARTY_CONFIGURATION = "There was an error fetching Third Party Configuration";
    public static String ERROR_PARSE_THIRD_PARTY_CONFIGURATION = "There was an error parsing Third Party Configuration";

    /**
     * Neither method takes arguments, so their parameter name and type arrays are empty.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_STORES, "getStores");
        mServiceMethodsMap.put(IPC.protocol.request.FEATURE_ENABLED, "isFeatureEnabled");

        mNativeMethodParamNames.put("getStores", new String[]{});
        mNativeMethodParamNames.put("isFeatureEnabled", new String[]{});

        mNativeMethodParamTypes.put("getStores", new Class[]{});
        mNativeMethodParamTypes.put("isFeatureEnabled", new Class[]{});
    }

    /**
     * Resolves with a JSON object keyed by remote config key. Each entry holds "context" and
     * "store" read from that key's JSON value. Fails only when the fetch task fails; a value that
     * is not valid JSON is logged and left out, and the promise still succeeds.
     */
    public Promise getStores() {
        final Promise result = new Promise();

        FirebaseApp fireBaseCompApp = FirebaseApp.getInstance();
        fireBaseCompApp.a();
        RemoteConfigComponent mcfc = fireBaseCompApp.d.a(RemoteConfigComponent.class);

        // builds the default remote config instance of the "firebase" namespace
        final FirebaseRemoteConfig mcfcTasks;
        // Locked on the component so that concurrent callers do not build the "firebase" namespace
        // instance and its cache clients at the same time.
        synchronized (mcfc) {
            ConfigCacheClient fetchedCacheClient = mcfc.c("firebase", "fetch");
            ConfigCacheClient activatedCacheClient = mcfc.c("firebase", "activate");
            ConfigCacheClient defaultsCacheClient = mcfc.c("firebase", "defaults");
            // Gives a name like "frc_<h>_firebase_settings"; mode 0 is private to the app.
            SharedPreferences sharedPreferences = mcfc.b.getSharedPreferences(String.format("%s_%s_%s_%s", "frc", mcfc.h,
                    "firebase", "settings"), 0);
            ConfigMetadataClient metadataClient = new ConfigMetadataClient(sharedPreferences);
            ConfigGetParameterHandler getHandler = new ConfigGetParameterHandler(mcfc.c_4, activatedCacheClient, defaultsCacheClient);
            FirebaseApp componentApp = mcfc.d;
            Provider<AnalyticsConnector> analyticsConnector = mcfc.g;
            componentApp.a();
            final Personalization personalization;
            // Only the app named "[DEFAULT]" gets personalization; for any other app no listener
            // is registered.
            if (componentApp.b_3.equals("[DEFAULT]")) {
                personalization = new Personalization(analyticsConnector);
            } else {
                personalization = null;
            }
            if (personalization != null) {
                BiConsumer<String, ConfigContainer> armListener = (armKey, configs) -> personalization.a(armKey, configs);
                // The same lock guards the listener set when it is iterated in onSuccess, so
                // adding a listener cannot overlap that loop.
                synchronized (getHandler.a) {
                    getHandler.a.add(armListener);
                }
            }
            mcfcTasks = mcfc.b(mcfc.d, "firebase", mcfc.e_3, mcfc.f, mcfc.c_4, fetchedCacheClient, activatedCacheClient,
                    defaultsCacheClient, mcfc.e("firebase", fetchedCacheClient, metadataClient), getHandler, metadataClient);
        }

        final JSONObject resultsObject = new JSONObject();

        // fetches the remote config and activates it
        final ConfigFetchHandler fetchHandler = mcfcTasks.f;
        // Falls back to ConfigFetchHandler.j when no interval has been stored in the metadata
        // preferences.
        final long minimumFetchInterval = fetchHandler.h.a.getLong("minimum_fetch_interval_in_seconds", ConfigFetchHandler.j);
        // Copied so that adding the fetch-type header does not change the handler's own header
        // map.
        final Map<String, String> headers = new HashMap<>(fetchHandler.i);
        headers.put("X-Firebase-RC-Fetch-Type", ConfigFetchHandler.b.BASE.a + "/1");
        // Each step starts only after the previous task completes, beginning with the cached
        // configs. A failure at any step skips the later ones and reaches the failure listener.
        Task<Boolean> fetchCompleteTask = fetchHandler.f.b()
                .f(fetchHandler.c_4, cachedConfigsTask -> fetchHandler.e(minimumFetchInterval, headers, cachedConfigsTask))
                .k(y.INSTANCE, FirebaseRemoteConfig::c)
                .k(mcfcTasks.b, unused -> mcfcTasks.d((Void) unused));

        ((h0) fetchCompleteTask).d(k_2.a, new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                final ConfigGetParameterHandler rc = mcfcTasks.g;

                // The union of keys from rc.c and rc.d, so a key that has only a default value is
                // still reported.
                Set<String> newKeys = new HashSet<>();
                newKeys.addAll(ConfigGetParameterHandler.b(rc.c));
                newKeys.addAll(ConfigGetParameterHandler.b(rc.d));

                HashMap<String, FirebaseRemoteConfigValue> storesConfigData = new HashMap<>();
                for (String key : newKeys) {
                    // Lookup order is activated value (source 2), then default (source 1), then an
                    // empty string (source 0). A missing key makes getString throw, and that
                    // counts as no value.
                    ConfigContainer activatedConfigs = ConfigGetParameterHandler.a(rc.c);
                    String newValue;
                    if (activatedConfigs != null) {
                        try {
                            newValue = activatedConfigs.b.getString(key);
                        } catch (JSONException ex) {
                            newValue = null;
                        }
                    } else {
                        newValue = null;
                    }
                    FirebaseRemoteConfigValueImpl value;
                    if (newValue != null) {
                        ConfigContainer fetchedConfigs = ConfigGetParameterHandler.a(rc.c);
                        if (fetchedConfigs != null) {
                            // Listeners are run on rc.b's executor while the set is held locked,
                            // one task per listener, with the current key.
                            synchronized (rc.a) {
                                for (final BiConsumer listener : rc.a) {
                                    rc.b.execute(() -> ConfigGetParameterHandler.c(listener, key, fetchedConfigs));
                                }
                            }
                        }
                        value = new FirebaseRemoteConfigValueImpl(newValue, 2);
                    } else {
                        ConfigContainer defaultConfigs = ConfigGetParameterHandler.a(rc.d);
                        String defaultValue;
                        if (defaultConfigs != null) {
                            try {
                                defaultValue = defaultConfigs.b.getString(key);
                            } catch (JSONException ex) {
                                defaultValue = null;
                            }
                        } else {
                            defaultValue = null;
                        }
                        if (defaultValue != null) {
                            value = new FirebaseRemoteConfigValueImpl(defaultValue, 1);
                        } else {
                            Log.w("FirebaseRemoteConfig", String.format("No value of type '%s' exists for parameter key '%s'.", "FirebaseRemoteConfigValue", key));
                            // An empty string is not valid JSON, so this key later fails parsing
                            // and is dropped from the result.
                            value = new FirebaseRemoteConfigValueImpl("", 0);
                        }
                    }
                    storesConfigData.put(key, value);
                }

                for (Map.Entry<String, FirebaseRemoteConfigValue> config : storesConfigData.entrySet()) {
                    try {
                        // Missing "context" becomes "". A missing or non-object "store" is null,
                        // and put with null drops the key.
                        JSONObject configItem = new JSONObject((config.getValue()).a());
                        JSONObject storeData = new JSONObject();

                        storeData.put("context", configItem.optString("context"));
                        storeData.put("store", configItem.optJSONObject("store"));

                        resultsObject.put(config.getKey(), storeData);
                    } catch (Exception ex) {
                        LogUtil.logError("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + ex.toString());
                    }
                }
                // Succeeds even when no key parsed, with an empty object.
                result.succeed(resultsObject);
            }
        });

        ((h0) fetchCompleteTask).c(k_2.a, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.logError("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString());
                result.fail(ERROR_FETCHING_THIRD_PARTY_CONFIGURATION);
            }
        });

        return result;
    }

    /**
     * Always resolves false; no remote config is read.
     */
    public Promise isFeatureEnabled() {
        final Promise result = new Promise();
        result.succeed(false);
        return result;
    }

    @Override
    public void setServiceName() {
        // The name this service is registered under.
        mServiceName = "thirdPartyConfiguration";
    }
}
