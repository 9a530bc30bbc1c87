/*
 * Restores text messages into the device's SMS provider from JSON sent by the other side of a
 * transfer. A single message arrives through the JSON constructor, which fills the public fields,
 * while a batch is read from the inherited batch array. writeContentItem inserts either one row or
 * many through the content resolver. Both paths build rows with createSingleSms and write only
 * when this app is the default SMS app. Every file and socket method inherited from
 * TransferHandler is stubbed out, because a message travels inside its JSON rather than as
 * streamed file chunks.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.logging.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler extends JSONArrayHandler {
    /**
     * These fields serve the single-message path only; each maps to one Telephony.Sms column in
     * createSingleSms, and the batch path reads its values into locals instead.
     */
    public String body;
    public String date;
    public boolean isRead;
    public int messageType;
    public int status;
    public String subject;
    public long dateSent;
    public int personId;

    public SmsHandler(String id) {
        super(id);
    }

    /**
     * Every key is read with a throwing getter, so a message missing any of them fails with
     * JSONException instead of taking a default as the batch path does; the address becomes the
     * handler name and is later written as ADDRESS.
     */
    public SmsHandler(JSONObject jsonDetails) throws JSONException {
        super(null);
        JSONObject smsDetails = jsonDetails.getJSONObject("details");
        this.body = smsDetails.getString("body");
        this.date = smsDetails.getString("date");
        this.isRead = smsDetails.getBoolean("isRead");
        this.messageType = smsDetails.getInt("messageType");
        this.dateSent = smsDetails.getLong("dateSent");
        this.subject = smsDetails.getString("subject");
        this.personId = smsDetails.getInt("personId");
        this.status = smsDetails.getInt("status");
        this.setId(smsDetails.getString("id"));
        this.setName(smsDetails.getString("address"));
    }

    /**
     * Static, so it hides rather than overrides the base version: the answer depends on the class
     * a caller names, and naming SmsHandler gives true.
     */
    public static boolean canTransferBatches() {
        return true;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public int getNumberOfChunks() {
        // A message is never split, so the count is fixed at one whatever the size.
        return 1;
    }

    @Override
    public String getFilePath() throws Exception {
        // This and the other stubbed file and socket methods below throw or return NotSupported,
        // false or null, so a caller that reaches them for SMS content gets a failure rather than
        // a partial write.
        throw new Exception(SmsHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] socketData) {
        return TransferableContentItemStatus.NotSupported;
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String filePath) {
        return false;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return false;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return false;
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Sms;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long size, String filePath) {
        return TransferableContentItemStatus.NotSupported;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream fis, long size, int chunkIndex, String capsuleHeader, ZMQ.Socket socket, EventCallback callback) {
        return TransferableContentItemStatus.NotSupported;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        throw new Exception(SmsHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public boolean hasWritePermission(Context context) {
        String currentPkgName = context.getPackageName();
        String smsAppName = Telephony.Sms.getDefaultSmsPackage(context);
        // getDefaultSmsPackage can return null when no default app is set, and equalsIgnoreCase
        // then gives false, so permission holds only while this package is the default SMS app.
        return currentPkgName.equalsIgnoreCase(smsAppName);
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context, ArrayList<String> batchesStatusList) {
        // Batch text that does not parse is an error, not an empty batch.
        if (super.writeContentItem(context) != TransferableContentItemStatus.Ok) {
            return TransferableContentItemStatus.GeneralError;
        }
        // batchesStatusList is handed to getUUIDsFromArray before any insert or permission check,
        // so it sees the batch even if the write later fails.
        getUUIDsFromArray(this.batch, batchesStatusList);

        if (hasWritePermission(context)) {
            try {
                // Without an array the handler's own fields, filled by the JSON constructor,
                // describe one message, and a null Uri from insert is the only failure signal.
                if (!isHandlingArray) {
                    ContentValues smsToInsert = createSingleSms(this.getName(), this.body, this.isRead, this.date, this.messageType, this.status, this.dateSent, this.personId, this.subject);
                    Uri writeResult = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, smsToInsert);
                    return writeResult != null
                            ? TransferableContentItemStatus.Ok
                            : TransferableContentItemStatus.GeneralError;
                }

                // Rows are buffered and flushed with bulkInsert once count reaches this limit; the
                // bulkInsert after the loop sends whatever is left, which may be an empty array.
                int MAX_OPERATIONS = 300;
                int count = 0;
                int successInsert = 0;
                ArrayList<ContentValues> contentProviderOperationArrayList = new ArrayList<>();
                for (int i = 0; this.batch != null && i < this.batch.length(); i++) {
                    JSONObject jsonDetails = this.batch.getJSONObject(i);
                    JSONObject smsDetails = jsonDetails.getJSONObject("details");
                    // Unlike the constructor, missing keys here fall back to defaults (empty
                    // string, false or 0) instead of throwing, so an incomplete message is still
                    // inserted; only a missing details object throws.
                    String body = smsDetails.optString("body");
                    String date = smsDetails.optString("date");
                    boolean isRead = smsDetails.optBoolean("isRead");
                    int messageType = smsDetails.optInt("messageType");
                    String address = smsDetails.optString("address");
                    String subject = smsDetails.optString("subject");
                    long dateSent = smsDetails.optLong("dateSent");
                    int personId = smsDetails.optInt("personId");
                    int status = smsDetails.optInt("status");

                    ContentValues smsToInsert = createSingleSms(address, body, isRead, date, messageType, status, dateSent, personId, subject);
                    contentProviderOperationArrayList.add(smsToInsert);
                    count++;
                    if (count >= MAX_OPERATIONS) {
                        successInsert += context.getContentResolver().bulkInsert(Telephony.Sms.CONTENT_URI,
                                contentProviderOperationArrayList.toArray(new ContentValues[0]));
                        contentProviderOperationArrayList = new ArrayList<>();
                    }
                }
                // bulkInsert returns how many rows went in, so summing the returns and comparing
                // with count catches partial writes: for 5 messages with 4 accepted the sum is 4
                // and the method falls through to GeneralError.
                successInsert += context.getContentResolver().bulkInsert(Telephony.Sms.CONTENT_URI,
                        contentProviderOperationArrayList.toArray(new ContentValues[0]));
                // count holds the total number of messages read from the batch
                if (successInsert == count) {
                    return TransferableContentItemStatus.Ok;
                }
            } catch (Exception e) {
                // A JSONException from a malformed entry or a provider error ends the loop with
                // GeneralError; rows flushed before the failure are not removed here.
                LogUtil.logError("[SmsHandler] (writeContentItem) failed to write Sms: " + e);
            }
        } else {
            LogUtil.logError("[SmsHandler] (writeContentItem) we are not the current sms app");
        }
        return TransferableContentItemStatus.GeneralError;
    }

    /**
     * READ is stored as 1 or 0. DATE keeps the string form it arrived in, while DATE_SENT is
     * stored as a long and PERSON as an int.
     */
    private ContentValues createSingleSms(String address, String body, boolean isRead, String date, int messageType, int status, long dateSent, int personId, String subject) {
        ContentValues singleSms = new ContentValues();
        singleSms.put(Telephony.Sms.ADDRESS, address);
        singleSms.put(Telephony.Sms.BODY, body);
        singleSms.put(Telephony.Sms.READ, isRead ? 1 : 0);
        singleSms.put(Telephony.Sms.DATE, date);
        singleSms.put(Telephony.Sms.TYPE, messageType);
        singleSms.put(Telephony.Sms.STATUS, status);
        singleSms.put(Telephony.Sms.SUBJECT, subject);
        singleSms.put(Telephony.Sms.DATE_SENT, dateSent);
        singleSms.put(Telephony.Sms.PERSON, personId);
        return singleSms;
    }
}
