package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A listed file (image, video, audio or document). Its JSON is the item the target's
 * MultimediaHandler reads: {"status":0,"type":ordinal,"details":{"id","name","path","size"}}.
 */
public class MultimediaItem {
    public final Transfer.SupportedTypes type;
    public final JSONObject details = new JSONObject();

    public MultimediaItem(String id, String name, String path, long size, Transfer.SupportedTypes type) {
        this.type = type;
        try {
            details.put("id", id).put("name", name).put("path", path).put("size", size);
        } catch (JSONException e) {
            LogUtil.logError("[MultimediaItem] Exception: " + e);
        }
    }

    public JSONObject toJSON() {
        return itemJSON(type, details);
    }

    /**
     * The wrapper every listed item has: a Success status, the type ordinal and the details.
     */
    public static JSONObject itemJSON(Transfer.SupportedTypes type, JSONObject details) {
        JSONObject item = new JSONObject();
        try {
            item.put("status", Transfer.ContentStatus.Success.ordinal()).put("type", type.ordinal()).put("details", details);
        } catch (JSONException e) {
            LogUtil.logError("[MultimediaItem] (itemJSON) Exception: " + e);
        }
        return item;
    }
}
