package com.dortatix.framework.services.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;
import app.logging.LogUtil;

import org.json.JSONObject;

/**
 * Posts the app's notifications on channel "mce_notification_channel". A notification's action
 * (tapping it) goes through NotificationActivity; repeats are shown again by it on an alarm.
 */
public class Notification extends Service {

    public static final String NOTIFICATION_CHANNEL = "mce_notification_channel";

    /**
     * What tapping a notification does. The ordinal travels in intents, so the order stays.
     */
    public enum NotificationAction {
        DeleteApp,
        OpenApp
    }

    public interface NotificationActionCallback {
        void onActionComplete(boolean success);
    }

    /**
     * notification: {title, text, headerColor?, notificationId?, action?: {actionType, actionParams}};
     * repeat (may be null): {repeatAttempts, repeatIntervalInSeconds}, the times it is shown again
     * after this one. Succeeds with {"notificationId": id}.
     */
    public Promise sendNotification(JSONObject notificationParams, JSONObject repeat) {
        Promise promise = new Promise();
        try {
            int notificationId = notificationParams.optInt("notificationId", (int) (System.currentTimeMillis() & 0x7fffffff));
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }

            int icon = mContext.getApplicationInfo().icon;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                    .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                    .setContentTitle(notificationParams.optString("title"))
                    .setContentText(notificationParams.optString("text"))
                    .setAutoCancel(true);
            if (notificationParams.has("headerColor")) {
                builder.setColor(notificationParams.getInt("headerColor"));
            }
            JSONObject action = notificationParams.optJSONObject("action");
            if (action != null) {
                JSONObject actionParams = action.optJSONObject("actionParams");
                builder.setContentIntent(NotificationIntent.createActionButtonIntent(mContext, notificationId,
                        NotificationAction.values()[action.getInt("actionType")], actionParams != null ? actionParams : new JSONObject()));
            }
            android.app.Notification notification = builder.build();

            notificationManager.notify(NOTIFICATION_CHANNEL, notificationId, notification);

            int repeatAttempts = repeat != null ? repeat.optInt("repeatAttempts", 0) : 0;
            int repeatIntervalInSeconds = repeat != null ? repeat.optInt("repeatIntervalInSeconds", 0) : 0;

            if (repeatAttempts > 0 && repeatIntervalInSeconds > 0) {
                Intent nextIntent = NotificationIntent.buildNotificationIntent(mContext, "com.dortatix.notification.DelayedNotification", notification, notificationId, repeatAttempts - 1, repeatIntervalInSeconds);
                int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
                NotificationActivity.mPendingIntent = PendingIntent.getActivity(mContext, notificationId, nextIntent, flags);
                ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeatIntervalInSeconds * 1000L, NotificationActivity.mPendingIntent);
            }

            promise.succeed(new JSONObject().put("notificationId", notificationId));
        } catch (Exception e) {
            LogUtil.logError("[Notification] (sendNotification) Exception: " + e);
            promise.fail("generalError");
        }
        return promise;
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.SEND_NOTIFICATION, "sendNotification");
        mNativeMethodParamNames.put("sendNotification", new String[]{"notification", "repeat"});
        mNativeMethodParamTypes.put("sendNotification", new Class[]{JSONObject.class, JSONObject.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "notification";
    }
}
