package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (Firebase is not served by the registry and its server can't
 * be reached): in-app defaults set with setDefaultsAsync, and activated values that a fetch would
 * bring. With no Remote Config server here a fetch brings nothing new, so fetchAndActivate
 * activates nothing and resolves false, as the real one does when nothing changed.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** Every key with an activated or a default value; an activated value wins. */
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        Map<String, String> merged = new HashMap<>(defaults);
        merged.putAll(activated);
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            final String value = entry.getValue();
            all.put(entry.getKey(), () -> value);
        }
        return all;
    }
}
