package com.dortatix.framework.services.configuration;

import android.content.Context;

import app.logging.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationUtils {

    /**
     * Reads an asset holding one JSON object; null when it is missing or not JSON.
     */
    public static JSONObject LoadJSONFromAsset(String fileName, Context context) {
        try (InputStream input = context.getAssets().open(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            return new JSONObject(text.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.logError("[ConfigurationUtils] (LoadJSONFromAsset) " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * The versions a sync asks for: the caller's domainsVersions, and for every other requested
     * domain the app's "defaultDomainVersion" from assets/defaultSettings.json, when there is one.
     */
    public static JSONObject ProcessDomainVersions(JSONArray domains, JSONObject domainsVersions, Context context) {
        JSONObject processed = new JSONObject();
        try {
            if (domainsVersions != null) {
                Iterator<String> keys = domainsVersions.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    processed.put(key, domainsVersions.get(key));
                }
            }
            JSONObject defaults = LoadJSONFromAsset("defaultSettings.json", context);
            String defaultVersion = defaults != null ? defaults.optString("defaultDomainVersion") : "";
            for (int i = 0; domains != null && i < domains.length() && !defaultVersion.isEmpty(); i++) {
                if (!processed.has(domains.getString(i))) {
                    processed.put(domains.getString(i), defaultVersion);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[ConfigurationUtils] (ProcessDomainVersions) Exception: " + e);
        }
        return processed;
    }
}
