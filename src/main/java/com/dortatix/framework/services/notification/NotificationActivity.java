/*
 * Runs as a short-lived activity that pending intents launch: onCreate dispatches the incoming
 * intent by its action and then finishes. A delayed action reposts the stored notification and,
 * while repeat attempts remain, schedules itself again through AlarmManager. A dismissal action
 * does nothing. A notification action cancels the pending repeat, builds the target intent through
 * NotificationIntent, and reports the result to the static actionCallback. The static
 * mPendingIntent holds the latest scheduled repeat so cancelAlarm can stop it, and that state is
 * shared by all notifications.
 */
package com.dortatix.framework.services.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.logging.LogUtil;

import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import org.json.JSONObject;

public class NotificationActivity extends Activity {
    /**
     * Holds only the last alarm that the delayed branch scheduled; each new repeat overwrites it,
     * so cancelAlarm can stop only that latest one.
     */
    public static PendingIntent mPendingIntent;
    /**
     * Set through setNotificationCallback and read when an action's started activity returns;
     * while it is null, results are not reported.
     */
    public static Notification.NotificationActionCallback actionCallback;

    public NotificationActivity() {}

    /**
     * Returns true only when a stored alarm existed and was cancelled; the stored intent is then
     * cleared, so a second call returns false.
     */
    public static boolean cancelAlarm(Context context, int notificationId) {
        try {
            if (mPendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mPendingIntent);
                mPendingIntent = null;
                return true;
            }
        } catch (Exception e) {
            LogUtil.logError("[NotificationActivity] (cancelAlarm) Exception: " + e);
        }
        return false;
    }

    private void handleIncomingIntent(Intent intent) throws Exception {
        String action = intent.getAction();
        if (action != null && !action.isEmpty()) {
            // A missing id defaults to 0, which then serves both as the notification id and as the
            // PendingIntent request code.
            final int notificationId = intent.getIntExtra("notificationId", 0);
            // Maps the action string to a branch code: the hash narrows the candidates and equals
            // confirms the match; any unknown action keeps 65535 and lands in the default branch.
            char c = 65535;
            switch (action.hashCode()) {
                case -725977732:
                    if (action.equals("com.dortatix.notification.DelayedNotification")) { c = 1; }
                    break;
                case 367218307:
                    if (action.equals("com.dortatix.notification.DismissedNotification")) { c = 0; }
                    break;
                case 1729572626:
                    if (action.equals("com.dortatix.notification.NotificationAction")) { c = 2; }
                    break;
            }
            switch (c) {
                case 1:
                    try {
                        android.app.Notification notification = intent.getParcelableExtra("notification");
                        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify("mce_notification_channel", notificationId, notification);
                        int intervalInSeconds = intent.getIntExtra("repeatIntervalInSeconds", 0);
                        int remainAttempts = intent.getIntExtra("repeatAttempts", 0);
                        // Example: interval 60 and attempts 3 post now and schedule the same
                        // notification 60000 ms later with attempts 2; the chain continues with 1
                        // and then 0, and the delivery carrying 0 schedules nothing, so four posts
                        // happen in all.
                        if (intervalInSeconds > 0 && remainAttempts > 0) {
                            Intent nextIntent = NotificationIntent.buildNotificationIntent(this, "com.dortatix.notification.DelayedNotification", notification, notificationId, remainAttempts - 1, intervalInSeconds);
                            // FLAG_IMMUTABLE is added only from API 31, where the platform
                            // requires a mutability flag; CANCEL_CURRENT replaces any earlier
                            // pending intent with the same request code.
                            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
                            // Stored statically so that a later action tap can cancel this repeat
                            // through cancelAlarm; the delay is computed in long milliseconds,
                            // which avoids int overflow.
                            mPendingIntent = PendingIntent.getActivity(this, notificationId, nextIntent, flags);
                            ((AlarmManager)this.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalInSeconds * 1000L, mPendingIntent);
                        }
                    } catch (Exception e) {
                        LogUtil.logError("[NotificationActivity] (DelayedNotification) Exception: " + e);
                        // Rethrowing passes the error to onCreate, which logs it again and still
                        // finishes.
                        throw e;
                    }
                // The delayed branch falls through to here and stops; a dismissal needs no work.
                case 0: break;
                case 2:
                    try {
                        // Any pending repeat is cancelled before the action runs, so acting on a
                        // notification ends its repeat chain.
                        NotificationActivity.cancelAlarm(this, notificationId);
                        Bundle action2 = intent.getBundleExtra("action");
                        if (action2 != null) {
                            // actionType is a NotificationAction ordinal; an out-of-range value
                            // throws at the array index, and the error is logged and rethrown.
                            int actionType = action2.getInt("actionType", 0);
                            JSONObject params = new JSONObject(action2.getString("actionParams", "{}"));
                            Intent actionIntent = NotificationIntent.getNotificationAction(this, Notification.NotificationAction.values()[actionType], params);
                            // When the started activity completes, the notification is removed,
                            // the callback learns whether the result was RESULT_OK, and this
                            // activity finishes.
                            ActivityForResult.startActivityForResult(this, actionIntent, new ActivityForResult.ActivityResultRunnable() {
                                @Override
                                public void run(int resultCode, Intent data) {
                                    ((NotificationManager)NotificationActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("mce_notification_channel", notificationId);
                                    if (NotificationActivity.actionCallback != null) {
                                        NotificationActivity.actionCallback.onActionComplete(resultCode == Activity.RESULT_OK);
                                    }
                                    NotificationActivity.this.finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogUtil.logError("[NotificationActivity] (NotificationAction) Exception: " + e);
                        throw e;
                    }
                default:
            }
        }
    }

    public static void setNotificationCallback(Notification.NotificationActionCallback callback) {actionCallback = callback; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                handleIncomingIntent(intent);
            } catch (Exception e) {
                LogUtil.logError("[NotificationActivity] (onCreate) failed to handleIncomingIntent: " + e);
            }
        }
        // Called whether or not handling succeeded, so the activity closes after dispatch even on
        // failure.
        finish();
    }

    /**
     * Attaches a pending intent that fires when the user removes the notification. It carries the
     * NotificationAction action but no action bundle, so handling it only cancels the stored
     * repeat alarm. Using the notification id as request code together with CANCEL_CURRENT
     * replaces any earlier delete intent for that id.
     */
    @SuppressLint("WrongConstant")
    public android.app.Notification setDeleteIntent(Context c, int notificationId, android.app.Notification notification, int repeatAttempts, int repeatIntervalInSeconds) {
        Intent closeIntent = new Intent(c, NotificationActivity.class);
        closeIntent.setAction("com.dortatix.notification.NotificationAction");
        closeIntent.putExtra("notificationId", notificationId);
        closeIntent.putExtra("repeatAttempts", repeatAttempts);
        closeIntent.putExtra("notification", notification);
        closeIntent.putExtra("repeatIntervalInSeconds", repeatIntervalInSeconds);

        int deletePendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) { deletePendingIntentFlags += PendingIntent.FLAG_MUTABLE; }
        notification.deleteIntent = PendingIntent.getActivity(c, notificationId, closeIntent, deletePendingIntentFlags);

        return notification;
    }
}
