package com.dortatix.framework.services;

import com.dortatix.frameworkhost.FrameworkHostService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Installs the configuration stores as InstallAgent does (assets/configuration into
 * filesDir/configuration, boot marker written), with some entries changed, e.g. serviceURL pointed
 * at a loopback server stand-in; InstallAgent then finds the app installed and keeps them.
 */
public final class ServerStores {

    private ServerStores() {
    }

    /** The store as the app ships it in assets/configuration. */
    public static JSONObject shipped(String store) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("configuration/" + store + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** overrides: {"<store>": {"<key>": value, ...}, ...}. */
    public static void install(JSONObject overrides) throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File dir = new File(filesDir, "configuration");
        dir.mkdirs();
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("configuration")) {
            String store = name.replace(".json", "");
            JSONObject content = shipped(store);
            JSONObject changes = overrides.optJSONObject(store);
            if (changes != null) {
                for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    content.put(key, changes.get(key));
                }
            }
            Files.write(new File(dir, name).toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        }
        FrameworkHostService.statusText = "-210324000";
        Files.write(new File(filesDir, "boot").toPath(), FrameworkHostService.statusText.getBytes(StandardCharsets.UTF_8));
    }
}
