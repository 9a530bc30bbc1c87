/*
 * Receives Firebase Cloud Messaging callbacks and keeps the registration token in a
 * SharedPreferences cache. onNewToken writes the token and, while a stored flag is unset, seeds
 * two Analytics user properties. getCurrentUserToken reads the cache first, falls back to asking
 * FCM, and writes the result back. switchFirebaseRegistration toggles auto-init and then either
 * fetches a token or deletes it and clears the cache. Incoming messages with a notification part
 * are converted to JSON and rendered through the Notification service, with a tap action that
 * opens the app.
 */
package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;
import android.os.Build;

import app.bridge.Promise;
import app.logging.LogUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.notification.Notification;

import java.util.Map;

import org.json.JSONObject;

public class PushNotifications extends FirebaseMessagingService {
    /**
     * Cache file name and key shared by every read and write of the token in this class.
     */
    public static final String SHARED_PREFERENCES_KEY = "firebaseToken";
    public static final String SHARED_PREFERENCES_DOMAIN = "firebaseData";
    /**
     * Flag that stops onNewToken from seeding the user properties again on later token refreshes.
     */
    public static final String IS_USER_PROPERTY_INITIALIZED = "isUserPropertyInitialized";
    public static final String FLOW_DIAGNOSTICS_STARTED = "flow_diagnostics_started";
    public static final String FLOW_DIAGNOSTICS_ENDED = "flow_diagnostics_ended";

    @Override
    public void onNewToken(String token) {
        // The token is cached before the property work, so a failure there does not lose it.
        SharedPreferencesHandler.saveStringValueInCache(this, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, token, true);
        try {
            boolean isUserPropertyInitialized = SharedPreferencesHandler.getBooleanFromCache(this, SHARED_PREFERENCES_DOMAIN, IS_USER_PROPERTY_INITIALIZED, false);
            if (!isUserPropertyInitialized) {
                setUserProperty(this, FLOW_DIAGNOSTICS_STARTED, "never");
                setUserProperty(this, FLOW_DIAGNOSTICS_ENDED, "never");
                // Set only after both properties are written; if either write throws, the flag
                // stays false and seeding is retried with the next token.
                SharedPreferencesHandler.saveBooleanValueInCache(this, SHARED_PREFERENCES_DOMAIN, IS_USER_PROPERTY_INITIALIZED, true, true);
            }
        } catch (Exception e) { LogUtil.logError("[PushNotifications] (onNewToken) : failed to initialized user properties:" + e); }
        super.onNewToken(token);
    }

    public static void setUserProperty(Context context, String name, String value) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * The promise always succeeds with a boolean: true when a token was obtained or the deletion
     * succeeded, and false otherwise.
     */
    public static void switchFirebaseRegistration(Context context, Promise promise, Boolean shouldRegister) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.setAutoInitEnabled(shouldRegister);
        if (shouldRegister) {
            getCurrentUserToken(context).onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object o) {
                    promise.succeed(o != null);
                }
            });
        } else {
            Task<Void> optOutTask = firebaseMessaging.deleteToken();
            optOutTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    boolean isSuccess;
                    if (task.isSuccessful()) {
                        isSuccess = true;
                        // Clearing the cached token makes the next getCurrentUserToken ask FCM
                        // again instead of returning the deleted one.
                        SharedPreferencesHandler.saveStringValueInCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, null, true);
                        LogUtil.logDebug("[PushNotifications] (switchFirebaseRegistration) Successfully optout from FCM");
                    } else {
                        isSuccess = false;
                        LogUtil.logError("[PushNotifications] (switchFirebaseRegistration) Error while opted out of FCM");
                    }
                    promise.succeed(isSuccess);
                }
            });
        }
    }

    public static Promise getCurrentUserToken(Context context) {
        final Promise promise = new Promise();
        // A cached token is returned at once, without contacting FCM.
        final String token = SharedPreferencesHandler.getStringFromCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, null);
        if (token != null) {
            promise.succeed(token);
        } else {
            // One-element array that gives the anonymous listener a slot to write into.
            final String[] deviceToken = new String[1];
            FirebaseMessaging mFirebaseMessaging = FirebaseMessaging.getInstance();
            Task<String> firebaseTokenTask = mFirebaseMessaging.getToken();
            firebaseTokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                LogUtil.logError("[PushNotifications] (getCurrentUserToken) Fetching FCM registration token failed" + task.getException());
                                // Failure is reported as success with null, so callers must test
                                // the value rather than rely on onFailure.
                                promise.succeed( null);
                                return;
                            }
                            // Get new FCM registration token
                            deviceToken[0] = task.getResult();
                            // Caching the token here lets later calls take the fast path at the
                            // top.
                            SharedPreferencesHandler.saveStringValueInCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, deviceToken[0], true);
                            promise.succeed(deviceToken[0]);
                        }
                    });
        }
        return promise;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification;
        // Notification and data payload of this message
        notification = message.getNotification();
        Map<String, String> payload = message.getData();

        // Data-only messages have no notification part and are ignored here.
        if (notification != null) {
            // overriding through Notification service to render notification
            JSONObject notificationParams = new JSONObject();
            try {
                // Making data payload like notification data
                String title = notification.getTitle();
                String subTitle = notification.getBody();
                notificationParams.put("title", title);
                notificationParams.put("text", subTitle);
                // getIdentifier returns 0 when the color resource is absent, and getColor then
                // throws; the catch logs the error, and the params sent below hold only title and
                // text. The Theme overload of getColor exists only from API 23, so older versions
                // use the one-argument form.
                int colorId = getResources().getIdentifier("mce_header_color", "color", getPackageName());
                int color;
                //If Api version is more than 22
                if (Build.VERSION.SDK_INT >=23)  color = getResources().getColor(colorId, getTheme());
                //If Api version is equal or less than 22
                else  color = getResources().getColor(colorId);
                notificationParams.put("headerColor", color);

                // creating data payload for notification action
                JSONObject params = new JSONObject();
                // Tap action payload: no button, plus the journeyId from the data payload when
                // present, which OpenApp later copies onto the launch intent.
                params.put("hasNotificationButton", false);
                if (payload.containsKey("journeyId")) {
                    params.put("journeyId", payload.get("journeyId"));
                }

                // Making data payload for click action which to be displayed for notification
                JSONObject notificationAction = new JSONObject();
                notificationAction.put("actionParams", params);
                Notification.NotificationAction defaultActionType = Notification.NotificationAction.OpenApp;
                // Stored as an ordinal, so it must match the enum order that the reader indexes
                // with values().
                notificationAction.put("actionType", defaultActionType.ordinal());
                notificationParams.put("action", notificationAction);
            } catch (Exception e) { LogUtil.logError("[PushNotifications] (onMessageReceived) failed to create notificationParams: " + e); }

            ServiceManager.ServiceName serviceName = ServiceManager.ServiceName.Notification;
            // Services are looked up by the lowercase enum name; if none is registered, no
            // notification is shown.
            Notification notificationService = (Notification) ServiceManager.getService(serviceName.name().toLowerCase());
            if (notificationService != null) {
                Promise notificationPromise = notificationService.sendNotification(notificationParams, null);
                notificationPromise.onFailure(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object errorMessage) {
                        LogUtil.logError("[PushNotifications] (onMessageReceived) failed to generate notification. " + errorMessage);
                    }
                });
                // Success needs no work; only failures are logged.
                notificationPromise.onSuccess(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object message) { }
                });
            }
            // The base call runs only for messages that have a notification part.
            super.onMessageReceived(message);
        }
    }

    @Override
    public void onDeletedMessages() {
        // FCM calls this when pending messages were dropped before delivery; here the event is
        // only logged.
        LogUtil.logDebugAlt("[PushNotifications] (onDeletedMessages) called");
        super.onDeletedMessages();
    }
}
