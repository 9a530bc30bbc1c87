/*
 * Holds a content type, status and details as final fields and serializes them, either as one JSON
 * object or as that same object wrapped in a single-element array.
 */
package com.dortatix.framework.services.transfer;

import app.util.text.concat.StringConcat;
import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItemEvent {
    public final Transfer.SupportedTypes contentType;
    public final Transfer.ContentStatus status;
    public final JSONObject details;

    public ContentItemEvent(Transfer.SupportedTypes contentType, Transfer.ContentStatus status, JSONObject details) {
        this.contentType = contentType;
        this.status = status;
        this.details = details;
    }

    public JSONObject toJSON() {
        JSONObject eventJSON = new JSONObject();
        try {
            // Both enums are written by ordinal, so reordering the constants of
            // Transfer.SupportedTypes or Transfer.ContentStatus changes the numbers this JSON
            // carries.
            eventJSON.put("type", this.contentType.ordinal());
            eventJSON.put("status", this.status.ordinal());
            eventJSON.put("details", this.details);
        } catch (JSONException ex) {
            LogUtil.logError(StringConcat.concat("[ContentItemEvent] (toJSON) failed to parse object to json ", ex));
        }
        return eventJSON;
    }

    public JSONArray toJSONArray() {
        JSONArray resultJsonArray = new JSONArray();
        JSONObject eventJSON = new JSONObject();
        try {
            eventJSON.put("type", this.contentType.ordinal());
            eventJSON.put("status", this.status.ordinal());
            eventJSON.put("details", this.details);
            // The array gets its element only after all three puts succeed; on a JSONException it
            // comes back empty.
            resultJsonArray.put(eventJSON);
        } catch (JSONException ex) {
            LogUtil.logError(StringConcat.concat("[ContentItemEvent] (toJSON) failed to parse object to json ", ex));
        }
        return resultJsonArray;
    }
}
