package com.dortatix.framework.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.notification.pushNotification.PushNotifications;
import com.dortatix.testing.Framework;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: NotificationActivity handles its intent and starts the action. */
    private static Intent tap(android.app.Notification notification) {
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushMessageWithNotificationPartPostsOneWhoseActionOpensTheAppAtTheJourney() {
        Framework.start();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("gcm.notification.title", "Your check");
        message.putExtra("gcm.notification.body", "Tap to continue");
        message.putExtra("journeyId", "j-42");

        Robolectric.buildService(PushNotifications.class, message).create().startCommand(0, 1);

        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
        android.app.Notification posted = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Your check", shadowOf(posted).getContentTitle().toString());
        Intent action = tap(posted).getParcelableExtra(ActivityForResult.EXTRA_INTENT);
        assertEquals("com.dortatix.MainActivity", action.getComponent().getClassName());
        assertEquals("j-42", action.getStringExtra("journeyId"));
    }

    @Test
    public void sentNotificationWithARepeatIsShownAgainWhenItsAlarmGoesOff() throws Exception {
        Framework.start();
        JSONObject args = new JSONObject().put("notification", new JSONObject().put("title", "Reminder").put("notificationId", 5))
                .put("repeat", new JSONObject().put("repeatAttempts", 1).put("repeatIntervalInSeconds", 60));

        Framework.Settled sent = Framework.call("notification", IPC.protocol.request.SEND_NOTIFICATION, args.toString());

        assertEquals(5, ((JSONObject) sent.response()).getInt("notificationId"));
        notificationManager().cancelAll();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent due = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, due).create();
        assertEquals("Reminder", shadowOf(shadowOf(notificationManager()).getNotification("mce_notification_channel", 5)).getContentTitle().toString());
    }

    @Test
    public void deleteAppActionForAnUnknownPackageReportsFailureAndRemovesTheNotification() throws Exception {
        ServiceManager.mInstance = null;
        Notification notification = new Notification();
        notification.setContext(RuntimeEnvironment.getApplication());
        JSONObject params = new JSONObject().put("title", "Remove app").put("notificationId", 7)
                .put("action", new JSONObject().put("actionType", Notification.NotificationAction.DeleteApp.ordinal())
                        .put("actionParams", new JSONObject().put("packageName", "com.example.not.installed")));
        notification.sendNotification(params, null);
        AtomicReference<Boolean> outcome = new AtomicReference<>();
        NotificationActivity.setNotificationCallback(outcome::set);

        Intent trampoline = tap(shadowOf(notificationManager()).getNotification("mce_notification_channel", 7));
        assertNotNull(trampoline);
        Robolectric.buildActivity(ActivityForResult.class, trampoline).create();

        assertFalse(outcome.get());
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void sameNotificationIdSentAgainWithOtherParamsOpensTheLaterJourney() throws Exception {
        Framework.start();
        for (String journey : new String[]{"a", "b"}) {
            JSONObject openApp = new JSONObject().put("actionType", Notification.NotificationAction.OpenApp.ordinal())
                    .put("actionParams", new JSONObject().put("journeyId", journey));
            Framework.call("notification", IPC.protocol.request.SEND_NOTIFICATION, new JSONObject().put("notification",
                    new JSONObject().put("title", "Check").put("notificationId", 7).put("action", openApp)).toString());
        }

        Intent action = tap(shadowOf(notificationManager()).getNotification("mce_notification_channel", 7))
                .getParcelableExtra(ActivityForResult.EXTRA_INTENT);
        assertEquals("b", action.getStringExtra("journeyId"));
    }
}
