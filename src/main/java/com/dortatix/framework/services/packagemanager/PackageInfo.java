package com.dortatix.framework.services.packagemanager;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageInfo {

    public String entry;
    public String name;
    public String entryPath;
    public String basePath;
    public String version;
    public JSONObject pkgDescriptor;

    /**
     * The descriptor in pkgDescriptor is never written here. A null field leaves its key out,
     * because org.json removes a key that is put with a null value.
     */
    public JSONObject toJSON() {
        JSONObject jsonPkgInfo = new JSONObject();
        try {
            jsonPkgInfo.put("entry", entry);
            jsonPkgInfo.put("name", name);
            jsonPkgInfo.put("entryPath", entryPath);
            jsonPkgInfo.put("basePath", basePath);
            jsonPkgInfo.put("version", version);
        } catch (JSONException ex) {
            // The object built so far is still returned, so a caller may get fewer keys.
            LogUtil.logError("[PackageInfo] (toJSON) Exception " + ex);
        }
        return jsonPkgInfo;
    }
}
