/*
 * Base for handlers that receive many records as one JSON array in text form. The text is built up
 * piece by piece through addChunck, then parsed by writeContentItem(Context) into the batch field;
 * each subclass's writeContentItem(Context, ArrayList) calls that parse first and then walks
 * batch. getUUIDsFromArray pulls every element's "uuid" into the caller's list.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.logging.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JSONArrayHandler extends TransferHandler {
    /**
     * Set only by writeContentItem(Context); it holds an empty array after a failed parse, so any
     * loop over it runs zero times.
     */
    public JSONArray batch;
    public String batchStr;
    public boolean isHandlingArray = true;

    public JSONArrayHandler(String batchStr) {
        super(null, null, 0);
        this.isHandlingArray = true;
        this.batchStr = batchStr;
    }

    /**
     * Elements with no "uuid" are logged and skipped, so the list can end up shorter than the
     * batch. It returns the same list it was given, after appending to it.
     */
    public static ArrayList<String> getUUIDsFromArray(JSONArray batch, ArrayList<String> uuidsMap) {
        for (int i = 0; batch != null && i < batch.length(); i++) {
            try {
                uuidsMap.add(batch.getJSONObject(i).getString("uuid"));
            } catch (Exception e) {
                LogUtil.logError("[TransferLink] (getUUIDsFromArray) failed to get uuid from index: " + i
                        + " Exception: " + e);
            }
        }
        return uuidsMap;
    }

    abstract public TransferableContentItemStatus writeContentItem(Context context, ArrayList<String> uuidsMap);

    /**
     * Pieces are joined without any separator, so they must arrive in order for the joined text to
     * parse.
     */
    public void addChunck(String chunck) {
        batchStr += chunck;
    }

    /**
     * Counts UTF-16 characters, not bytes.
     */
    public int getBatchSize() {
        return batchStr.length();
    }


    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        // Ok only when the whole text parses as a JSON array; otherwise GeneralError, with batch
        // set to an empty array.
        TransferableContentItemStatus result = TransferableContentItemStatus.GeneralError;
        try {
            batch = new JSONArray(batchStr);
            result = TransferableContentItemStatus.Ok;
        } catch (JSONException e) {
            batch = new JSONArray();
        }
        return result;
    }
}
