/*
 * Exposes a device-to-device transfer service over IPC: setServiceMethodsMap binds request ids to
 * the public methods here, and each method either answers at once through a Promise or starts
 * longer work. listItems and getQuantityAndSize walk the requested storage and content types and
 * check the runtime permission for each type. They then build a projection and a selection and ask
 * the Storage service for a Cursor. The rows are either streamed as JSON in batched
 * "contentAvailable" events or reduced to counts and sizes. Link setup keeps shared state in the
 * fields: one link server, one link client, the emitter of the open server, and two flow listeners
 * registered through control. WiFi Direct calls go to the WiFiDirect singleton, and control also
 * stores the scan blacklist that later media queries turn into SQL exclusions.
 */
package com.dortatix.framework.services.transfer;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.storage.Storage;
import com.dortatix.framework.services.transfer.P2PWiFiDirect.WiFiDirect;
import com.dortatix.framework.services.transfer.connection.TestConnectionHandler;
import com.dortatix.framework.services.transfer.filetype.ApplicationData;
import com.dortatix.framework.services.transfer.filetype.AudioFile;
import com.dortatix.framework.services.transfer.filetype.CalendarItem;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;
import com.dortatix.framework.services.transfer.filetype.DocumentFile;
import com.dortatix.framework.services.transfer.filetype.MultimediaItem;
import com.dortatix.framework.services.transfer.filetype.SmsMessage;
import com.dortatix.framework.services.transfer.filetype.WallpaperItem;
import com.dortatix.framework.services.transfer.handlers.ContactHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;
import com.dortatix.framework.services.transfer.sms.SmsOwnerHandler;

import app.bridge.Promise;
import app.logging.LogUtil;
import com.neilalexander.jnacl.crypto.curve25519;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeromq.ZMQ;

import zmq.util.Z85;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are read and written from IPC calls, from the listItems worker thread and from
 * Promise callbacks with no locking of their own; sendPromiseEvent is the only synchronized
 * member.
 */
public class Transfer extends Service {

    /**
     * Array of {type, blackList} objects stored by the control command "scanBlackList". Here type
     * is a SupportedTypes ordinal and blackList holds SQL LIKE patterns matched against the _data
     * path. While it is null, media queries run with no exclusions.
     */
    public JSONArray scanBlackList;

    /**
     * The one link server opened by openTransferLinkServer. It is set back to null when that
     * server's promise succeeds, which is what allows another server to be opened later.
     */
    public TransferLink linkServer = null;
    /**
     * Created by linkDevice, with the peer's public key, only while it is null. The transferStart
     * control calls initLink on it and then drops it, so the next linkDevice call builds a new
     * client.
     */
    public TransferLink linkClient = null;
    /**
     * Long-lived promises stored by the control commands setSourceFlowEventListener and
     * setTargetFlowEventListener. The sourceFlowEvent and targetFlowEvent commands forward their
     * events through them, and fail while the matching listener is still null.
     */
    public Promise sourceFlowEventListener = null;
    public Promise targetFlowEventListener = null;
    /**
     * Promise of the most recent openTransferLinkServer call. preparePromiseForDetails hands it to
     * startLinkServerOverWifiDirect once a WiFi Direct connection reports its address.
     */
    public Promise transferLinkServerMainEmitter = null;

    /**
     * The ordinals go into event JSON as the status field: Success 0, MissingPermission 1,
     * NotSupported 2.
     */
    public enum ContentStatus {Success, MissingPermission, NotSupported}

    /**
     * The private key is 32 random bytes from SecureRandom. The public key is that scalar
     * multiplied by the curve base point. Both are text-encoded through Z85 before going
     * into the pair.
     */
    public static ZMQ.Curve.KeyPair internalGenerateEncKeys() {
        byte[] serverPublicKey = new byte[32];
        byte[] serverPrivateKey = new byte[32];

        SecureRandom random = new SecureRandom();
        // The private scalar is filled first, because the public key on the next line is derived
        // from these bytes.
        random.nextBytes(serverPrivateKey);

        // Writes the Curve25519 public point for the private scalar into serverPublicKey.
        curve25519.crypto_scalarmult_base(serverPublicKey, serverPrivateKey);

        // Z85 turns every 4 bytes into 5 characters, so each 32-byte key becomes a 40-character
        // string.
        String serverPublicKeyString = Z85.encode(serverPublicKey, 32);
        String serverPrivateKeyString = Z85.encode(serverPrivateKey, 32);

        // KeyPair takes the public key first and the secret key second.
        return new ZMQ.Curve.KeyPair(serverPublicKeyString, serverPrivateKeyString);
    }

    /**
     * Integer wire values for the link transports. openTransferLinkServer maps the numbers it
     * receives back to constants through valueOf(int).
     */
    public enum LinkConnectionType {
        LAN(0), WifiDirect(1), Hotspot(2), Bluetooth(3);

        public final int value;
        /**
         * Filled in the static block below rather than in the constructor, because enum constants
         * are constructed before this static field is initialised.
         */
        public static final Map<Integer, LinkConnectionType> map = new HashMap<>();

        LinkConnectionType(int value) {
            this.value = value;
        }

        static {
            for (LinkConnectionType i : LinkConnectionType.values()) {
                map.put(i.value, i);
            }
        }

        /**
         * Overloads the built-in valueOf(String). An integer with no matching constant, such as 7,
         * yields null instead of throwing.
         */
        public static LinkConnectionType valueOf(int i) {
            return map.get(i);
        }
    }

    /**
     * The ordinals are the storage type values in requests and the outer keys in result JSON:
     * Internal 0, External 1.
     */
    public enum StorageType {Internal, External}

    /**
     * The ordinals are the content type integers used in requests, events and result keys, from
     * Contacts 0 to Control 10, so the order of the constants is part of that format.
     */
    public enum SupportedTypes {
        Contacts,
        Sms,
        Images,
        Video,
        Audio,
        CallLog,
        Calendar,
        Wallpaper,
        Documents,
        Apps,
        Control
    }

    /**
     * Builds the column list that each per-type reader later looks up by name. Types with no case
     * here (Wallpaper, Apps, Control) get an empty array.
     */
    private String[] getProjectionForEnum(SupportedTypes enumValue) {

        List<String> columns = new ArrayList<>();
        try {
            switch (enumValue) {
                case Contacts:
                    // Raw contact rows are fetched here, and getContactObjects collapses them to
                    // one entry per contact id.
                    columns.add(ContactsContract.RawContacts.CONTACT_ID);
                    columns.add("display_name_source");
                    columns.add("account_type");
                    break;
                case Sms:
                    // Plain column names of the sms provider, which getSmsObjects looks up with
                    // the same strings.
                    columns.add("_id");
                    columns.add("body");
                    columns.add("address");
                    columns.add("read");
                    columns.add("date");
                    columns.add("type");
                    columns.add("date_sent");
                    columns.add("subject");
                    columns.add("person");
                    columns.add("status");
                    break;
                case Images:
                case Video:
                    columns.add(MediaStore.MediaColumns.DATA);
                    columns.add(MediaStore.MediaColumns.SIZE);
                    // VOLUME_NAME exists only from Android 10, so older releases ask for one
                    // column fewer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        columns.add(MediaStore.MediaColumns.VOLUME_NAME);
                    columns.add(MediaStore.MediaColumns.DISPLAY_NAME);
                    columns.add(MediaStore.MediaColumns._ID);
                    break;
                case Audio:
                    columns.add(MediaStore.MediaColumns.DATA);
                    columns.add(MediaStore.MediaColumns.SIZE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        columns.add(MediaStore.MediaColumns.VOLUME_NAME);
                    columns.add(MediaStore.MediaColumns.DISPLAY_NAME);
                    // Only the Audio projection adds TITLE, and getAudioObjects uses it as the
                    // item name.
                    columns.add(MediaStore.Audio.AudioColumns.TITLE);
                    columns.add(MediaStore.MediaColumns._ID);
                    break;
                case CallLog:
                    columns.add(CallLog.Calls._ID);
                    columns.add(CallLog.Calls.NUMBER);
                    columns.add(CallLog.Calls.DURATION);
                    columns.add(CallLog.Calls.DATE);
                    columns.add(CallLog.Calls.TYPE);
                    columns.add(CallLog.Calls.NUMBER_PRESENTATION);
                    columns.add(CallLog.Calls.CACHED_NAME);
                    columns.add(CallLog.Calls.CACHED_NUMBER_LABEL);
                    columns.add(CallLog.Calls.CACHED_NUMBER_TYPE);
                    break;
                case Calendar:
                    // These are every event column that getCalendarObjects reads and copies into a
                    // CalendarItem.
                    columns.add(CalendarContract.Events._ID);
                    columns.add(CalendarContract.Events.ACCOUNT_TYPE);
                    columns.add(CalendarContract.Events.ACCOUNT_NAME);
                    columns.add(CalendarContract.Events.ALL_DAY);
                    columns.add(CalendarContract.Events.AVAILABILITY);
                    columns.add(CalendarContract.Events.CALENDAR_ID);
                    columns.add(CalendarContract.Events.DESCRIPTION);
                    columns.add(CalendarContract.Events.DTSTART);
                    columns.add(CalendarContract.Events.DTEND);
                    columns.add(CalendarContract.Events.DURATION);
                    columns.add(CalendarContract.Events.EVENT_LOCATION);
                    columns.add(CalendarContract.Events.EVENT_TIMEZONE);
                    columns.add(CalendarContract.Events.EVENT_END_TIMEZONE);
                    columns.add(CalendarContract.Events.GUESTS_CAN_MODIFY);
                    columns.add(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS);
                    columns.add(CalendarContract.Events.ORGANIZER);
                    columns.add(CalendarContract.Events.RRULE);
                    columns.add(CalendarContract.Events.RDATE);
                    columns.add(CalendarContract.Events.TITLE);

                    break;
                case Documents:
                    columns.add(MediaStore.MediaColumns.DATA);
                    columns.add(MediaStore.MediaColumns.SIZE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        columns.add(MediaStore.MediaColumns.VOLUME_NAME);
                    columns.add(MediaStore.MediaColumns.DISPLAY_NAME);
                    // MIME_TYPE is added for documents so that each DocumentFile carries its type.
                    columns.add(MediaStore.MediaColumns.MIME_TYPE);
                    columns.add(MediaStore.MediaColumns._ID);
                    break;
            }
        } catch (Exception e) {
            // On failure the columns added so far are still returned below.
            LogUtil.logError("[Transfer] (queryContentByEnum) Exception: " + e);
        }

        // toArray with a zero-length array lets the list allocate a String[] of its own size.
        return columns.toArray(new String[0]);
    }

    /**
     * Returns a cursor from the Storage service for one content type. It returns null when the
     * service is missing, when the type has no query (Apps, Wallpaper, Control) or when the query
     * throws. The reader that receives the cursor owns it and closes it in its finally block.
     */
    public Cursor queryContentByEnum(Context context, StorageType storageType, SupportedTypes enumValue) {
        String[] columnsToObtain = getProjectionForEnum(enumValue);
        // The service is looked up by its enum name in lower case.
        Storage storageService = (Storage) ServiceManager.getService(ServiceManager.ServiceName.Storage.name().toLowerCase());
        if (storageService == null) {
            LogUtil.logError("[Transfer] (queryContentByEnum) failed to access storage service");
            return null;
        }

        try {
            switch (enumValue) {
                case Contacts:
                    // Sorted by contact_id so that rows of the same contact arrive together.
                    // Non-media types pass true in the storage flag whatever storageType was
                    // requested.
                    return storageService.queryFilesFromDevice(context, ContactsContract.RawContacts.CONTENT_URI, columnsToObtain, null, "contact_id ASC", true, false);
                case Sms:
                    return storageService.queryFilesFromDevice(context, Uri.parse("content://sms"), columnsToObtain, null, null, true, false);
                case Images:
                    // Media queries take the blacklist selection for their type and pass true in
                    // the storage flag only for Internal. The same EXTERNAL_CONTENT_URI is queried
                    // for both storage types.
                    return storageService.queryFilesFromDevice(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsToObtain, buildSelectionForBlacklist(SupportedTypes.Images.ordinal()), null, storageType == StorageType.Internal, true);
                case Video:
                    return storageService.queryFilesFromDevice(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsToObtain, buildSelectionForBlacklist(SupportedTypes.Video.ordinal()), null, storageType == StorageType.Internal, true);
                case Audio:
                    return storageService.queryFilesFromDevice(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columnsToObtain, buildSelectionForBlacklist(SupportedTypes.Audio.ordinal()), null, storageType == StorageType.Internal, true);
                case Documents:
                    // These extensions go to Storage.buildSelectionForExtension, and its result
                    // becomes the WHERE clause of the files query.
                    List<String> desiredExtensions = Arrays.asList("pdf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "html", "rtx", "rtf", "txt");
                    String documentExtensions = storageService.buildSelectionForExtension(desiredExtensions);

                    // MediaStore.Files on the "external" volume spans all indexed files, so the
                    // extension selection is what limits the result to documents.
                    return storageService.queryFilesFromDevice(context, MediaStore.Files.getContentUri("external"), columnsToObtain, documentExtensions, null, storageType == StorageType.Internal, true);
                case CallLog:
                    return storageService.queryFilesFromDevice(context, CallLog.Calls.CONTENT_URI, columnsToObtain, null, null, true, false);
                case Apps:
                    // Installed apps are read from PackageManager in getAppObjects, not through a
                    // cursor.
                    return null;
                case Calendar:
                    return storageService.queryFilesFromDevice(context, CalendarContract.Events.CONTENT_URI, columnsToObtain, null, null, true, false);
            }

        } catch (Exception e) {
            LogUtil.logError("[Transfer] (queryContentByEnum) Exception: " + e);
        }


        return null;
    }



    /**
     * Dispatches to the reader for the type. Every reader streams its items as "contentAvailable"
     * events on eventEmitter and returns an empty JSONObject, so the return value carries no
     * items.
     */
    private JSONObject getContentTypeAsObject(Context context, Cursor cursor, SupportedTypes enumValue, Promise eventEmitter, int sendEventForXValues) {

        switch (enumValue) {
            case Sms:
                return getSmsObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Contacts:
                return getContactObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Video:
            case Images:
                return getImageVideoObjects(context, cursor, enumValue, eventEmitter, sendEventForXValues);
            case Audio:
                return getAudioObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Calendar:
                return getCalendarObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Wallpaper:
                return getWallpaperObject(context, eventEmitter);
            case CallLog:
                return getCallLogObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Documents:
                return getDocumentObjects(context, cursor, eventEmitter, sendEventForXValues);
            case Apps:
                return getAppObjects(context, eventEmitter, sendEventForXValues);
            default:
                // This branch is reached for Control, the only listed type that has no reader.
                LogUtil.logWarnAlt("[Transfer] (getContentTypeAsObject) got unmapped contentType: " + enumValue.name());
                return new JSONObject();
        }
    }

    /**
     * Turns the scanBlackList patterns of one content type into a WHERE clause, or returns null
     * when none apply. For example, {type:2, blackList:["%/Screenshots/%","%/tmp/%"]} for Images
     * gives _data NOT LIKE '%/Screenshots/%' AND _data NOT LIKE '%/tmp/%'.
     */
    private String buildSelectionForBlacklist(int contentType) {
        StringBuilder builder = new StringBuilder();

        if (scanBlackList == null) {
            return null;
        }

        // Only the first entry whose type matches is used, because the method returns inside it;
        // later entries for the same type are never read.
        for (int i = 0; i < scanBlackList.length(); i++) {
            try {
                JSONObject object = scanBlackList.getJSONObject(i);
                if (object.getInt("type") == contentType) {
                    JSONArray blackList = object.getJSONArray("blackList");
                    for (int j = 0; j < blackList.length(); j++) {
                        String string = blackList.getString(j);
                        // The first pattern opens the clause and each later one is joined with
                        // AND, so a row must match none of the patterns to be returned.
                        if (builder.length() == 0) {
                            builder.append("_data NOT LIKE '");
                        } else {
                            builder.append(" AND _data NOT LIKE '");
                        }

                        // Quotes are doubled so an entry stays inside its SQL string literal
                        builder.append(string.replace("'", "''"));
                        builder.append("'");

                    }
                    // A matching entry with an empty blackList returns null, which means no
                    // filter.
                    return builder.length() > 0 ? builder.toString() : null;
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, and the search goes on with the next
                // entry.
                LogUtil.logError("[Transfer] (buildSelectionForBlacklist) Exception: " + e);
            }
        }

        return builder.length() > 0 ? builder.toString() : null;
    }

    /**
     * Reads each SMS row into an SmsMessage and broadcasts the JSON in batches of
     * sendEventForXValues. The batching matches the other readers: with 50 per batch and 120 rows,
     * the events carry 50, 50 and then 20 items.
     */
    private JSONObject getSmsObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        // Without permission the emitter gets a single MissingPermission item for SMS in place of
        // rows.
        if (!hasPermissionsForContentType(context, SupportedTypes.Sms)) {
            LogUtil.logWarnAlt("[Transfer] (getSmsObjects) SMS permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Sms, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray smsArray = new JSONArray();

        try {
            // With a null cursor no SMS event is sent at all, while the other cursor readers send
            // one empty batch.
            if (cursor != null) {
                int indexId = cursor.getColumnIndex("_id");
                int indexBody = cursor.getColumnIndex("body");
                int indexAddress = cursor.getColumnIndex("address");
                int indexRead = cursor.getColumnIndex("read");
                int indexDate = cursor.getColumnIndex("date");
                int indexType = cursor.getColumnIndex("type");
                int indexDateSent = cursor.getColumnIndex("date_sent");
                int indexSubject = cursor.getColumnIndex("subject");
                int indexPerson = cursor.getColumnIndex("person");
                int indexStatus = cursor.getColumnIndex("status");


                // These are declared outside the loop, so a column absent from the cursor keeps
                // its initial default and a failed type parse keeps the previous row's value.
                String messageBody = "";
                String messageAddress = "";
                String messageId = "";
                String messageDate = "";
                int messageType = 0;
                String messageSubject = "";
                boolean isRead = false;
                long dateSent = 0;
                int person = 0;
                int status = 0;

                boolean eventSent = false;

                int i = 0;

                while (cursor.moveToNext()) {
                    i++;
                    if (indexId > -1) {
                        messageId = cursor.getString(indexId);
                    }

                    if (indexBody > -1) {
                        messageBody = cursor.getString(indexBody);
                    }

                    if (indexAddress > -1) {
                        messageAddress = cursor.getString(indexAddress);
                    }

                    if (indexRead > -1) {
                        // The read flag is compared as the text "1". Any other value, null
                        // included, counts as unread.
                        isRead = "1".equals(cursor.getString(indexRead));
                    }

                    if (indexDate > -1) {
                        messageDate = cursor.getString(indexDate);
                    }
                    if (indexType > -1) {
                        try {
                            // The type column is read as text and parsed. A non-numeric or null
                            // value is logged, and the row is still added.
                            messageType = Integer.parseInt(cursor.getString(indexType));
                        } catch (Exception e) {
                            LogUtil.logError("[Transfer] (getSmsObjects) Failed to parse messageType: " + e);
                        }
                    }

                    if (indexDateSent > -1) {
                        // date_sent is read as a long, while date is passed on as text.
                        dateSent = cursor.getLong(indexDateSent);
                    }

                    if (indexSubject > -1) {
                        messageSubject = cursor.getString(indexSubject);
                    }
                    if (indexPerson > -1) {
                        person = cursor.getInt(indexPerson);
                    }
                    if (indexStatus > -1) {
                        status = cursor.getInt(indexStatus);
                    }


                    SmsMessage smsMsg = new SmsMessage(messageId, messageAddress, messageBody, messageDate, messageType, isRead, dateSent, messageSubject, person, status);

                    smsArray.put(smsMsg.toJSON());


                    // sendPromiseEvent returns a fresh empty array, which replaces the batch just
                    // sent. A sendEventForXValues of 0 makes the modulo throw ArithmeticException
                    // on the first row, and the outer catch logs it.
                    if (i % sendEventForXValues == 0) {
                        LogUtil.logDebugAlt("[Transfer] (getSmsObjects) sending  " + smsArray.length() + "sms  items...");
                        smsArray = sendPromiseEvent(eventEmitter, "contentAvailable", smsArray);
                        eventSent = true;
                    }

                }
                // Sends the remainder, or one empty event when no batch went out, so the listener
                // gets at least one event for the type. With 100 rows and batches of 50, nothing
                // is left over and no extra event is sent.
                if (!eventSent || smsArray.length() > 0) {
                    LogUtil.logDebugAlt("[Transfer] (getSmsObjects) sending  " + smsArray.length() + "sms  items");
                    sendPromiseEvent(eventEmitter, "contentAvailable", smsArray);
                }

            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getSmsObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                // The cursor is closed here whatever happens, since queryContentByEnum hands
                // ownership to the reader.
                cursor.close();
            }
        }

        return new JSONObject();
    }

    /**
     * Emits one item per distinct contact id. Each item holds only the id, with status Success and
     * type Contacts, both ordinal 0.
     */
    private JSONObject getContactObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Contacts)) {
            LogUtil.logWarnAlt("[Transfer] (getContactObjects) Contacts permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Contacts, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray contactArray = new JSONArray();

        try {
            String id = "";
            // Ids already emitted. A contact with several raw contacts is therefore sent once, on
            // its first row.
            List<String> ids = new ArrayList<>();
            if (cursor != null) {
                boolean eventSent = false;
                int indexContactId = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                int i = 0;

                while (cursor.moveToNext()) {
                    if (indexContactId > -1) {
                        id = cursor.getString(indexContactId);
                    }

                    // List.contains compares by equals against every id seen so far in this call.
                    if (ids.contains(id)) {
                        continue;
                    }
                    ids.add(id);


                    JSONObject contact = new JSONObject();
                    contact.put("status", ContentStatus.Success.ordinal());
                    contact.put("type", SupportedTypes.Contacts.ordinal());
                    JSONObject details = new JSONObject();
                    details.put("id", id);
                    contact.put("details", details);

                    contactArray.put(contact);

                    // Duplicates are skipped before i is incremented, so batch sizes count
                    // distinct contacts, not raw rows.
                    i++;
                    if (i % sendEventForXValues == 0) {
                        contactArray = sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                        eventSent = true;
                    }
                }
                if (!eventSent || contactArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                }
            } else {
                // A null cursor still produces one empty event, so the caller sees that contacts
                // were handled.
                sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getContactObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
        return new JSONObject();
    }

    /**
     * Handles both Images and Video. The type argument picks the permission check and is stored in
     * each MultimediaItem.
     */
    private JSONObject getImageVideoObjects(Context context, Cursor cursor, SupportedTypes type, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, type)) {
            LogUtil.logWarnAlt("[Transfer] (getImageVideoObjects) Storage permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(type, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        // Batch buffer of MultimediaItem JSON, replaced by the empty array that sendPromiseEvent
        // returns.
        JSONArray contactArray = new JSONArray();

        try {
            if (cursor != null) {
                int indexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int indexSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                int indexName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int indexId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

                String data = "";
                long size = 0;
                String name = "";
                String id = "";
                int i = 0;
                boolean eventSent = false;

                while (cursor.moveToNext()) {
                    i++;
                    if (indexData > -1) {
                        data = cursor.getString(indexData);
                    }

                    if (indexSize > -1) {
                        // SIZE is read as a long and stays 0 when the column is absent.
                        size = cursor.getLong(indexSize);
                    }


                    if (indexName > -1) {
                        name = cursor.getString(indexName);
                    }


                    if (indexId > -1) {
                        id = cursor.getString(indexId);
                    }

                    // Values are declared outside the loop, so a column absent from the cursor
                    // contributes its initial default to every item.
                    contactArray.put(new MultimediaItem(id, name, data, size, type).toJSON());
                    if (i % sendEventForXValues == 0) {
                        contactArray = sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                        eventSent = true;
                    }
                }
                if (!eventSent || contactArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                }
            } else {
                // A null cursor yields one empty event for the media type.
                sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
            }


        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getImageVideoObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Follows the same flow as getImageVideoObjects, but builds AudioFile entries and names each
     * one from the TITLE column.
     */
    private JSONObject getAudioObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Audio)) {
            LogUtil.logWarnAlt("[Transfer] (getAudioObjects) Storage permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Audio, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray contactArray = new JSONArray();

        try {
            if (cursor != null) {
                int indexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int indexSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                int indexId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int indexTitle = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);

                String data = "";
                long size = 0;
                String title = "";
                String id = "";
                int i = 0;
                boolean eventSent = false;

                while (cursor.moveToNext()) {
                    i++;
                    if (indexData > -1) {
                        data = cursor.getString(indexData);
                    }

                    if (indexSize > -1) {
                        size = cursor.getLong(indexSize);
                    }

                    if (indexTitle > -1) {
                        title = cursor.getString(indexTitle);
                    }

                    if (indexId > -1) {
                        id = cursor.getString(indexId);
                    }

                    // An AudioFile gets the id, title, path and size; no content type is passed,
                    // unlike MultimediaItem.
                    contactArray.put(new AudioFile(id, title, data, size).toJSON());

                    if (i % sendEventForXValues == 0) {
                        contactArray = sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                        eventSent = true;
                    }
                }
                if (!eventSent || contactArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                }
            } else {
                sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getAudioObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Follows the same flow as the media readers, adding the MIME type and a display-name fallback
     * for each DocumentFile.
     */
    private JSONObject getDocumentObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Documents)) {
            LogUtil.logWarnAlt("[Transfer] (getDocumentObjects) Storage permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Documents, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray contactArray = new JSONArray();

        try {
            if (cursor != null) {
                int indexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int indexSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                int indexMimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                int indexDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int indexId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

                String data = "";
                long size = 0;
                String mimeType = "";
                String displayName = "";
                String id = "";
                int i = 0;
                boolean eventSent = false;

                while (cursor.moveToNext()) {
                    i++;

                    if (indexData > -1) {
                        data = cursor.getString(indexData);
                    }

                    if (indexSize > -1) {
                        size = cursor.getLong(indexSize);
                    }

                    if (indexMimeType > -1) {
                        mimeType = cursor.getString(indexMimeType);
                    }

                    if (indexDisplayName > -1) {
                        displayName = cursor.getString(indexDisplayName);

                        // An empty DISPLAY_NAME falls back to the last path segment:
                        // "/storage/emulated/0/Download/report.pdf" gives "report.pdf". A path
                        // with no "/" is kept whole, because lastIndexOf returns -1 and the
                        // substring then starts at 0.
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = data.substring(data.lastIndexOf("/") + 1);
                        }
                    }

                    if (indexId > -1) {
                        id = cursor.getString(indexId);
                    }

                    contactArray.put(new DocumentFile(id, displayName, data, size, mimeType).toJSON());
                    if (i % sendEventForXValues == 0) {
                        contactArray = sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                        eventSent = true;
                    }


                }
                if (!eventSent || contactArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                }
            } else {
                sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getDocumentObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Copies every projected event column into a CalendarItem. DTSTART and DTEND are read as
     * longs, ALL_DAY, AVAILABILITY and the guest flags as ints, and the rest as strings.
     */
    private JSONObject getCalendarObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Calendar)) {
            LogUtil.logWarnAlt("[Transfer] (getCalendarObjects) Calendar permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Calendar, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray contactArray = new JSONArray();

        try {
            if (cursor != null) {
                int indexId = cursor.getColumnIndex(CalendarContract.Events._ID);
                int indexCalendarId = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID);
                int indexTitle = cursor.getColumnIndex(CalendarContract.Events.TITLE);
                int indexDescription = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
                int indexAccountType = cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_TYPE);
                int indexAccountName = cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_NAME);
                int indexDtStart = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
                int indexDtEnd = cursor.getColumnIndex(CalendarContract.Events.DTEND);
                int indexAllDay = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
                int indexAvailability = cursor.getColumnIndex(CalendarContract.Events.AVAILABILITY);
                int indexDuration = cursor.getColumnIndex(CalendarContract.Events.DURATION);
                int indexEventLocation = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
                int indexEventTimezone = cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
                int indexEventEndTimezone = cursor.getColumnIndex(CalendarContract.Events.EVENT_END_TIMEZONE);
                int indexGuestsCanModify = cursor.getColumnIndex(CalendarContract.Events.GUESTS_CAN_MODIFY);
                int indexGuestsCanSeeGuests = cursor.getColumnIndex(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS);
                int indexOrganizer = cursor.getColumnIndex(CalendarContract.Events.ORGANIZER);
                int indexRrule = cursor.getColumnIndex(CalendarContract.Events.RRULE);
                int indexRdate = cursor.getColumnIndex(CalendarContract.Events.RDATE);

                String id = "";
                String calendarId = "";
                String title = "";
                String description = "";
                String accountType = "";
                String accountName = "";
                long dtStart = 0;
                long dtEnd = 0;
                int allDay = 0;
                int availability = 0;
                String duration = "";
                String eventLocation = "";
                String eventTimezone = "";
                String eventEndTimezone = "";
                int guestsCanModify = 0;
                int guestsCanSeeGuests = 0;
                String organizer = "";
                String rrule = "";
                String rdate = "";

                int i = 0;
                boolean eventSent = false;

                // Each field is overwritten only when its column exists, so values never carry
                // over while the projection from getProjectionForEnum is used.
                while (cursor.moveToNext()) {
                    i++;
                    if (indexId > -1) {
                        id = cursor.getString(indexId);
                    }

                    if (indexCalendarId > -1) {
                        calendarId = cursor.getString(indexCalendarId);
                    }

                    if (indexTitle > -1) {
                        title = cursor.getString(indexTitle);
                    }

                    if (indexDescription > -1) {
                        description = cursor.getString(indexDescription);
                    }

                    if (indexAccountType > -1) {
                        accountType = cursor.getString(indexAccountType);
                    }

                    if (indexAccountName > -1) {
                        accountName = cursor.getString(indexAccountName);
                    }

                    if (indexDtStart > -1) {
                        dtStart = cursor.getLong(indexDtStart);
                    }

                    if (indexDtEnd > -1) {
                        dtEnd = cursor.getLong(indexDtEnd);
                    }

                    if (indexAllDay > -1) {
                        allDay = cursor.getInt(indexAllDay);
                    }

                    if (indexAvailability > -1) {
                        availability = cursor.getInt(indexAvailability);
                    }

                    if (indexDuration > -1) {
                        duration = cursor.getString(indexDuration);
                    }

                    if (indexEventLocation > -1) {
                        eventLocation = cursor.getString(indexEventLocation);
                    }

                    if (indexEventTimezone > -1) {
                        eventTimezone = cursor.getString(indexEventTimezone);
                    }

                    if (indexEventEndTimezone > -1) {
                        eventEndTimezone = cursor.getString(indexEventEndTimezone);
                    }

                    if (indexGuestsCanModify > -1) {
                        guestsCanModify = cursor.getInt(indexGuestsCanModify);
                    }

                    if (indexGuestsCanSeeGuests > -1) {
                        guestsCanSeeGuests = cursor.getInt(indexGuestsCanSeeGuests);
                    }

                    if (indexOrganizer > -1) {
                        organizer = cursor.getString(indexOrganizer);
                    }

                    if (indexRrule > -1) {
                        rrule = cursor.getString(indexRrule);
                    }

                    if (indexRdate > -1) {
                        rdate = cursor.getString(indexRdate);
                    }

                    // CalendarItem takes its arguments in this fixed order; a new column needs
                    // both a projection entry and a slot here.
                    contactArray.put(new CalendarItem(id, title, description, accountType, accountName, dtStart, dtEnd, allDay, availability, duration, eventLocation, eventTimezone, eventEndTimezone, guestsCanModify, guestsCanSeeGuests, organizer, rrule, rdate).toJSON());
                    if (i % sendEventForXValues == 0) {
                        contactArray = sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                        eventSent = true;
                    }
                }
                if (!eventSent || contactArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
                }
            } else {
                sendPromiseEvent(eventEmitter, "contentAvailable", contactArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getCalendarObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Reads call log rows into CallLogItem objects and batches them like the other readers.
     */
    private JSONObject getCallLogObjects(Context context, Cursor cursor, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.CallLog)) {
            LogUtil.logWarnAlt("[Transfer] (getCallLogObjects) CallLog permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.CallLog, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }

        JSONArray JArray = new JSONArray();

        try {
            if (cursor != null) {
                int indexColumnId = cursor.getColumnIndex(CallLog.Calls._ID); // Call id
                int indexColumnNumbers = cursor.getColumnIndex(CallLog.Calls.NUMBER); // The phone number
                int indexColumnDuration = cursor.getColumnIndex(CallLog.Calls.DURATION); // The call duration
                int indexColumnDate = cursor.getColumnIndex(CallLog.Calls.DATE); // Date of the call
                int indexColumnType = cursor.getColumnIndex(CallLog.Calls.TYPE); // Call type
                int indexColumnPresentation = cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION);
                int indexColumnName = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int indexColumnLabel = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
                int indexColumnNumberType = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);

                String id = "";
                String numbers = "";
                int duration = 0;
                long date = 0;
                int type = 0;
                int presentation = 0;
                String name = "";
                String numberLabel = "";
                int numberType = 0;
                boolean eventSent = false;


                int i = 0;
                while (cursor.moveToNext()) {
                    i++;
                    if (indexColumnId > -1) {
                        id = cursor.getString(indexColumnId);
                    }

                    if (indexColumnDuration > -1) {
                        // DURATION is read as an int and DATE as a long.
                        duration = cursor.getInt(indexColumnDuration);
                    }

                    if (indexColumnDate > -1) {
                        date = cursor.getLong(indexColumnDate);
                    }

                    if (indexColumnType > -1) {
                        try {
                            // TYPE is parsed from text. A failure is logged and the previous row's
                            // type is kept.
                            type = Integer.parseInt(cursor.getString(indexColumnType));
                        } catch (Exception e) {
                            LogUtil.logError("[Transfer] (getCallLogObjects) Failed to parse int: " + e);
                        }
                    }

                    if (indexColumnNumbers > -1) {
                        numbers = cursor.getString(indexColumnNumbers);
                    }

                    if (indexColumnPresentation > -1) {
                        presentation = cursor.getInt(indexColumnPresentation);
                    }

                    if (indexColumnName > -1) {
                        name = cursor.getString(indexColumnName);
                    }

                    if (indexColumnLabel > -1) {
                        numberLabel = cursor.getString(indexColumnLabel);
                    }

                    if (indexColumnNumberType > -1) {
                        numberType = cursor.getInt(indexColumnNumberType);
                    }

                    // CallLogItem receives the number after the id, even though the number column
                    // is read later in the loop.
                    JArray.put(new CallLogItem(id, numbers, duration, date, type, presentation, name, numberLabel, numberType).toJSON());

                    if (i % sendEventForXValues == 0) {
                        JArray = sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
                        eventSent = true;
                    }
                }
                if (!eventSent || JArray.length() > 0) {
                    sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
                }
            } else {
                sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getCallLogObjects) Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Lists installed packages from PackageManager instead of a cursor. System apps and updated
     * system apps are skipped, so each ApplicationData is built with isSystemApp false.
     */
    private JSONObject getAppObjects(Context context, Promise eventEmitter, int sendEventForXValues) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Apps)) {
            LogUtil.logWarnAlt("[Transfer] (getAppObjects) Package Usage Stats permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Apps, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }
        JSONArray JArray = new JSONArray();
        boolean eventSent = false;


        try {

            int installedAppsCount = 0;

            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA asks PackageManager to include each package's meta-data in the
            // returned ApplicationInfo.
            List<ApplicationInfo> ai = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo appInfo :  ai) {
                if(appInfo != null) {
                    boolean isSystemApp = false;
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        isSystemApp = true;
                    } else if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        isSystemApp = true;
                    }

                    if (isSystemApp) {
                        continue;
                    }

                    installedAppsCount++;
                    String packageName = appInfo.packageName;
                    String appLabel = packageManager.getApplicationLabel(appInfo).toString();
                    JArray.put(new ApplicationData(context, packageName, appLabel, null, isSystemApp).toJSON());

                    // installedAppsCount counts only the apps that passed the filter, so each full
                    // batch holds exactly sendEventForXValues apps.
                    if (installedAppsCount % sendEventForXValues == 0) {
                        JArray = sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
                        eventSent = true;
                    }
                }
            }
            if (!eventSent || JArray.length() > 0) {
                sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
            }
        } catch (Exception e) {
            LogUtil.logError("[Transfer] (getAppObjects) Exception: " + e);
        }
        return new JSONObject();
    }

    /**
     * Sends one event holding the current system wallpaper as a WallpaperItem, or an empty event
     * when no bitmap can be obtained.
     */
    @SuppressLint("MissingPermission")
    private JSONObject getWallpaperObject(Context context, Promise eventEmitter) {
        if (!hasPermissionsForContentType(context, SupportedTypes.Wallpaper)) {
            LogUtil.logWarnAlt("[Transfer] (getWallpaperObject) Storage permission not granted");
            sendPromiseEvent(eventEmitter, "contentAvailable", new ContentItemEvent(SupportedTypes.Wallpaper, ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
            return new JSONObject();
        }

        JSONArray JArray = new JSONArray();

        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            ParcelFileDescriptor fileDescriptor = null;
            Bitmap bitmap = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getWallpaperFile exists from Android 7.0. FLAG_SYSTEM selects the system
                    // wallpaper rather than the lock screen one.
                    fileDescriptor = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);

                    if (fileDescriptor == null) {
                         LogUtil.logWarnAlt("[Transfer] (getWallpaperObject) failed to get Wallpaper - attempting in old way");
                    } else {
                        // Decodes the stored image file. The descriptor is closed in the finally
                        // block once decoding has finished or failed.
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor());
                    }
                }
            } catch (Exception e) {
                LogUtil.logError("[Transfer] (getWallpaperObject) Exception: " + e);
            } finally {
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close();
                    } catch (IOException e) {
                        LogUtil.logError("[Transfer] (getWallpaperObject) failed to close file descriptor: " + e);
                    }
                }
            }

            // Fallback for releases before 7.0, for a null file or for a failed decode: the
            // drawable is rendered to a bitmap by TransferHandlerUtils.
            if (bitmap == null) {

                Drawable drawable = wallpaperManager.getDrawable();
                if (drawable != null) {
                    LogUtil.logWarnAlt("[Transfer] (getWallpaperObject) Succeeded to get Wallpaper in old way");
                    bitmap = TransferHandlerUtils.drawableToBitmap(drawable);
                }
            }

            if (bitmap != null) {
                JArray.put(new WallpaperItem(bitmap, false).toJSON());
            }

            // Sent even when JArray is empty, so the listener still gets one wallpaper event.
            sendPromiseEvent(eventEmitter, "contentAvailable", JArray);
        } catch (Exception exception) {
            LogUtil.logError("[Transfer] (getWallpaperObject) Exception: " + exception);
        }

        return new JSONObject();
    }

    /**
     * Permission gate used by listItems, getQuantityAndSize and every reader. For Contacts, Sms,
     * CallLog, Calendar and Apps, a release below Android 6.0 returns false before any permission
     * is checked.
     */
    private boolean hasPermissionsForContentType(Context context, SupportedTypes type) {
        switch (type) {
            case Contacts:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasPermission(context, "android.permission.READ_CONTACTS");
            case Sms:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasPermission(context, "android.permission.READ_SMS");
            case Images:
                // Media types pass with the matching read permission or with all-files access.
                // These cases check mContext rather than the context argument.
                return PermissionManager.hasReadImagesPermission(mContext) || PermissionManager.hasManageExternalStoragePermission();
            case Video:
                return PermissionManager.hasReadVideosPermission(mContext) || PermissionManager.hasManageExternalStoragePermission();
            case Audio:
                return PermissionManager.hasReadAudiosPermission(mContext) || PermissionManager.hasManageExternalStoragePermission();
            case CallLog:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasPermission(context, "android.permission.READ_CALL_LOG");
            case Calendar:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasPermission(context, "android.permission.READ_CALENDAR");
            case Wallpaper:
                // From Android 11 the wallpaper check matches the image check. Before that, read
                // storage on 6.0 or later, or write storage, is enough, since && binds tighter
                // than ||.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return PermissionManager.hasReadImagesPermission(mContext) || PermissionManager.hasManageExternalStoragePermission();
                }
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasReadExternalStorage(context)
                        || PermissionManager.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            case Documents:
                // From Android 11, documents need all-files access alone. Earlier releases need
                // read storage on 6.0 or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return PermissionManager.hasManageExternalStoragePermission();
                }
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasReadExternalStorage(mContext);
            case Apps:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionManager.hasPermission(context, "android.permission.PACKAGE_USAGE_STATS");
            default:
                // Control, the only remaining type, needs no permission.
                return true;
        }
    }

    /**
     * Only these four content types are queried for External storage; listItems and
     * getQuantityAndSize skip the others under storage type 1.
     */
    private boolean isContentTypeSupportsExternalStorage(SupportedTypes type) {
        return type == SupportedTypes.Images || type == SupportedTypes.Video || type == SupportedTypes.Audio || type == SupportedTypes.Documents;
    }

    /**
     * Wraps the batch as {"name": eventName, "data": array} and broadcasts it on the promise. It
     * always returns a new empty JSONArray, which readers assign back to their batch so each item
     * goes out once. The method is synchronized on the class, so broadcasts from different threads
     * do not interleave inside it.
     */
    public static synchronized JSONArray sendPromiseEvent(Promise event, String eventName, JSONArray array) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("name", eventName);
            eventObj.put("data", array);
            event.broadcast(eventObj);
        } catch (JSONException e) {
            LogUtil.logError("[Transfer] (sendPromiseEvent) failed to send event: " + e);
        }

        return new JSONArray();
    }

    private void startCaptureLog(Promise promise) {
        // Resolves at once with null.
        promise.succeed(null);
    }

    /**
     * Fills three maps inherited from Service: IPC request to method name, method to parameter
     * names, and method to parameter types. A method added to one map needs its matching entries
     * in the other two, and names and types must follow the method's signature order.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.GET_SUPPORTED_CONTENT_TYPES, "getSupportedContentTypes");
        mServiceMethodsMap.put(IPC.request.LIST_ITEMS, "listItems");
        mServiceMethodsMap.put(IPC.request.LINK_DEVICE, "linkDevice");
        mServiceMethodsMap.put(IPC.request.OPEN_TRANSFER_LINK_SERVER, "openTransferLinkServer");
        mServiceMethodsMap.put(IPC.request.GET_LINK_DETAILS, "getLinkDetails");
        mServiceMethodsMap.put(IPC.request.GET_QUANTITY_AND_SIZE, "getQuantityAndSize");
        mServiceMethodsMap.put(IPC.request.REQUEST_DEFAULT_SMS_APP, "requestDefaultSmsApp");
        mServiceMethodsMap.put(IPC.request.IS_DEFAULT_SMS_APP_ENABLED, "isDefaultSmsAppEnabled");
        mServiceMethodsMap.put(IPC.request.IS_WIFI_DIRECT_ENABLED, "isWifiDirectEnabled");
        mServiceMethodsMap.put(IPC.request.CREATE_WIFI_DIRECT_SERVICE, "createWifiDirectService");
        mServiceMethodsMap.put(IPC.request.GET_WIFI_DIRECT_LINK_DETAILS, "getWifiDirectLinkDetails");
        mServiceMethodsMap.put(IPC.request.GET_WIFI_DIRECT_GROUP_NAME, "getWifiDirectGroupName");
        mServiceMethodsMap.put(IPC.request.WIFI_DIRECT_CONNECT_TO_PEER, "wifiDirectConnectToPeer");
        mServiceMethodsMap.put(IPC.request.WIFI_DIRECT_CREATE_DESTROY_GROUP, "wifiDirectCreateDestroyGroup");
        mServiceMethodsMap.put(IPC.request.REVERT_DEFAULT_SMS_APP, "revertDefaultSmsApp");
        mServiceMethodsMap.put(IPC.request.CONTROL, "control");
        mServiceMethodsMap.put(IPC.request.TEST_CONNECTION, "testConnection");
        mNativeMethodParamNames.put("getSupportedContentTypes", new String[0]);
        mNativeMethodParamNames.put("listItems", new String[]{"storageTypes", "contentTypes", "sendEventForXValues"});
        mNativeMethodParamNames.put("linkDevice", new String[]{"linkDetails"});
        mNativeMethodParamNames.put("openTransferLinkServer", new String[]{"preferredConnectionTypes"});
        mNativeMethodParamNames.put("getLinkDetails", new String[0]);
        mNativeMethodParamNames.put("getQuantityAndSize", new String[]{"storageTypes", "contentTypes"});
        mNativeMethodParamNames.put("requestDefaultSmsApp", new String[0]);
        mNativeMethodParamNames.put("isDefaultSmsAppEnabled", new String[0]);
        mNativeMethodParamNames.put("isWifiDirectEnabled", new String[0]);
        mNativeMethodParamNames.put("createWifiDirectService", new String[]{"serviceName"});
        mNativeMethodParamNames.put("getWifiDirectLinkDetails", new String[0]);
        mNativeMethodParamNames.put("getWifiDirectGroupName", new String[0]);
        // wifiDirectConnectToPeer receives the serviceName value as its deviceName argument.
        mNativeMethodParamNames.put("wifiDirectConnectToPeer", new String[]{"serviceName"});
        mNativeMethodParamNames.put("wifiDirectCreateDestroyGroup", new String[]{"createGroup"});
        mNativeMethodParamNames.put("revertDefaultSmsApp", new String[0]);
        mNativeMethodParamNames.put("control", new String[]{"command"});
        mNativeMethodParamNames.put("testConnection", new String[]{"isTarget", "linkDetails"});
        mNativeMethodParamTypes.put("getSupportedContentTypes", new Class[0]);
        mNativeMethodParamTypes.put("listItems", new Class[]{JSONArray.class, JSONArray.class, int.class});
        mNativeMethodParamTypes.put("linkDevice", new Class[]{JSONObject.class});
        mNativeMethodParamTypes.put("openTransferLinkServer", new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put("getLinkDetails", new Class[0]);
        mNativeMethodParamTypes.put("getQuantityAndSize", new Class[]{JSONArray.class, JSONArray.class});
        mNativeMethodParamTypes.put("requestDefaultSmsApp", new Class[0]);
        mNativeMethodParamTypes.put("isDefaultSmsAppEnabled", new Class[0]);
        mNativeMethodParamTypes.put("isWifiDirectEnabled", new Class[0]);
        mNativeMethodParamTypes.put("createWifiDirectService", new Class[]{String.class});
        mNativeMethodParamTypes.put("getWifiDirectLinkDetails", new Class[0]);
        mNativeMethodParamTypes.put("getWifiDirectGroupName", new Class[0]);
        mNativeMethodParamTypes.put("wifiDirectConnectToPeer", new Class[]{String.class});
        mNativeMethodParamTypes.put("wifiDirectCreateDestroyGroup", new Class[]{boolean.class});
        mNativeMethodParamTypes.put("revertDefaultSmsApp", new Class[0]);
        mNativeMethodParamTypes.put("control", new Class[]{JSONObject.class});
        // Both lists for testConnection put isTarget first and linkDetails second, matching the
        // method.
        mNativeMethodParamTypes.put("testConnection", new Class[]{boolean.class, JSONObject.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "transfer";
    }

    public Promise getSupportedContentTypes() {
        Promise promise = new Promise();
        logResolved(promise, "getSupportedContentTypes");
        promise.succeed(getSupportedContentTypesInternal());
        return promise;
    }

    /**
     * Returns the ordinals of every content type except Apps: [0,1,2,3,4,5,6,7,8,10]. Callers test
     * membership with String.contains on this array's text.
     */
    public JSONArray getSupportedContentTypesInternal() {
        JSONArray array = new JSONArray();
        for (SupportedTypes type : SupportedTypes.values()) {
            if (type.equals(SupportedTypes.Apps)) {
                continue;
            }

            array.put(type.ordinal());
        }

        return array;
    }

    /**
     * Streams items for each requested storage type and content type on a new thread, and returns
     * the promise at once. Items arrive as "contentAvailable" events on that promise. The promise
     * succeeds with null after the last type, and also after an error stops the loops.
     */
    public Promise listItems(JSONArray storageTypes, JSONArray contentTypes, int sendEventForXValues) {
        // On the source device, the contact cache thread is started before listing begins.
        if (ContactHandler.isSourceDevice) {
            ContactHandler.startContactsCacheThread(mContext);
        }

        Promise promise = new Promise();
        logResolved(promise, "listItems");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Text of the supported ordinals, computed once per run for the membership test
                // below.
                String supportedTypes = getSupportedContentTypesInternal().toString();
                JSONObject jsonObject = new JSONObject();
                StorageType[] arStorageTypes = StorageType.values();
                SupportedTypes[] arContentTypes = SupportedTypes.values();
                try {
                    // Running on the requested storage types
                    for (int i = 0; i < storageTypes.length(); i++) {
                        int storage = storageTypes.getInt(i);
                        JSONObject perStorageTypeObj = new JSONObject();
                        // Run over the requested content types
                        for (int j = 0; j < contentTypes.length(); j++) {
                            int c = contentTypes.getInt(j);
                            // For External storage (ordinal 1), only media and documents are
                            // listed, so for example Contacts (0) under storage 1 is skipped. An
                            // ordinal outside 0 to 10 throws here, and the catch ends the listing.
                            if (storage == StorageType.External.ordinal() && !isContentTypeSupportsExternalStorage(SupportedTypes.values()[c])) {
                                continue;
                            }

                            // Membership is a substring test on "[0,1,2,3,4,5,6,7,8,10]". Apps (9)
                            // has no "9" in that text, so it is never listed.
                            if (supportedTypes.contains(String.valueOf(arContentTypes[c].ordinal()))) {

                                if (!hasPermissionsForContentType(mContext, arContentTypes[c])) {
                                    LogUtil.logWarnAlt("[Transfer] (listItems) " + arContentTypes[c].name() + " permission not granted");
                                    // Permission is checked before querying, so no cursor is
                                    // opened. The event reports MissingPermission for that type.
                                    sendPromiseEvent(promise, "contentAvailable", new ContentItemEvent(arContentTypes[c], ContentStatus.MissingPermission, new JSONObject()).toJSONArray());
                                    perStorageTypeObj.put(String.valueOf(c), Storage.countFilesAndSumSize(null));
                                    continue;
                                }

                                // arStorageTypes[storage] maps 0 to Internal and 1 to External.
                                // The reader called on the next line closes the cursor.
                                Cursor cursor = queryContentByEnum(mContext, arStorageTypes[storage], arContentTypes[c]);
                                perStorageTypeObj.put(String.valueOf(c), getContentTypeAsObject(mContext, cursor, arContentTypes[c], promise, sendEventForXValues));
                            }

                        }
                        // Per-storage entries are keyed by the storage ordinal as text; the
                        // promise itself succeeds with null, not with this object.
                        jsonObject.put(String.valueOf(storage), perStorageTypeObj);

                    }
                } catch (Exception e) {
                    LogUtil.logError("[Transfer] (listItems) Exception: " + e);
                }

                // Reached after all types or after an exception, so success always marks the end
                // of the stream.
                promise.succeed(null);

            }
        }).start();
        return promise;
    }

    /**
     * Starts linking to a peer described by linkDetails. The serverPublicKey inside its details
     * object is passed to a newly created TransferLink client.
     */
    public Promise linkDevice(JSONObject linkDetails) {
        Promise promise = new Promise();
        logResolved(promise, "linkDevice");
        String str = linkDetails.toString();

        JSONObject object = linkDetails.optJSONObject("details");
        String serverPublicKey = null;
        if (object != null) {
            // optString gives "" for a missing key, so serverPublicKey is null only when there is
            // no details object.
            serverPublicKey = object.optString("serverPublicKey");
        }

        // An existing client is reused with the key it was created with, until transferStart
        // clears it.
        if (linkClient == null) {
            LogUtil.logError("[Transfer] (linkDevice) linkClient create");
            linkClient = new TransferLink(mContext, serverPublicKey);
        }

        try {
            // TransferLink resolves the promise. An exception while building TransferLinkDetails
            // or linking is only logged here.
            linkClient.linkDevice(promise, new TransferLinkDetails(linkDetails));
        } catch (Exception exception) {
            LogUtil.logError("[Transfer] (linkDevice) failed to linkDevice, Exception: " + exception);
        }

        return promise;
    }

    public Promise isDefaultSmsAppEnabled() {
        Promise promise = new Promise();
        logResolved(promise, "isDefaultSmsAppEnabled");
        // Resolves at once with the result of SmsOwnerHandler.isThisCurrentAppSmsOwner.
        promise.succeed(SmsOwnerHandler.isThisCurrentAppSmsOwner(mContext));
        return promise;
    }

    public Promise requestDefaultSmsApp() {
        Promise promise = new Promise();
        logResolved(promise, "requestDefaultSmsApp");
        promise.succeed(SmsOwnerHandler.requestChangeDefaultSmsApp(mContext));
        return promise;
    }

    public Promise revertDefaultSmsApp() {
        Promise promise = new Promise();

        // On Android 10 and later it fails with "notSupported". Earlier releases make the same
        // requestChangeDefaultSmsApp call as requestDefaultSmsApp.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            promise.fail("notSupported");
        } else {
            promise.succeed(SmsOwnerHandler.requestChangeDefaultSmsApp(mContext));
        }
        return promise;
    }

    public Promise isWifiDirectEnabled() {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:isWifiDirectEnabled");
        // The promise is passed to WiFiDirect.init, which resolves it.
        WiFiDirect.getInstance(mContext).init(promise);

        return promise;
    }

    public Promise createWifiDirectService(String serviceName) {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:createWifiDirectService");

        // An empty name removes services instead of creating one.
        if (serviceName.length() == 0) {
            WiFiDirect.getInstance(mContext).removeServices(promise);
        } else {
            WiFiDirect.getInstance(mContext).createService(serviceName, promise);
        }

        return promise;
    }

    public Promise disconnect(String serviceName) {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:createWifiDirectService");
        // Makes the same createService call that createWifiDirectService makes for a non-empty
        // name.
        WiFiDirect.getInstance(mContext).createService(serviceName, promise);

        return promise;
    }


    public Promise getWifiDirectGroupName() {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:getWifiDirectGroupName");

        // Connection info is requested first. Only when that succeeds is group info requested, and
        // the group info request resolves the returned promise.
        Promise connectionPromise = new Promise();
        connectionPromise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object context) {
                // Group info is requested once the connection info is available
                WiFiDirect.getInstance(mContext).requestGroupInfo(promise);
            }
        });

        WiFiDirect.getInstance(mContext).requestConnectionInfo(connectionPromise);

        return promise;
    }

    public Promise wifiDirectConnectToPeer(String deviceName) {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:wifiDirectConnectToPeer:" + deviceName);

        // The event handler is attached before connectToPeer starts, so it is in place for any
        // event the connection emits on this promise.
        preparePromiseForDetails(promise);

        WiFiDirect.getInstance(mContext).connectToPeer(deviceName, promise);

        return promise;
    }

    public Promise wifiDirectCreateDestroyGroup(boolean createGroup) {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:wifiDirectCreateDestroyGroup:" + createGroup);

        // Fails with "missingPermission" before touching WiFiDirect.
        if (!PermissionManager.hasWifiDirectPermission(mContext)) {
            promise.fail("missingPermission");
            return promise;
        }

        // init is called with no promise, so its result goes unreported. The create or remove call
        // that follows resolves the returned promise.
        WiFiDirect.getInstance(mContext).init(null);
        if (createGroup) {
            WiFiDirect.getInstance(mContext).createWifiGroup(promise);
        } else {
            WiFiDirect.getInstance(mContext).removeGroup(promise);
        }
        return promise;
    }

    /**
     * Initialises WiFi Direct and, once that succeeds, starts the service discovery thread.
     * getWifiDirectLinkDetails stops that thread.
     */
    public void initWifiDirect() {

        final Promise promise = new Promise();
        promise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(final Object context) {
                WiFiDirect.getInstance(mContext).startDiscoverServiceThread();
            }
        });

        WiFiDirect.getInstance(mContext).init(promise);
    }

    /**
     * Succeeds with the open server's details as JSON. It fails when no server exists or when
     * reading the details throws.
     */
    public Promise getLinkDetails() {
        Promise promise = new Promise();
        logResolved(promise, "getLinkDetails");

        String error = null;
        if (linkServer == null) {
            error = "No link server was created yet";
        } else {
            try {
                promise.succeed(linkServer.getLinkDetails().toJSONObject());
            } catch (Exception exception) {
                LogUtil.logError("[Transfer] (getLinkDetails) Failed to get link details, Exception: " + exception);
                error = "Failed to get link details";
            }
        }

        if (error != null) {
            promise.fail(error);
        }

        return promise;
    }

    /**
     * Synchronous counterpart of listItems, with the same loops and checks. Each type's cursor
     * goes to Storage.countFilesAndSumSize instead of a reader. The promise succeeds with
     * {storageOrdinal: {contentOrdinal: result}}, for example {"0":{"2":...,"3":...}}.
     */
    public Promise getQuantityAndSize(JSONArray storageTypes, JSONArray contentTypes) {
        Promise promise = new Promise();
        logResolved(promise, "getQuantityAndSize");

        // Run on storage type: internal, external

        JSONObject jsonObject = new JSONObject();
        Cursor cursor;

        StorageType[] arStorageTypes = StorageType.values();
        SupportedTypes[] arContentTypes = SupportedTypes.values();

        String supportedTypes = getSupportedContentTypesInternal().toString();
        try {

            // Running on the requested storage types
            for (int i = 0; i < storageTypes.length(); i++) {
                int storage = storageTypes.getInt(i);
                JSONObject perStorageTypeObj = new JSONObject();
                // Run over the requested content types
                for (int j = 0; j < contentTypes.length(); j++) {
                    int c = contentTypes.getInt(j);
                    // Same External filter as in listItems: only Images, Video, Audio and
                    // Documents are counted under storage 1.
                    if (storage == StorageType.External.ordinal() && !isContentTypeSupportsExternalStorage(SupportedTypes.values()[c])) {
                        continue;
                    }

                    if (supportedTypes.contains(String.valueOf(arContentTypes[c].ordinal()))) {
                        if (!hasPermissionsForContentType(mContext, arContentTypes[c])) {
                            LogUtil.logWarnAlt("[Transfer] (getQuantityAndSize) " + arContentTypes[c].name() + " permission not granted");
                            // A missing permission is recorded with the same
                            // countFilesAndSumSize(null) value that listItems uses.
                            perStorageTypeObj.put(String.valueOf(c), Storage.countFilesAndSumSize(null));
                            continue;
                        }

                        // Wallpaper and Control get a null cursor from queryContentByEnum, so they
                        // are counted the same way as a missing permission.
                        cursor = queryContentByEnum(mContext, arStorageTypes[storage], arContentTypes[c]);
                        perStorageTypeObj.put(String.valueOf(c), Storage.countFilesAndSumSize(cursor));
                    }
                }
                jsonObject.put(String.valueOf(storage), perStorageTypeObj);

            }
        } catch (Exception exception) {
            LogUtil.logError("[Transfer] (getQuantityAndSize) Exception: " + exception);
        }


        // Succeeds even after an exception, with whatever entries were added before it.
        promise.succeed(jsonObject);

        return promise;
    }

    public Promise testConnection(boolean isTarget, JSONObject linkDetails) {
        if (isTarget) {
            // As target, the answer comes from TestConnectionHandler.testConnectionAsTarget. As
            // source it needs linkDetails, and without them it fails with "missingParams".
            return TestConnectionHandler.getInstance(mContext).testConnectionAsTarget();
        } else if (linkDetails != null) {
            return TestConnectionHandler.getInstance(mContext).testConnectionAsSource(linkDetails);
        }

        return Promise.failed("missingParams");
    }

    /**
     * Opens the single link server over the transports given as LinkConnectionType values.
     */
    public Promise openTransferLinkServer(JSONArray preferredConnectionTypes) {
        String str = "[Transfer] (openTransferLinkServer) preferredConnectionTypes: " + preferredConnectionTypes;

        LinkConnectionType[] connectionTypes = new LinkConnectionType[preferredConnectionTypes.length()];
        for (int i = 0; i < preferredConnectionTypes.length(); i++) {
            // optInt returns 0 (LAN) for a non-numeric entry, while an unknown number leaves a
            // null entry in the array.
            connectionTypes[i] = LinkConnectionType.valueOf(preferredConnectionTypes.optInt(i));
            // WiFi Direct is initialised once per WifiDirect entry, before the check for an
            // existing server.
            if (connectionTypes[i] == LinkConnectionType.WifiDirect) {
                initWifiDirect();
            }
        }

        Promise promise = new Promise();
        // Stored before the check below, so even a refused call replaces the emitter that
        // preparePromiseForDetails passes on.
        transferLinkServerMainEmitter = promise;
        logResolved(promise, "openTransferLinkServer");

        if (linkServer != null) {
            promise.fail("Can't open more than one link server");
        } else {
            linkServer = new TransferLink(mContext, null);

            linkServer.startLinkServer(promise, connectionTypes);
            // Clearing linkServer on success lets a later call open a new server. There is no
            // failure handler, so after a failure the field stays set and later calls are refused.
            promise.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object context) {
                    linkServer = null;
                }
            });
        }

        return promise;
    }

    /**
     * Dispatches a command by its "name". Commands that register a listener or return data resolve
     * the promise themselves and return early. Commands that only change state break out of the
     * switch and succeed with null, and unknown names fail with null.
     */
    public Promise control(JSONObject commandJson) {


        Promise promise = new Promise();
        String promiseName = commandJson.optString("name", "");
        logResolved(promise, "control");
        LogUtil.logDebugAlt("[control] Promise name: " + (promiseName.isEmpty() ? "" : promiseName));

        switch (promiseName) {
            case "testJarvis":
                break;

            case "setSourceFlowEventListener":
                LogUtil.logDebugAlt("[Transfer] (control) setSourceFlowEventListener");
                // Returned unresolved and kept as the listener, so events forwarded later reach
                // the caller through this promise.
                sourceFlowEventListener = promise;
                return promise;

            case "setTargetFlowEventListener":
                LogUtil.logDebugAlt("[Transfer] (control) setTargetFlowEventListener");
                targetFlowEventListener = promise;
                return promise;

            case "gotWifiDirectPermission":
                LogUtil.logDebugAlt("[Transfer] (control) gotWifiDirectPermission");
                boolean hasPermission = PermissionManager.hasWifiDirectPermission(mContext);
                LogUtil.logError("[Transfer] (control) gotWifiDirectPermission: " + hasPermission);
                promise.succeed(hasPermission);

                return promise;

            case "sourceFlowEvent":
                LogUtil.logDebugAlt("[Transfer] (control) sourceFlowEvent");

                JSONObject eventWithData = commandJson.optJSONObject("data");

                // Fails when the command has no data object or no listener has been registered
                // yet.
                if (eventWithData == null || sourceFlowEventListener == null) {
                    promise.fail(null);
                    return promise;
                } else {
                    String eventName = eventWithData.optString("eventName");
                    JSONObject eventData = eventWithData.optJSONObject("eventData");

                    LogUtil.logDebugAlt("[Transfer] (control) forwarding sourceFlowEvent eventName: " + eventName);

                    // A missing eventData is sent as an empty object.
                    sourceFlowEventListener.emitEvent(eventName, eventData != null ? eventData : new JSONObject());
                }

                break;

            case "targetFlowEvent":
                LogUtil.logDebugAlt("[Transfer] (control) targetFlowEvent");

                JSONObject eventWithData1 = commandJson.optJSONObject("data");

                if (eventWithData1 == null || (targetFlowEventListener == null)) {
                    promise.fail(null);
                    return promise;
                } else {
                    String eventName = eventWithData1.optString("eventName");
                    JSONObject eventData = eventWithData1.optJSONObject("eventData");

                    LogUtil.logDebugAlt("[Transfer] (control) forwarding targetFlowEvent eventName: " + eventName);

                    targetFlowEventListener.emitEvent(eventName, eventData != null ? eventData : new JSONObject());
                }

                break;
            case "transferStart":
                LogUtil.logDebugAlt("[Transfer] (control) transferStart");
                // Clears the cancel flag for the new transfer, then initialises the client link
                // and drops it, so the next linkDevice builds a fresh client.
                TransferHandler.transferCanceled = false;
                if (linkClient != null) {

                    linkClient.initLink();
                    linkClient = null;
                }
                break;

            case "transferEnd":

                LogUtil.logDebugAlt("[Transfer] (control) transferEnd");
                try {
                    // Closes and clears the shared log stream. A second transferEnd finds it null
                    // and does nothing.
                    if (LogUtil.logStream != null) {
                        LogUtil.logStream.close();
                        LogUtil.logStream = null;
                    }
                } catch (IOException ioe) {
                    LogUtil.logError("[Logger] (closeLog) Exception: " + ioe);
                }
                break;

            case "print":
                LogUtil.logDebugAlt("[Transfer] (control) control print");
                String flowLog = commandJson.optString("data", "");
                if (!flowLog.isEmpty()) {
                    LogUtil.logDebugAlt("[Transfer] (control) flowLog: " + flowLog);
                }
                break;
            case "refreshGalleryBehavior":

                LogUtil.logDebugAlt("[Transfer] (control) RefreshGalleryBehavior");
                JSONObject eventWithData2 = commandJson.optJSONObject("data");
                if (eventWithData2 != null) {
                    // Support both Each and All behavior
                    TransferLink.setRefreshGalleryBehavior(eventWithData2.optString("behavior").compareToIgnoreCase("Each") == 0);
                }

                break;
            case "scanBlackList":
                LogUtil.logDebugAlt("[Transfer] (control) scanBlackList");
                JSONArray eventWithData3 = commandJson.optJSONArray("data");
                if (eventWithData3 != null) {
                    // Missing or non-array data keeps the previous list. A new list applies to
                    // queries made after this command.
                    scanBlackList = eventWithData3;
                }

                break;
            case "wifiDirectSetNetworkStateListener":
                // Handed to WiFiDirect as a long-lived listener and returned unresolved.
                WiFiDirect.getInstance(mContext).setNetworkStateListener(promise);


                return promise;
            case "getExtractorStatus":
                // Resolves at once with the status reported by ContactHandler.
                promise.succeed(ContactHandler.getExtractorStatus());

                return promise;


            default:
                // Unknown names fail with a null reason.
                promise.fail(null);

                return promise;
        }



        // Reached by testJarvis and by every case that breaks, including forwarded flow events.
        promise.succeed(null);
        return promise;
    }

    /**
     * Attaches an event handler to the promise. The handler acts on the event named
     * startLinkServerOverWifiDirect when it carries a non-empty address and a link server is open.
     * It then starts that server over WiFi Direct, passing the group owner flag, the server's main
     * emitter and this promise.
     */
    public void preparePromiseForDetails(final Promise promise) {
        // On WiFi Direct a successful connection emits an event with the wifi direct address,
        // which is used to start a link server
        promise.onEvent(new Promise.Callback() {
            @Override
            public void onTrigger(final Object context) {
                if (context instanceof JSONObject) {
                    JSONObject eventData = (JSONObject) context;
                    String eventName = eventData.optString("name", "");

                    if (eventName.equals("startLinkServerOverWifiDirect")) {
                        String wifiDirectDetails = eventData.optString("data", "");
                        LogUtil.logDebugAlt("[TransferLink] wifiDirectDetails address:" + wifiDirectDetails);
                        // Both conditions are needed: without an address there is nothing to bind
                        // to, and without linkServer there is no server to start.
                        if (!wifiDirectDetails.isEmpty() && linkServer != null) {
                            boolean isGroupOwner = WiFiDirect.getInstance(mContext).isGroupOwner();
                            linkServer.startLinkServerOverWifiDirect(isGroupOwner, wifiDirectDetails, transferLinkServerMainEmitter, promise);
                        }
                    }
                }
            }
        });
    }

    public Promise getWifiDirectLinkDetails() {
        Promise promise = new Promise();
        logResolved(promise, "mcewifidirect:getWifiDirectLinkDetails");

        preparePromiseForDetails(promise);

        // Discovery is stopped before the details are fetched; as in wifiDirectConnectToPeer, the
        // event handler was attached first.
        WiFiDirect.getInstance(mContext).stopServiceDiscoveryThread();
        WiFiDirect.getInstance(mContext).getWifiDirectDetails(promise);

        return promise;
    }

    /**
     * Adds success and failure handlers that log under title. Callers register them right after
     * creating the promise, before any code in the same method resolves it.
     */
    public void logResolved(Promise promise, String title) {
        LogUtil.logDebugAlt("[Transfer] (" + title + ") waiting for promise");
        promise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(final Object context) {
                LogUtil.logDebugAlt("[Transfer] (" + title + ") promise resolved done");
            }
        });
        promise.onFailure(new Promise.Callback() {
            @Override
            public void onTrigger(final Object context) {
                LogUtil.logDebugAlt("[Transfer] (" + title + ") promise resolved failed, reason: " + context);
            }
        });
    }
}
