package app.sdk.events;

import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.logging.Logging;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool to log events to the sdk logging service.
 */
public class SdkLoggingServiceHandler {

    /**
     * The constant instance.
     */
    public static SdkLoggingServiceHandler instance;

    /**
     * Null until the dispatcher triggers and the constructor's callback looks up the service.
     * writeEvent defers its writes while this is null.
     */
    public Logging logger = null;


    /**
     * The Context.
     */
    public Context context;

    /**
     * The Package version.
     */
    public JSONObject packageVersion = null;

    /**
     * The Dispatcher.
     */
    public final Promise dispatcher = new Promise();

    /**
     * The lookup is registered here, so it is on the dispatcher before any write that writeEvent
     * queues there.
     */
    public SdkLoggingServiceHandler() {

        /*
         * The logging service is looked up once the dispatcher triggers,
         * so events written before that are queued on the dispatcher.
		 */
        dispatcher.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object input) {
                // Lowercasing with Locale.US keeps the lookup key the same whatever the device's
                // default locale is.
                logger = (Logging) ServiceManager.getService(ServiceManager.ServiceName.Logging.name().toLowerCase(Locale.US));
            }
        });
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public synchronized static SdkLoggingServiceHandler getInstance() {
        // Because the method is synchronized, concurrent first calls share one instance.
        if (instance == null) {
            instance = new SdkLoggingServiceHandler();
        }
        return instance;
    }

    /**
     * Send info log.
     *
     * @param eventType test name to use as event type and event info key
     * @param eventInfo object to log
     * @param severity  severity of the log
     */
    public static void sendInfoLog(String eventType, JSONObject eventInfo, String severity) {
        // Any other severity, including null, is ignored without logging anything.
        if ("info".equals(severity)) {
            SdkLoggingServiceHandler handler = getInstance();
            try {
                JSONObject event = new JSONObject();
                event.put("event_type", eventType);
                JSONObject info = new JSONObject();
                info.put(eventType, eventInfo);
                event.put("event_info", info);
                event.put("event_severity", "info");
                // While packageVersion is null, org.json's put removes the key, so the event then
                // carries no package_version.
                event.put("package_version", handler.packageVersion);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("context", new JSONObject("{}"));
                Date date = new Date(System.currentTimeMillis());
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // The UTC zone makes the literal 'Z' suffix accurate.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String recordTime = sdf.format(date);
                event.put("event_time", recordTime);
                handler.writeEvent(event);
            } catch (Exception e) {
                LogUtil.logError("[SDKLoggingServiceHandler] sendInfoLog failed with exception " + e);
            }
        }
    }

    /**
     * Write event.
     *
     * @param event the event
     */
    public final void writeEvent(final JSONObject event) {
        try {
            final JSONArray array = new JSONArray();
            array.put(event);
            if(logger != null){
		logger.writeEvents(array);
            }
            else{
                // Until the service is looked up, the write waits on the dispatcher instead of
                // being dropped.
                dispatcher.onSuccess(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object input) {
                        logger.writeEvents(array);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.logError("[SDKLoggingServiceHandler] sendInfoLog failed with exception " + e);
        }
    }
}
