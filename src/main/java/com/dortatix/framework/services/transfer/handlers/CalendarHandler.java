/*
 * Writes received calendar events into the Events table of CalendarContract. In batch mode the
 * handler starts from batch text, and JSONArrayHandler accumulates and parses it;
 * writeContentItem(Context, ArrayList) then collects each element's uuid, checks WRITE_CALENDAR,
 * turns each element's "details" into ContentValues through createSingleCalendar, and bulk-inserts
 * them all at once. The non-array branch instead writes a single event from the fields that the
 * JSON constructor fills, and it runs only when isHandlingArray is false. No socket streaming
 * happens, and the file and stream methods either throw or return null.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.CalendarContract;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.logging.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarHandler extends JSONArrayHandler {
    /**
     * These fields feed only the non-array branch of writeContentItem; the batch branch reads
     * every value again from each element's details.
     */
    public String title;
    public String accountName;
    public String accountType;
    public String description;
    public long dateStart;
    public long dateEnd;
    public int availability;
    public String organizer;
    public String eventLocation;
    public String duration;
    public int isAllDay;
    public String eventTimezone;
    public String eventEndTimezone;
    public int guestsCanModify;
    public int guestsCanSeeGuests;
    public String recurrenceRule;
    public String recurrenceDate;

    /**
     * Batch constructor: the raw text is kept for later parsing and every event field is cleared
     * to null or 0.
     */
    public CalendarHandler(String batchStr) {
        super(batchStr);
        this.accountName = null;
        this.accountType = null;
        this.title = null;
        this.description = null;
        this.availability = 0;
        this.organizer = null;
        this.eventLocation = null;
        this.duration = null;
        this.dateStart = 0;
        this.dateEnd = 0;
        this.isAllDay = 0;
        this.eventTimezone = null;
        this.eventEndTimezone = null;
        this.guestsCanModify = 0;
        this.guestsCanSeeGuests = 0;
        this.recurrenceRule = null;
        this.recurrenceDate = null;
    }

    public static boolean canTransferBatches() {
        return true;
    }

    /**
     * Every key except "details" is read with an optX call and a default, so a missing key gives
     * "" or 0 instead of throwing; only a missing or non-object "details" raises JSONException.
     */
    public CalendarHandler(JSONObject item) throws JSONException {
        super(null);
        JSONObject details = item.getJSONObject("details");
        title = details.optString("title", "");
        description = details.optString("description", "");
        accountType = details.optString("accountType", "");
        accountName = details.optString("accountName", "");
        dateStart = details.optLong("dateStart", 0);
        dateEnd = details.optLong("dateEnd", 0);
        isAllDay = details.optInt("isAllDay", 0);
        availability = details.optInt("availability", 0);
        duration = details.optString("duration", "");
        organizer = details.optString("organizer", "");
        eventLocation = details.optString("eventLocation", "");
        eventTimezone = details.optString("eventTimezone", "");
        eventEndTimezone = details.optString("eventEndTimezone", "");
        guestsCanModify = details.optInt("guestsCanModify", 0);
        guestsCanSeeGuests = details.optInt("guestsCanSeeGuests", 0);
        recurrenceRule = details.optString("recurrenceRule", "");
        recurrenceDate = details.optString("recurrenceDate", "");

        // The id falls back to "" when details has no "id", and the event title serves as the
        // display name.
        String fakeId = details.optString("id", "");
        setId(fakeId);
        setName(title);
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Calendar;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        // Calendar items are written from batch text or fields, never from a stored item JSON, so
        // this always throws.
        throw new Exception(CalendarHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public boolean shouldReadFromSocket() {
        return false;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return false;
    }

    @Override
    public String getFilePath() throws Exception {
        throw new Exception(CalendarHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public int getNumberOfChunks() {
        // One chunk: a whole batch is handled as a single unit.
        return 1;
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String filename) {
        return false;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Runtime permissions do not exist below API 23, so writing is allowed there; from 23 up,
        // WRITE_CALENDAR must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream readStream, long bytesToCopy, int chunkSize, String itemName, ZMQ.Socket socket, EventCallback eventSentCallback) {
        return null;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long contentSize, String expectedHash) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] data) {
        return null;
    }

    /**
     * Builds one Events row from plain values; it puts only the columns listed below and does no
     * validation.
     */
    private ContentValues createSingleCalendar(String title, String description,
                                               String accountName, String accountType,
                                               long dateStart, long dateEnd,
                                               String calendarId, int isAllDay,
                                               int availability, String duration,
                                               String eventLocation, String eventTimezone,
                                               String eventEndTimezone, int guestsCanModify,
                                               int guestsCanSeeGuests, String organizer, String recurrenceRule,
                                               String recurrenceDate) {

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, dateStart);
        // Exactly one of DTEND and DURATION is put. With duration "PT1H", DURATION is stored and
        // dateEnd is dropped; with "" or null, DTEND gets dateEnd.
        if (duration == null || duration.isEmpty()) {
            values.put(CalendarContract.Events.DTEND, dateEnd);
        } else {
            values.put(CalendarContract.Events.DURATION, duration);
        }
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The event time zone comes from the device's default zone, not from the eventTimezone
        // argument.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, isAllDay);
        values.put(CalendarContract.Events.AVAILABILITY, availability);
        values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, guestsCanModify);
        values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, guestsCanSeeGuests);
        values.put(CalendarContract.Events.ORGANIZER, organizer);
        values.put(CalendarContract.Events.RRULE, recurrenceRule);
        values.put(CalendarContract.Events.RDATE, recurrenceDate);
        return values;
    }

    /**
     * Order matters: parse the batch text first, then record uuids, then check permission, and
     * only then insert. A parse failure returns GeneralError before any uuid is added.
     */
    @Override
    public TransferableContentItemStatus writeContentItem(Context ctx, ArrayList<String> uuidsMap) {
        try {
            // Malformed batch text is a GeneralError, not an empty batch reported as Ok.
            if (super.writeContentItem(ctx) != TransferableContentItemStatus.Ok) {
                return TransferableContentItemStatus.GeneralError;
            }
            // Uuids are collected before the permission check, so uuidsMap is filled even when the
            // method goes on to return MissingPermission.
            getUUIDsFromArray(batch, uuidsMap);

            if (!hasWritePermission(ctx)) {
                LogUtil.logWarnAlt("[CalendarHandler] (writeContentItem) cannot write Calendar due to lack of permission");
                return TransferableContentItemStatus.MissingPermission;
            }
            if(isHandlingArray) {
                ArrayList<ContentValues> calendarContents = new ArrayList<>();
                for (int i = 0; batch != null && i < batch.length(); i++) {
                    // There is no per-element catch, so a single element without a "details"
                    // object aborts the whole batch through the outer catch, and nothing is
                    // inserted.
                    JSONObject details = batch.getJSONObject(i).getJSONObject("details");
                    String title = details.optString("title", "");
                    String description = details.optString("description", "");
                    long dateStart = details.optLong("dateStart", 0);
                    long dateEnd = details.optLong("dateEnd", 0);
                    int isAllDay = details.optInt("isAllDay", 0);
                    int availability = details.optInt("availability", 0);
                    String duration = details.optString("duration", "");
                    String organizer = details.optString("organizer", "");
                    String eventLocation = details.optString("eventLocation", "");
                    String eventTimezone = details.optString("eventTimezone", "");
                    String eventEndTimezone = details.optString("eventEndTimezone", "");
                    int guestsCanModify = details.optInt("guestsCanModify", 0);
                    int guestsCanSeeGuests = details.optInt("guestsCanSeeGuests", 0);
                    String recurrenceRule = details.optString("recurrenceRule", "");
                    String recurrenceDate = details.optString("recurrenceDate", "");

                    details.optString("id", "1");
                    // Every row gets calendar id "1" and the literal account strings shown here,
                    // whatever the element's own values are.
                    calendarContents.add(createSingleCalendar(title, description, "accountName",
                            "accountType", dateStart, dateEnd, "1", isAllDay, availability,
                            duration, eventLocation, eventTimezone, eventEndTimezone, guestsCanModify,
                            guestsCanSeeGuests, organizer, recurrenceRule, recurrenceDate));
                }
                // bulkInsert returns how many rows the provider stored. The result is Ok only when
                // that number matches the rows built: 5 built and 4 stored gives GeneralError, and
                // an empty batch gives 0 == 0, which is Ok.
                int insertResult = ctx.getContentResolver().bulkInsert(CalendarContract.Events.CONTENT_URI,
                        calendarContents.toArray(new ContentValues[0]));
                return insertResult == calendarContents.size() ?
                        TransferableContentItemStatus.Ok :
                        TransferableContentItemStatus.GeneralError;
            }else {
                // Single-event branch: the result of insert is not checked, so this ends in Ok
                // unless insert throws.
                ContentValues values = createSingleCalendar(title, description, "accountName",
                        "accountType", dateStart, dateEnd, "1", isAllDay, availability,
                        duration, eventLocation, eventTimezone, eventEndTimezone, guestsCanModify,
                        guestsCanSeeGuests, organizer, recurrenceRule, recurrenceDate);
                ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            }
        } catch (Exception e) {
            // Any exception, including a JSON error inside the loop, is logged and reported as
            // GeneralError.
            LogUtil.logError("[CalendarHandler] (writeContentItem) failed to write Calendar: " + e);
            return TransferableContentItemStatus.GeneralError;
        }

        return TransferableContentItemStatus.Ok;
    }
}
