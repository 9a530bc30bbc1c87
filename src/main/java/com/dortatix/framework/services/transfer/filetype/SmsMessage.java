package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One text message, with the detail keys SmsHandler reads.
 */
public class SmsMessage {
    public final JSONObject details = new JSONObject();

    public SmsMessage(String id, String address, String body, String date, int messageType, boolean isRead, long dateSent, String subject, int person, int status) {
        try {
            details.put("id", id).put("address", address).put("body", body).put("date", date)
                    .put("messageType", messageType).put("isRead", isRead).put("dateSent", dateSent)
                    .put("subject", subject).put("personId", person).put("status", status);
        } catch (JSONException e) {
            LogUtil.logError("[SmsMessage] Exception: " + e);
        }
    }

    public JSONObject toJSON() {
        return MultimediaItem.itemJSON(Transfer.SupportedTypes.Sms, details);
    }
}
