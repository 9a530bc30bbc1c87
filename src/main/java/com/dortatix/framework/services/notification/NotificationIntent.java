/*
 * Builds the intents that route notification events back into NotificationActivity, and the
 * intents that notification actions finally launch. buildNotificationIntent packs the extras that
 * the delayed branch reads back. createActionButtonIntent wraps an action type and its JSON params
 * into a one-shot pending intent, and getNotificationAction later turns that type and those params
 * into the intent to start.
 */
package com.dortatix.framework.services.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.dortatix.framework.services.packagemanager.PackageManager;

import org.json.JSONObject;

public class NotificationIntent {

    public static Intent buildNotificationIntent(Context c, String action, android.app.Notification notification, int notificationId, int repeatAttempts, int repeatIntervalInSeconds) {
        Intent intent = new Intent(c, NotificationActivity.class);
        intent.setAction(action);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notification", notification);
        intent.putExtra("repeatAttempts", repeatAttempts);
        intent.putExtra("repeatIntervalInSeconds", repeatIntervalInSeconds);
        return intent;
    }

    public static PendingIntent createActionButtonIntent(Context c, int notificationId, Notification.NotificationAction type, JSONObject params) {
        Intent intent = new Intent(c, NotificationActivity.class);
        intent.setAction("com.dortatix.notification.NotificationAction");
        // The data URI makes each id, type and params combination a distinct intent, so pending
        // intents that share the notification id as request code do not replace each other; for
        // example, id 7 with type ordinal 1 gives the part 7/1.
        intent.setData(Uri.fromParts("action", notificationId + "/" + type.ordinal(), params.toString()));
        intent.putExtra("notificationId", notificationId);
        Bundle bundle = new Bundle();
        // Stored as an ordinal and a string, the form that NotificationActivity reads back with
        // values()[actionType] and new JSONObject.
        bundle.putInt("actionType", type.ordinal());
        bundle.putString("actionParams", params.toString());
        intent.putExtra("action", bundle);

        // ONE_SHOT allows the pending intent to be sent only once.
        int actionPendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 31) { actionPendingIntentFlags += PendingIntent.FLAG_IMMUTABLE; }
        return PendingIntent.getActivity(c, notificationId, intent, actionPendingIntentFlags);
    }

    public static Intent getNotificationAction(Context c, Notification.NotificationAction action, JSONObject params) throws Exception {
        switch (action) {
            case DeleteApp:
                // params must contain packageName; a missing key throws JSONException to the
                // caller.
                String packageName = params.getString("packageName");
                return PackageManager.getDeleteAppIntent(packageName);
            case OpenApp:
                Intent broadcastIntent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                // When the package has no launcher intent, falls back to an explicit MAIN intent
                // for com.dortatix.MainActivity in this package.
                if (broadcastIntent == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Intent.ACTION_MAIN);
                    broadcastIntent.setComponent(new ComponentName(c.getPackageName(), "com.dortatix.MainActivity"));
                }
                if (params != null && params.has("journeyId")) {
                    broadcastIntent.putExtra("journeyId", params.getString("journeyId"));
                }
                return broadcastIntent;
        }
        // Reached for any action type not handled above.
        throw new Exception("Not found matching action");
    }
}
