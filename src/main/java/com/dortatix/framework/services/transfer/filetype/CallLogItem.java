package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call-log entry, with the detail keys CallLogHandler reads. "type" is the 1-based
 * CallLog.Calls type.
 */
public class CallLogItem {
    /**
     * In CallLog.Calls order, so values()[type - 1].value == type.
     */
    public enum CallLogType {
        INCOMING(1), OUTGOING(2), MISSED(3), VOICEMAIL(4), REJECTED(5), BLOCKED(6), ANSWERED_EXTERNALLY(7);

        public final int value;

        CallLogType(int value) {
            this.value = value;
        }
    }

    public final JSONObject details = new JSONObject();

    public CallLogItem(String id, String number, int duration, long date, int type, int presentation, String cachedName, String numberLabel, int numberType) {
        try {
            details.put("id", id).put("number", number).put("duration", duration).put("date", date).put("type", type)
                    .put("cachedName", cachedName).put("numberPresentation", presentation)
                    .put("cachedNumberType", numberType).put("cachedNumberLabel", numberLabel);
        } catch (JSONException e) {
            LogUtil.logError("[CallLogItem] Exception: " + e);
        }
    }

    public JSONObject toJSON() {
        return MultimediaItem.itemJSON(Transfer.SupportedTypes.CallLog, details);
    }
}
