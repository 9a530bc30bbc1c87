/*
 * Writes received call-log entries into CallLog.Calls, following the same batch flow as the
 * calendar handler. JSONArrayHandler parses the accumulated text, writeContentItem records the
 * uuids, checks WRITE_CALL_LOG, converts each element's "details" into ContentValues and
 * bulk-inserts them. Unlike the calendar handler, each element is converted inside its own try, so
 * a bad element is logged and skipped while the rest are still inserted. The call type travels as
 * a 1-based integer and is mapped to CallLogItem.CallLogType through values()[type - 1]. Socket
 * and file methods are inert.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.CallLog;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;

import app.logging.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogHandler extends JSONArrayHandler {
    /**
     * These fields are used only by the non-array branch of writeContentItem, and only the JSON
     * constructor fills them.
     */
    public String duration;
    public long date;
    public CallLogItem.CallLogType type;
    public String cachedName;
    public int numberPresentation;
    public int cachedNumberType;
    public String cachedNumberLabel;

    public CallLogHandler(String batchStr) {
        super(batchStr);
        this.duration = null;
        this.date = 0;
        this.type= null;
        this.cachedName = null;
        this.numberPresentation = 0;
        this.cachedNumberType = 0;
        this.cachedNumberLabel = null;
    }

    /**
     * Reads nothing from callLog: every field keeps its Java default and batchStr stays null.
     */
    public CallLogHandler(CallLogItem callLog) {
        super(null);
    }

    public static boolean canTransferBatches() {
        return true;
    }

    /**
     * Every key is read with a getX call, so any missing key throws JSONException.
     */
    public CallLogHandler(JSONObject item) throws JSONException {
        super(null);
        JSONObject details = item.getJSONObject("details");
        this.date = details.getLong("date");
        this.duration = details.getString("duration");
        // The type is 1-based: type 2 selects values()[1]. A value of 0, or one past the last
        // constant, throws ArrayIndexOutOfBoundsException instead of JSONException.
        this.type = CallLogItem.CallLogType.values()[details.getInt("type") - 1];
        this.cachedName = details.getString("cachedName");
        this.numberPresentation = details.getInt("numberPresentation");
        this.cachedNumberType = details.getInt("cachedNumberType");
        this.cachedNumberLabel = details.getString("cachedNumberLabel");

        this.setId(details.getString("id"));
        // The phone number becomes the name, and the non-array branch writes getName() back as the
        // NUMBER column.
        this.setName(details.getString("number"));
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.CallLog;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        throw new Exception(CallLogHandler.class.getSimpleName() + " should not use getItemJsonObject method");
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
        throw new Exception(CallLogHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public int getNumberOfChunks() {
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
        // Allowed outright below API 23; from 23 up, WRITE_CALL_LOG must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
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
     * type.value is read directly, so a null type throws NullPointerException here.
     */
    private ContentValues createSingleCallLog(String number, long date, String duration,
                                              CallLogItem.CallLogType type, String name, int presentation, int numberType, String numberLabel){
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type.value);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NUMBER_PRESENTATION, presentation);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, numberLabel);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, numberType);
        return values;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context ctx, ArrayList<String> uuidsMap) {
        try {
            // Batch text that does not parse is an error, not an empty batch.
            if (super.writeContentItem(ctx) != TransferableContentItemStatus.Ok) {
                return TransferableContentItemStatus.GeneralError;
            }
            // Runs before the permission check, so uuids are recorded even when the result is
            // MissingPermission.
            getUUIDsFromArray(batch, uuidsMap);
            if (!hasWritePermission(ctx)) {
                LogUtil.logWarnAlt("[CallLogHandler] (writeContentItem) cannot write CallLogs due to lack of permission");
                return TransferableContentItemStatus.MissingPermission;
            }

            if(isHandlingArray) {
                ArrayList<ContentValues> callLogContents = new ArrayList<>();
                for (int i = 0; batch != null && i < batch.length(); i++) {
                    try {
                        JSONObject item = batch.getJSONObject(i);
                        JSONObject details = item.getJSONObject("details");
                        // A missing string becomes "", a missing number 0, and a missing type 1,
                        // which selects the first CallLogType constant.
                        String number = details.optString("number");
                        String duration = details.optString("duration");
                        long date = details.optLong("date");
                        int type = details.optInt("type", 1);
                        String cachedName = details.optString("cachedName");
                        int numberPresentation = details.optInt("numberPresentation");
                        int cachedNumberType = details.optInt("cachedNumberType");
                        String cachedNumberLabel = details.optString("cachedNumberLabel");
                        // An out-of-range type throws inside the per-element try, so only this
                        // element is logged and skipped.
                        callLogContents.add(createSingleCallLog(number, date, duration, CallLogItem.CallLogType.values()[type - 1],
                                cachedName, numberPresentation, cachedNumberType, cachedNumberLabel));
                    }catch (Exception e){
                        LogUtil.logError("[CallLogHandler] (writeContentItem) failed to write 1 CallLog from batch: " + e);
                    }
                }
                // The comparison is against the rows actually built, not against batch.length().
                // For example, 10 elements with 2 skipped build 8 rows, and 8 stored gives Ok.
                int insertResult = ctx.getContentResolver().bulkInsert(CallLog.Calls.CONTENT_URI,
                        callLogContents.toArray(new ContentValues[0]));
                return insertResult == callLogContents.size() ?
                        TransferableContentItemStatus.Ok :
                        TransferableContentItemStatus.GeneralError;
            } else {
                // Single-entry branch: the result of insert is not checked, so the method returns
                // Ok unless insert throws.
                ContentValues values = createSingleCallLog(getName(), date, duration,
                        type, cachedName, numberPresentation, cachedNumberType, cachedNumberLabel);
                ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
        } catch (Exception e) {

            LogUtil.logError("[CallLogHandler] (writeContentItem) failed to write CallLog: " + e);
            return TransferableContentItemStatus.GeneralError;
        }

        return TransferableContentItemStatus.Ok;
    }
}
