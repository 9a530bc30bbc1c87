/*
 * Plain holder for the framework's name, version and id, turned into a JSON object under the same
 * three keys.
 */
package com.dortatix.framework.services.host;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameworkInfo {
    public String name;
    public String version;
    public String frameworkId;

    /**
     * A JSONException is only logged, so the caller still gets whatever keys were added before it;
     * null fields are left out.
     */
    public JSONObject toJSON() {
        JSONObject toJSON = new JSONObject();
        try {
            toJSON.put("name", name);
            toJSON.put("version", version);
            toJSON.put("frameworkId", frameworkId);
        } catch (JSONException e) {
            LogUtil.logDebugAlt("Error building json: " + e);
        }
        return toJSON;
    }
}
