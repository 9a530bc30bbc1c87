/*
 * Buffers log events in an encrypted SQLite table and uploads them in batches to a configured
 * endpoint, using either a GraphQL mutation or one JSON POST per event. Startup creates a handler
 * thread and the database, then waits for the host's framework info. That info supplies the
 * framework id, from which the encryption key is derived, and only after it arrives are the
 * service URL, flush interval and batch size read from configuration and the periodic timer
 * started. writeEvents stamps each incoming log with an event_source array built from host
 * identifiers and with the framework id, stores it, and asks the handler thread to flush.
 * sendEvents runs on both the timer thread and the handler thread. It reads and decrypts every
 * stored row, hands them to the chosen sender, and deletes only the rows that sender returns as
 * handled; it shares the instance monitor with saveLog.
 */
package com.dortatix.framework.services.logging;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;
import com.dortatix.framework.services.logging.db.LoggingDBHelper;

import app.upload.UploadEventsMutation;
import app.event.log.EventBatch;
import app.event.log.LogEvent;
import app.sdk.api.logging.type.LogSeverity;
import app.event.log.PackageVersion;
import app.event.log.ResultCode;
import app.bridge.AesCrypto;
import app.bridge.Promise;
import app.bridge.ServiceResponse;
import app.graphql.GraphqlClient;
import app.logging.LogUtil;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.ApolloMutationCall;
import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.exception.ApolloException;
import app.util.SdkUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the name "logging" and exposes writeEvents over IPC. Uploading stays idle until
 * both mCrypto and mWriteEventsService have been set from host and configuration data.
 */
public class Logging extends Service {

  /**
   * 30 * 1000 = 30000 milliseconds.
   */
  public final long TIME_OUT = 30 * 1000l;
  /**
   * Preference store that is synced and read for the serviceURL, flushInterval and batchSize keys;
   * writeEvents reads loggingIndexes from the same store by its literal name.
   */
  public final String LOGGING_SERVICE_STORE_NAME = "services_logging";
  public final String LOG_FILE_PREF_INTERVAL_KEY = "intervalTime";

  /**
   * Pairs a decrypted log with its table row id. A sender sets handled on an item when its row may
   * be deleted, and sendEvents deletes the rows of the items the sender returns.
   */
  public class LoggingQueueItem {
    public int rowID;
    public String log;
    public boolean handled;

    public LoggingQueueItem(int rowID, String log) {
      this.rowID = rowID;
      this.log = log;
      this.handled = false;
    }
  }

  /**
   * Maps each level to its lowercase string form.
   */
  public enum Severity {
    CRITICAL("critical"),
    ERROR("error"),
    WARNING("warning"),
    INFO("info"),
    DEBUG("debug");

    public String enumValue = "";

    private Severity(String enumValue) {
      this.enumValue = enumValue;
    }
  }

    /**
     * Upload endpoint taken from the serviceURL preference. While it is empty, sendEvents returns
     * false at once, so logs only accumulate in the table until configuration delivers a URL.
     */
    public String mWriteEventsService = "";
    /**
     * Set from the host's framework info. It is copied into every saved log as framework_id, sent
     * with every GraphQL event, and used as the input for deriving the encryption key.
     */
    public String mFrameworkID = "";

  /**
   * Stays null until framework info arrives. Until then, encrypt in saveLog throws, the exception
   * is caught, and the log is not stored.
   */
  public AesCrypto mCrypto = null;
  public Timer mTimer;
  public TimerTask mTimerTask;
  /**
   * Flush period in milliseconds. initTimers reads it once when scheduling, so a later change only
   * takes effect if the timer is created again.
   */
  public long mTimerInterval = 5000L;
  /**
   * Runs on the sendEventsThread looper. Message 0 runs a flush, and message 1 drops any flush
   * requests still queued.
   */
  public Handler mHtHandler;
  /**
   * Maximum number of events sent in one flush. For example, with 120 rows and a size of 50, only
   * the first 50 are sent and the other 70 wait for later flushes.
   */
  public long mBatchSize = 50;
  public final int mDefaultHttpConnectionTimeout = 10000;
  /**
   * Key bytes returned by AesCrypto.deriveKey for the framework id and passed as the key to the
   * AesCrypto constructor.
   */
  public byte[] mDatabaseSpecialChars = null;

  /**
   * Chosen from the service URL: any URL containing "graphql" selects GraphQL, and any other URL
   * selects Restful.
   */
  public enum LoggingClientType {
    Restful,
    GraphQL;
  }

  /**
   * Null until a service URL has been read; sendEvents sends through the legacy path whenever this
   * is not GraphQL, including while it is null.
   */
  public LoggingClientType mClientType = null;

    /**
     * Created in initializeDatabase. sendEvents returns false while it is still null.
     */
    public LoggingDBHelper mLoggingDBHelper;

  public Logging() {
  }

  /**
   * Pairs keys[i] with callbacks[i], so both arrays must have the same length. The logging store
   * is synced first, then each key is read and its callback runs only when that read succeeds. If
   * the configuration service is missing, no callback runs and the field defaults stay in place.
   */
  private void fetchConfigurationValues(final String[] keys, Promise.Callback<JSONObject>... callbacks) {
    if (keys == null || callbacks == null || keys.length != callbacks.length) {
      LogUtil.logDebugAlt("[Logging] (fetchConfigurationValue) wrong arguments");
      return;
    }

    final Configuration configuration = (Configuration) ServiceManager.getService("configuration");
    if (configuration != null) {
      Promise.Callback<Object> callback = new Promise.Callback<Object>() {
        @Override
        public void onTrigger(Object ignore) {
          for (int i = 0; i < keys.length; i++) {
            configuration.getPreferenceStoreStringValue(LOGGING_SERVICE_STORE_NAME, keys[i]).onSuccess(callbacks[i]);
          }
        }
      };

      Promise syncPromise = configuration.sync(LOGGING_SERVICE_STORE_NAME);
      // The same callback is registered for failure as well, so the stored values are still read
      // when the sync fails.
      syncPromise.onSuccess(callback);
      syncPromise.onFailure(callback);
    } else {
      LogUtil.logDebugAlt("[Logging] (fetchConfigurationValue) Error calling configuration service, default values apply");
    }
  }

  /**
   * Formats the current time in UTC to whole seconds, with a literal Z suffix.
   */
  private String getDateTime() {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    df.setTimeZone(tz);
    String nowAsISO = df.format(Calendar.getInstance().getTime());
    return nowAsISO;
  }

  /**
   * Builds the event_source template from the valueKey preference of store serviceId. That
   * preference is expected as {"value":[{"tag":..,"depth":[..]},..]}. For each entry, the host
   * identifier array named by tag is looked up and the elements at each depth position are
   * appended. Example: the entry {"tag":"a","depth":[0,2]} with identifiers {"a":["x","y","z"]}
   * gives ["", "x", "z"].
   */
  private Promise getFilteredValues(String serviceId, String valueKey) {
    final Promise promise = new Promise();
    final Configuration configuration = (Configuration) ServiceManager.getService("configuration");

    if (configuration != null) {
      Promise preferencePromise = configuration.getPreferenceStoreValue(serviceId, valueKey);
      preferencePromise.onSuccess(new Promise.Callback<Object>() {
        @Override
        public void onTrigger(Object value) {
          try {
            final JSONObject preference = ((JSONObject) value);
            final JSONArray loggingIndexes = preference.getJSONArray("value");

            // each index names an identifier tag from the host and the positions to pick from it
            Host hostService = (Host) ServiceManager.getService("host");
            if (hostService != null) {
              Promise identifiersPromise = hostService.getIdentifiers();
              identifiersPromise.onSuccess(new Promise.Callback<Object>() {
                @Override
                public void onTrigger(Object identifiersObj) {
                  JSONObject identifiers = (JSONObject) identifiersObj;

                  // List for promise
                  JSONArray filteredValues = new JSONArray();

                  try {
                    // Creates group column name (always empty string for now)
                    filteredValues.put("");
                    for (int i = 0; i < loggingIndexes.length(); i++) {
                      JSONObject index = loggingIndexes.getJSONObject(i);
                      String identifier = index.getString("tag");
                      JSONArray depths = index.getJSONArray("depth");
                      // getJSONArray throws when the host has no identifier with this tag, and the
                      // catch below then fails the promise.
                      JSONArray identifierComplexValues = identifiers.getJSONArray(identifier);

                      for (int j = 0; j < depths.length(); j++) {
                        // A depth outside the identifier array throws JSONException rather than
                        // skipping the position.
                        filteredValues.put(identifierComplexValues.get(depths.getInt(j)));
                      }
                    }
                  } catch (JSONException e) {
                    LogUtil.logError("[Logging] (getFilteredValues) Exception: " + e.getMessage());
                    promise.fail(null);
                  }

                    promise.succeed(filteredValues);

                } // end call onTrigger on result identifiers
              });
              identifiersPromise.onFailure(new Promise.Callback<Object>() {
                @Override
                public void onTrigger(Object obj) {
                  LogUtil.logError("[Logging] getFilteredValues: getIdentifiers promise called onFail");
                  promise.fail(null);
                }
              });
            } else {
              promise.fail(null);
              LogUtil.logError("[Logging] getFilteredValues: Host service in NULL");
            } // host is null
          } catch (Exception e) {
            // Also catches a ClassCastException when the preference is not a JSONObject.
            LogUtil.logDebugAlt("[Logging] Exception: " + e.getMessage());
            promise.fail(null);
          } // end call onTrigger on result preferencePromise
        }
      });
    } else {
      LogUtil.logError("[Logging] Error calling Preferences service, getFilteredValues: Configuration service in NULL");
      promise.fail(null);
    } // preferences is null
    return promise;
  }

  /**
   * Prepares a looper for the calling thread if it lacks one, then starts a dedicated
   * HandlerThread for uploads. The handler is bound to that thread's looper, so every flush it
   * triggers runs off the caller's thread. The message sent at the end asks for an immediate first
   * flush, which returns false while no service URL is set.
   */
  private void initHandleThread() {
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }

    HandlerThread handlerThread = new HandlerThread("sendEventsThread");
    handlerThread.start();
    Handler.Callback callback = new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        switch (message.what) {
          case 0:
            sendEvents();
            break;
          case 1:
            // sendEvents sends this when the table is empty, clearing flush requests that would
            // only find an empty table again.
            mHtHandler.removeMessages(0);
            break;
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
      }
    };
    mHtHandler = new Handler(handlerThread.getLooper(), callback);
    mHtHandler.sendEmptyMessage(0);
  }

  private void initializeDatabase() {
    mLoggingDBHelper = new LoggingDBHelper(mContext);
  }

    /**
     * Walks a JSON tree in place and removes object keys whose value is JSON null or whose string
     * form equals "null" in any letter case. Arrays are only descended into, so their null
     * elements stay. Empty strings and empty containers are kept. Example:
     * {"a":null,"b":"NULL","c":{"d":null}} becomes {"c":{}}.
     */
    private void removeEmptyAndNullFields(Object serializable) {
        if (serializable == null)
            return;

        if (serializable instanceof JSONArray) {
            JSONArray jsonArrParent = (JSONArray) serializable;
            int length = jsonArrParent.length();

            try {
                for (int i = 0; i < length; i++) {
                    removeEmptyAndNullFields(jsonArrParent.get(i));
                }
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[Logging] (removeEmptyAndNullFields) failed to get value from JSON array Exception: " + ex.getMessage());
            }
        } else if (serializable instanceof JSONObject) {
            // If root element is a jsonObject

            JSONObject jsonObject = (JSONObject) serializable;
            // The key names are captured before any removal, so deleting keys during the loop does
            // not disturb the iteration.
            JSONArray jsonObjectKeys = jsonObject.names();

            if (jsonObjectKeys == null) {
                return;
            }


            int keysLength = jsonObjectKeys.length();

            for (int i = 0; i < keysLength; i++) {
                try {
                    String key = jsonObjectKeys.getString(i); // jsonObject key

                    if (jsonObject.isNull(key) || jsonObject.get(key).toString().equalsIgnoreCase("null")) { // if jsonObject is null or "null" string, then delete it
                        jsonObject.remove(key);
                    } else {
                        removeEmptyAndNullFields(jsonObject.get(key));
                    }

                } catch (Exception ex) {
                    LogUtil.logDebugAlt("[Logging] (removeEmptyAndNullFields) failed to get value from JSON object Exception: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Deletes one row by its _id using a connection it opens and closes itself. Returns true only
     * if a row was actually deleted, and false on any exception.
     */
    private boolean removeLog(int rowId) {
        boolean response = false;
        SQLiteDatabase db = null;

        try {
            db = mLoggingDBHelper.getWritableDatabase();
            int deleted = db.delete("logs", "_id=?", new String[]{String.valueOf(rowId)});
            response = (deleted > 0);

            return response;
        } catch (Exception e) {
            LogUtil.logDebugAlt("[Logging] (removeLog) failed to delete log: " + e);
            return false;
        } finally {

            // close database connection
            if (db != null)
                db.close();
        }
    }

    /**
     * Synchronized on the instance, so it never runs while sendEvents holds the same lock and is
     * reading or deleting rows. It strips null fields, encrypts the JSON text and inserts the
     * result into the data column. It returns true only when the insert yields a row id, and false
     * on any exception, including a missing cipher.
     */
    private synchronized boolean saveLog(JSONObject logJSON) {

    boolean response = false;
    SQLiteDatabase db = null;
    try {
      db = mLoggingDBHelper.getWritableDatabase();
      if (db != null) {
        ContentValues values = new ContentValues();

        // Mutates the caller's object, so the caller also sees the null fields removed.
        removeEmptyAndNullFields(logJSON);

        byte[] encryptedData = mCrypto.encrypt(logJSON.toString());

        values.put("data", encryptedData);

        long inserted = db.insert("logs", null, values);
        if (inserted != -1) {
          response = true;
        }
      }
    } catch (Exception e) {
      LogUtil.logDebugAlt("[Logging] (saveLog) Exception: " + e);
    } finally {
      if (db != null) {
        db.close();
      }
    }

    return response;
  }

  /**
   * Collects every stored row, sends them through the sender chosen by mClientType, and then waits
   * until the rows that sender reports as handled have been deleted. It returns true once a round
   * completes, even if no event was accepted, and false when there is no URL, no database, no
   * rows, or an exception.
   */
  private boolean sendEvents() {
    if (mWriteEventsService.isEmpty()) {
      return false;
    }

    // Locks the Logging instance, so a timer flush, a handler flush and saveLog never overlap.
    synchronized (this) {
      boolean sendEventsResponse = false;
      Cursor cursor = null;
      // Every decryptable row is loaded here. The batch limit is applied later by the senders, not
      // by the query.
      final List<LoggingQueueItem> handleQueue = Collections.synchronizedList(new ArrayList<LoggingQueueItem>());

      try {
        if (mLoggingDBHelper == null) {
          return false;
        }

        SQLiteDatabase db = mLoggingDBHelper.getReadableDatabase();

        long entryNum = DatabaseUtils.queryNumEntries(db, "logs");
        if (entryNum == 0) {
          // Nothing is left to send, so flush requests still queued on the handler thread are
          // discarded.
          mHtHandler.sendEmptyMessage(1);
          return false;
        }

        cursor = db.query("logs", null, null, null, null, null, null);
        int logIndex = cursor.getColumnIndex("data");
        int rowIdIndex = cursor.getColumnIndex("_id");

        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            int rowId = cursor.getInt(rowIdIndex);
            byte[] log = cursor.getBlob(logIndex);
            // The blob is turned into a String with the platform default charset before being
            // passed to decrypt.
            String logString = new String(log);

            // Empty blobs are skipped and remain in the table.
            if (logString.length() > 0) {

              try {
                String decrypted = mCrypto.decrypt(logString);
                handleQueue.add(new LoggingQueueItem(rowId, decrypted));
              } catch (Exception e) {
                LogUtil.logDebugAlt("[Logging] (sendEvents) Exception: " + e);
                // drop entries that cannot be decrypted
                removeLog(rowId);
              }
            }

            cursor.moveToNext();
          }
        }
        // Closed before the upload so no connection stays open during network calls; the success
        // callback opens its own writable connection.
        db.close();

        if (handleQueue.size() > 0) {
          Promise promise = null;
          if (LoggingClientType.GraphQL == mClientType) {
            promise = sendEventsGraphQL(handleQueue);
          } else {
            promise = sendEventsLegacy(handleQueue);
          }

          // Blocks the flushing thread until the success callback has deleted the handled rows.
          // Without the wait, the next flush could read and resend rows that are still being
          // deleted. Every exit path of both senders settles with succeed, never fail.
          final CountDownLatch latch = new CountDownLatch(1);
          promise.onSuccess(new Promise.Callback<Object>() {
            @Override
            public void onTrigger(Object triggerArg) {
              // The argument is the list of handled items, and each one's row is deleted by _id.
              // Rows not in the list stay and are read again on the next flush.
              if (triggerArg != null) {
                SQLiteDatabase db = null;
                try {
                  final List<LoggingQueueItem> handledLogs = (List) triggerArg;
                  db = mLoggingDBHelper.getWritableDatabase();
                  for (int i = 0; i < handledLogs.size(); i++) {
                    db.delete("logs", "_id=?", new String[]{String.valueOf(handledLogs.get(i).rowID)});
                  }
                } catch (Exception e) {
                  LogUtil.logError("[Logging] (sendEvents) failed to remove logs from DB " + e);
                } finally {
                  if (db != null) {
                    db.close();
                  }
                }
              }
              latch.countDown();
            }
          });

          // Block until the handled logs have been removed from the database
          latch.await();
        }
        // Reached whether or not any event was accepted by the server.
        sendEventsResponse = true;
      } catch (Exception e) {
        LogUtil.logDebugAlt("[Logging] (sendEvents) Exception2: " + e);
      } finally {
        if (cursor != null)
          cursor.close();
      }

      return sendEventsResponse;
    }

  }

  /**
   * Converts one stored log into the generated LogEvent. Slot 0 of event_source gets the severity
   * again, package_version supplies raw and normalized, and the severity string is matched against
   * LogSeverity rawValues, falling back to $UNKNOWN. Any missing key or non-object field raises
   * JSONException, which is logged, and the method returns null.
   */
  private LogEvent getLogEventObject(JSONObject logItem) {
    try {
      // converts a stored log into the GraphQL logging API event type
      JSONArray source = logItem.getJSONArray("event_source");
      String severity = logItem.getString("event_severity");
      // Overwrites slot 0 in the parsed JSON array itself before it is copied into the string
      // list.
      source.put(0, severity);

      List<String> eventSource = new ArrayList<>();
      JSONObject packageVersionJSONObject = logItem.getJSONObject("package_version");
      String raw = packageVersionJSONObject.getString("raw");
      String normalized = packageVersionJSONObject.getString("normalized");

      Utils.checkNotNull(raw, "raw == null");
      Utils.checkNotNull(normalized, "normalized == null");
      PackageVersion packageVersion = new PackageVersion(raw, normalized);
      for (int i = 0; i < source.length(); i++) {
        eventSource.add(source.getString(i));
      }

      String event_id = logItem.getString("event_id");

      Map<String, Object> event_info = SdkUtils.toMap(logItem.getJSONObject("event_info"));
      String event_time = logItem.getString("event_time");
      String event_severity = logItem.getString("event_severity");
      // Example: "error" becomes the LogSeverity constant whose rawValue is "error", and an
      // unmatched string keeps $UNKNOWN.
      LogSeverity severity2 = LogSeverity.$UNKNOWN;
      for (LogSeverity e : LogSeverity.values()) {
        if (e.rawValue.equals(event_severity)) {
          severity2 = e;
          break;
        }
      }
      String event_type = logItem.getString("event_type");

      Map<String, Object> context = SdkUtils.toMap(logItem.getJSONObject("context"));
      // The true flag marks the input as defined, so context and packageVersion are included in
      // the mutation variables.
      Input<Map> contextInput = new Input<>(context, true);
      String frameworkId = mFrameworkID;
      Input<PackageVersion> packageVersionInput = new Input<>(packageVersion, true);

      Utils.checkNotNull(event_time, "event_time == null");
      Utils.checkNotNull(event_id, "event_id == null");
      Utils.checkNotNull(event_type, "event_type == null");
      Utils.checkNotNull(frameworkId, "framework_id == null");
      Utils.checkNotNull(event_info, "event_info == null");
      Utils.checkNotNull(severity2, "event_severity == null");
      Utils.checkNotNull(eventSource, "event_source == null");

      LogEvent logEvent = new LogEvent(event_time, event_id, event_type, frameworkId, event_info,
              severity2, eventSource, contextInput, packageVersionInput);
      return logEvent;
    } catch (JSONException e) {
      e.getMessage();
      LogUtil.logError("Logging: writeEvents: ", e);
    }
    return null;
  }

  /**
   * Fetches an auth token, then sends up to mBatchSize events as a single UploadEventsMutation
   * through a client built from the service URL and the token. The per-event statuses in the
   * response are matched to queue items by position. The promise always resolves with succeed,
   * carrying only the items to delete. Auth failure, a missing Auth service, a build exception or
   * a transport failure all resolve with an empty list, so every row stays for a later flush.
   */
  private Promise sendEventsGraphQL(final List<LoggingQueueItem> handleQueue) {
    // graphql request with apollo's code generation
    final Promise promise = new Promise();
    final List<LoggingQueueItem> finalResults = new ArrayList<>();

    if (handleQueue.size() > 0) {
      Auth authService = (Auth) ServiceManager.getService("auth");
      if (authService != null) {
        Promise authPromise = authService.getAuthToken();
        authPromise.onSuccess(new Promise.Callback<Object>() {
          @SuppressWarnings("unchecked")
          @Override
          public void onTrigger(Object authObj) {
            try {
              JSONObject auth = (JSONObject) authObj;
              String token = auth.getString("token");

              // A new client is built for every flush, so a freshly fetched token is used each
              // time.
              GraphqlClient graphqlClient = new GraphqlClient(mWriteEventsService, token);

              ApolloClient client = graphqlClient.apolloClient;

              UploadEventsMutation mutationClass = null;
              final ArrayList<LogEvent> array = new ArrayList<LogEvent>();
              // Only the first mBatchSize items are converted, so at most that many statuses are
              // expected back.
              for (int i = 0; (i < handleQueue.size()) && (i < mBatchSize); i++) {
                JSONObject logItem = new JSONObject(handleQueue.get(i).log);
                LogEvent logEvent = getLogEventObject(logItem);
                array.add(logEvent);
              }

              UploadEventsMutation.Builder builder = UploadEventsMutation.builder();
              Utils.checkNotNull(array, "events == null");
              builder.input = new EventBatch(array);
              Utils.checkNotNull(builder.input, "input == null");
              mutationClass = new UploadEventsMutation(builder.input);

              ApolloMutationCall<UploadEventsMutation.Data> queryCall = client.mutate(mutationClass);
              queryCall.enqueue(new ApolloCall.Callback<UploadEventsMutation.Data>() {
                @Override
                public void onResponse(Response<UploadEventsMutation.Data> response) {
                  UploadEventsMutation.Data eventsData = response.getData();

                  // A response without data deletes nothing, and every row is sent again on the
                  // next flush.
                  if (eventsData == null) {
                    LogUtil.logDebugAlt("[Logging] (sendEventsGraphQL) eventsData is null, ignoring..");
                    promise.succeed(finalResults);
                    return;
                  }

                  List<UploadEventsMutation.UploadEvent> responses = eventsData.uploadEvents;
                  // Response i is assumed to belong to handleQueue item i, so the server must keep
                  // the order of the sent batch.
                  for (int i = 0; i < responses.size(); i++) {
                    UploadEventsMutation.UploadEvent result = responses.get(i);
                    if (ResultCode.OK == result.status) {
                      LogUtil.logDebugAlt("[Logging] (sendEventsGraphQL) logging api responded - OK");
                    } else {
                      LogUtil.logError("[Logging] (sendEventsGraphQL) logging api responded with some kind of server error: " + result.status);
                      // A non-OK status without shouldRetry still counts as handled, so that
                      // event is deleted and not sent again.
                      if (result.shouldRetry) {
                        // keep the item in the db so it is sent again
                        LogUtil.logError("[Logging] (sendEventsGraphQL) request should be retried (ordered by server's response)");
                        // Skips the handled flag, so this row survives deletion and is included in
                        // a later batch.
                        continue;
                      }
                    }
                    // server responses are indexed 1:1 with the queued items
                    handleQueue.get(i).handled = true;
                  }

                  // pass the handled items back so they get removed from the local db
                  for (int i = 0; (i < handleQueue.size()) && (i < mBatchSize); i++) {
                    // Only items inside the sent batch can have handled set, so the scan stops at
                    // the same bound.
                    final LoggingQueueItem l = handleQueue.get(i);
                    if (l.handled) {
                      finalResults.add(l);
                    }
                  }
                  promise.succeed(finalResults);
                }

                @Override
                public void onFailure(ApolloException exception) {
                  LogUtil.logError("[Logging] (sendEventsGraphQL) api response failure: " + exception);
                  // A transport failure deletes nothing, so every row is retried on the next
                  // flush.
                  promise.succeed(finalResults);
                }
              });
            } catch (Exception e) {
              LogUtil.logDebugAlt("[Logging] (sendEventsGraphQL) Exception: " + e.getMessage());
              promise.succeed(finalResults);
            }
          }
        });
        authPromise.onFailure(new Promise.Callback<Object>() {
          @Override
          public void onTrigger(Object msg) {
            LogUtil.logError("[Logging] (sendEventsGraphQL) getAuthToken promise called onFail");
            promise.succeed(finalResults);
          }
        });
      } else {
        promise.succeed(finalResults);
      }
    }

    return promise;
  }

  /**
   * Posts each of the first mBatchSize items synchronously as {"event": <log>} on the calling
   * thread, one request per item. An item counts as handled as soon as the POST returns without
   * throwing, whatever its result field says. Rows whose text is not a JSON object are deleted
   * immediately. The promise is resolved before the method returns.
   */
  private Promise sendEventsLegacy(List<LoggingQueueItem> handleQueue) {
    // Case webservice legacy
    Promise promise = new Promise();

    LogUtil.logDebugAlt("[Logging] (sendEventsLegacy) Making Post Request");
    String url = mWriteEventsService;
    // 10000 milliseconds per request.
    int connTimeout = mDefaultHttpConnectionTimeout;

    // hold handled logs and pass this list to SQL Handler callback
    List<LoggingQueueItem> logsHandled = Collections.synchronizedList(new ArrayList<LoggingQueueItem>());

    // The same header map is reused for every request in the batch.
    Map<String, String> headers = Collections.synchronizedMap(new HashMap<String, String>());

    headers.put("Content-Type", "application/json");

    for (int i = 0; (i < handleQueue.size() && i < mBatchSize); i++) {

      try {
        LoggingQueueItem crrLog = handleQueue.get(i);
        String eventString = crrLog.log;

        // request body: {"event": <stored log>}
        JSONObject finalJSONBodyObject = new JSONObject();
        try {
          JSONObject eventJSONObject = new JSONObject(eventString);
          finalJSONBodyObject.put("event", eventJSONObject);
        } catch (JSONException e) {
          // message not a JSON object? remove from db
          removeLog(crrLog.rowID);
          // remove event from "current" list (handleQueue.get(i))
          handleQueue.remove(i);
          // Removing item i shifts the next item into slot i, so the index steps back to process
          // it. The mBatchSize bound is then applied to the remaining items.
          i--;
          continue;
        }

        // Strips null fields from the whole body, including the nested event.
        removeEmptyAndNullFields(finalJSONBodyObject);

        String postData = finalJSONBodyObject.toString();

        // Blocks until the server answers or the 10000 ms connection timeout passes; an exception
        // here leaves the item unhandled and its row kept.
        JSONObject postCallResultJSON = HttpUtils.httpPostAndGetResponse(url, connTimeout, HttpUtils.HttpRequestMethods.POST, headers, postData);

        // Mark all items that triggered the "handleQueue" list as "handled"
        handleQueue.get(i).handled = true;
        logsHandled.add(crrLog);

        String result = postCallResultJSON.getString("result");
        if (result.equalsIgnoreCase("success")) {
          LogUtil.logDebugAlt("[Logging] (sendEventsLegacy) Call ended successfully on log #" + crrLog.rowID);
        } else {
          LogUtil.logWarnAlt("[Logging] (sendEventsLegacy) Call failed on log #" + crrLog.rowID);
        }
      } catch (Exception ex) {
        LogUtil.logError("[Logging] (sendEventsLegacy) failed to send log: " + ex.getMessage());
      }
    }

    promise.succeed(logsHandled);

    return promise;

  }

  /**
   * Cancels and clears both timer references, so isTimersAlive returns false afterwards.
   */
  public void cancelTimers() {
    LogUtil.logDebugAlt("[Logging] (cancelTimers) Cleaning Timer resources");
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }

    if (mTimerTask != null) {
      mTimerTask.cancel();
      mTimerTask = null;
    }
  }

  /**
   * Creates a new Timer that runs sendEvents right away and then every mTimerInterval
   * milliseconds. The interval is read once here.
   */
  public void initTimers() {
    mTimer = new Timer();
    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          // This locks the TimerTask object; the instance-wide lock is taken inside sendEvents.
          synchronized (this) {
            sendEvents();
          }
        } catch (Exception e) {
          LogUtil.logDebugAlt("[Logging] (initTimers) Exception: " + e.getMessage());
        }
      }
    };

    // first run immediately, then every mTimerInterval milliseconds
    mTimer.scheduleAtFixedRate(mTimerTask, 0, mTimerInterval);
  }

  /**
   * Order matters: the handler thread comes first because writeEvents and sendEvents post to
   * mHtHandler, and the database comes next because saveLog and sendEvents need the helper.
   * Everything that depends on the framework id waits for getFrameworkInfo: key derivation, the
   * cipher, configuration reads and the timer. If the host service is missing, hostPromise stays
   * null and none of those later steps run.
   */
  @Override
  public Promise internalServiceInitialize() {
    Promise hostPromise = null;
    initHandleThread();
    try {
      initializeDatabase();

      Host hostService = (Host) ServiceManager.getService("host");
      if (hostService != null) {
        hostPromise = hostService.getFrameworkInfo();
        hostPromise.onSuccess(new Promise.Callback<Object>() {
          @Override
          public void onTrigger(Object msg) {

            JSONObject responseBody = (JSONObject) msg;
            // The framework id must be stored before key derivation and before any log is saved,
            // because both saveLog and getLogEventObject read it.
            mFrameworkID = responseBody.optString("frameworkId", "");
            try {
              mDatabaseSpecialChars = AesCrypto.deriveKey(mFrameworkID);

              // Uses the AES/CFB/PKCS7Padding transformation with the derived key. If construction
              // throws, mCrypto stays null and saving fails.
              mCrypto = new AesCrypto("AES/CFB/PKCS7Padding", "AES",
                      mDatabaseSpecialChars);
            } catch (InvalidAlgorithmParameterException
                    | NoSuchAlgorithmException | NoSuchPaddingException
                    | InvalidKeyException e) {
              LogUtil.logError(
                      "[Logging] (internalServiceInitialize) failed to initialize Crypto: " + e);
            }

            // The order of these keys must match the order of the callbacks passed at the
            // fetchConfigurationValues call.
            String[] configurationKeys = new String[]{"serviceURL", "flushInterval", "batchSize"};
            Promise.Callback<JSONObject> serviceURLCallback = new Promise.Callback<JSONObject>() {
              @Override
              public void onTrigger(JSONObject msg) {
                try {
                  ServiceResponse response = ServiceResponse.wrap(msg);
                  mWriteEventsService = (String) response.getResponseValue();

                  // Matched anywhere in the URL, so the substring decides which sender sendEvents
                  // uses.
                  if (mWriteEventsService.contains("graphql")) {
                    mClientType = LoggingClientType.GraphQL;
                  } else {
                    mClientType = LoggingClientType.Restful;
                  }

                } catch (Exception e) {
                  LogUtil.logDebugAlt("[Logging] (internalServiceInitialize) Failed to get serviceURL, Exception: " + e.getMessage());
                }

              }
            };

            Promise.Callback<JSONObject> flushIntervalCallback = new Promise.Callback<JSONObject>() {
              @Override
              public void onTrigger(JSONObject msg) {
                try {
                  ServiceResponse response = ServiceResponse.wrap(msg);
                  String intervalTime = (String) response.getResponseValue();
                  // A non-numeric value throws, and the catch restores 5000 ms.
                  mTimerInterval = Integer.parseInt(intervalTime);
                } catch (Exception e) {
                  mTimerInterval = 5000l;
                  LogUtil.logDebugAlt("[Logging] (internalServiceInitialize) Failed to get flushInterval, Exception: " + e);
                }

              }
            };

            Promise.Callback<JSONObject> batchSizeCallback = new Promise.Callback<JSONObject>() {
              @Override
              public void onTrigger(JSONObject msg) {
                try {
                  ServiceResponse response = ServiceResponse.wrap(msg);
                  String batchSize = (String) response.getResponseValue();
                  // A non-numeric value throws, and the catch restores 50.
                  mBatchSize = Integer.parseInt(batchSize);

                } catch (Exception e) {
                  mBatchSize = 50;
                  LogUtil.logDebugAlt("[Logging] (internalServiceInitialize) Failed to get batchSize, Exception: " + e);
                }

              }
            };

            fetchConfigurationValues(configurationKeys, serviceURLCallback, flushIntervalCallback, batchSizeCallback);
            // Scheduled right after the configuration request, using whatever mTimerInterval holds
            // at this moment.
            initTimers();
          } // close host service onSuccess
        });
      } // close hostService is not null

    } catch (Exception e) {
      LogUtil.logDebugAlt("[Logging] (internalServiceInitialize) Exception: " + e.getMessage());
    }

    return Promise.all(hostPromise);
  }

  /**
   * True only while both the Timer and its task are set; cancelTimers clears both.
   */
  public boolean isTimersAlive() {
    if (mTimer == null || mTimerTask == null)
      return false;
    else
      return true;
  }

  /**
   * Routes the WRITE_EVENT IPC request to writeEvents, which takes one JSONArray argument named
   * logs.
   */
  @Override
  public void setServiceMethodsMap() {
    mServiceMethodsMap.put(IPC.protocol.request.WRITE_EVENT, "writeEvents");
    mNativeMethodParamNames.put("writeEvents", new String[]{
            "logs"});
    mNativeMethodParamTypes.put("writeEvents", new Class[]{JSONArray.class});
  }

  @Override
  public void setServiceName() {
    mServiceName = "logging";
  }

  /**
   * Builds the event_source template, then for each log object sets event_source (with the log's
   * severity in slot 0) and framework_id, stores it, and requests a flush. The response has the
   * form {"values":[{"value":status,"errorCode":0}]}. status reflects only the save of the last
   * log, and a log whose event_severity is missing is skipped without changing status.
   */
  public Promise writeEvents(final JSONArray logs) {

    synchronized (this) {
      final Promise promise = new Promise();

      // prepare group and value for writing event
      Promise p1 = getFilteredValues("services_logging", "loggingIndexes");
      p1.onSuccess(new Promise.Callback<Object>() {
        @Override
        public void onTrigger(Object filteredValues) {
          Boolean status = false;

          JSONObject response = new JSONObject();
          JSONArray arrayResponseValues = new JSONArray();
          if (filteredValues instanceof JSONArray) {
            JSONArray filteredValuesArray = (JSONArray) filteredValues;

            if (logs != null) {
              for (int i = 0; i < logs.length(); i++) {
                try {
                  JSONObject currentLog = logs.getJSONObject(i);

                  String severity = currentLog.getString("event_severity");
                  // The same array instance is shared by every log in the batch. It is safe only
                  // because saveLog serializes each log immediately, before slot 0 is overwritten
                  // for the next one.
                  filteredValuesArray.put(0, severity);
                  currentLog.put("event_source", filteredValuesArray);
                  currentLog.put("framework_id", mFrameworkID);
                  status = saveLog(currentLog);

                } catch (JSONException e) {
                  LogUtil.logError("[Logging] (writeEvents) Exception: " + e.getMessage());
                }
              } // end for

              // Posted after the loop, so a single flush request covers the whole batch.
              mHtHandler.sendEmptyMessage(0);
            } // end if logs != null
          }

          try {
            JSONObject value = new JSONObject();
            value.put("value", status);
            // errorCode is 0 even when status is false.
            value.put("errorCode", 0);

            arrayResponseValues.put(value);

            response.put("values", arrayResponseValues);
          } catch (JSONException ex) {
            LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + ex.getClass().getSimpleName());
          }

          // send response with manipulated parameters
          promise.succeed(response);
        }
      });

      p1.onFailure(new Promise.Callback<Object>() {
        @Override
        public void onTrigger(Object msg) {
          LogUtil.logError("[Logging] (writeEvents) getFilteredValues promise called onFail: ", msg);
          // Template failure fails the whole call, and none of the logs are stored.
          promise.fail(msg);
        }
      });

      return promise;
    }
  }

}
