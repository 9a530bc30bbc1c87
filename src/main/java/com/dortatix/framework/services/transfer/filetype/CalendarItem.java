package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One calendar event, with the detail keys CalendarHandler reads.
 */
public class CalendarItem {
    public final JSONObject details = new JSONObject();

    public CalendarItem(String id, String title, String description, String accountType, String accountName, long dtStart, long dtEnd, int allDay, int availability, String duration, String eventLocation, String eventTimezone, String eventEndTimezone, int guestsCanModify, int guestsCanSeeGuests, String organizer, String rrule, String rdate) {
        try {
            details.put("id", id).put("title", title).put("description", description).put("accountType", accountType)
                    .put("accountName", accountName).put("dateStart", dtStart).put("dateEnd", dtEnd).put("isAllDay", allDay)
                    .put("availability", availability).put("duration", duration).put("eventLocation", eventLocation)
                    .put("eventTimezone", eventTimezone).put("eventEndTimezone", eventEndTimezone)
                    .put("guestsCanModify", guestsCanModify).put("guestsCanSeeGuests", guestsCanSeeGuests)
                    .put("organizer", organizer).put("recurrenceRule", rrule).put("recurrenceDate", rdate);
        } catch (JSONException e) {
            LogUtil.logError("[CalendarItem] Exception: " + e);
        }
    }

    public JSONObject toJSON() {
        return MultimediaItem.itemJSON(Transfer.SupportedTypes.Calendar, details);
    }
}
