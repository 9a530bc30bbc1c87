/*
 * Full-screen, touch-through activity that catches the hardware key presses a HID session asks for
 * and reports each one as an "action.hid.service.keyPressed" local broadcast carrying the key's
 * ordinal. Back and volume keys arrive through onKeyDown. Home and recent-apps presses are read
 * from the reason of ACTION_CLOSE_SYSTEM_DIALOGS, and the activity then relaunches itself. A power
 * press is read from ACTION_SCREEN_OFF; it wakes the screen and dismisses or disables the
 * keyguard, and the activity relaunches on ACTION_USER_PRESENT. System receivers are registered in
 * onCreate only for the requested keys, and cleanup removes them at most once, on the
 * finishActivity broadcast or in onDestroy.
 */
package com.dortatix.framework.services.hid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.logging.LogUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyPressActivity extends Activity {

    public Context mContext;
    public Activity mActivity;
    /**
     * Static so it outlives the activity; set when openScreenLock or openScreenLockAndroidOreo
     * dismisses or disables the keyguard, and cleared by reEnableScreenLock.
     */
    public static boolean isDismissKeyguardActivated = false;
    @SuppressWarnings("deprecation")
    private static KeyguardManager.KeyguardLock disabledKeyguardLock;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Shared outgoing intent: onKeyDown overwrites the key extra on this instance, while the
     * system-key receivers replace it with a new intent before each send.
     */
    public Intent buttonPressedIntent;

    public ArrayList<HID.PhysicalKeys> keysToListen;
    /**
     * The two Available flags record which system receivers onCreate registered; the two
     * Unregistered flags make cleanup unregister each one only once.
     */
    public boolean isHomeOrRecentAppsAvailable;
    public boolean isPowerAvailable;
    public boolean isHomeUnregistered;
    public boolean isPowerUnregistered;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Not touchable and not touch modal, so touches go to the windows behind; the screen stays
        // on for the whole session.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        mActivity = this;
        mContext = this;

        isPowerAvailable = false;
        isHomeOrRecentAppsAvailable = false;
        isHomeUnregistered = false;
        isPowerUnregistered = false;

        // Written by HID as the JSON text of ordinals (e.g. "[4,3]") or by relaunchActivity as
        // ArrayList.toString of names (e.g. "[Power, Home]"); getEnumsFromJsonArray accepts both
        // forms.
        String keysToListenString = getIntent().getStringExtra("keysToListen");

        try
        {
            keysToListen = getEnumsFromJsonArray(new JSONArray(keysToListenString));
        }
        catch (JSONException je)
        {
            LogUtil.logError("[KeyPressActivity] (onCreate) failed to handle enum keys " + je);
        }

        // Apps receive no key event for the power button, so a press is inferred from the screen
        // turning off; these are system broadcasts, so the receiver is registered on the activity
        // rather than locally.
        if(keysToListen.contains(HID.PhysicalKeys.Power))
        {
            isPowerAvailable = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(powerButtonReceiver, intentFilter);
        }

        // Home and recent apps also give apps no key event; ACTION_CLOSE_SYSTEM_DIALOGS carries a
        // reason extra that tells them apart.
        if(keysToListen.contains(HID.PhysicalKeys.Home) || keysToListen.contains(HID.PhysicalKeys.RecentApps))
        {
            isHomeOrRecentAppsAvailable = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeRecentAppsReceiver, filter);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        buttonPressedIntent = new Intent("action.hid.service.keyPressed");
        // HID sends this broadcast when its session times out or is stopped.
        localBroadcastManager.registerReceiver(finishActivity, new IntentFilter("action.hid.service.finishActivity"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes any receivers that are still registered when the activity is destroyed without a
        // finishActivity broadcast.
        cleanup();
    }

    public final BroadcastReceiver finishActivity = new BroadcastReceiver()
    {
        public void onReceive(Context context,Intent iIntent)
        {
            // Unregisters before finish(), and the flags make the later onDestroy call skip the
            // system receivers.
            cleanup();
            finish();
        }
    };

    private void cleanup()
    {
        try
        {
            // The flag is set before unregistering, so a second cleanup call does not try again
            // even if the first attempt threw.
            if (isPowerAvailable && isPowerUnregistered != true) {
                isPowerUnregistered = true;
                unregisterReceiverSafe(powerButtonReceiver, "PowerButton");
            }
            if (isHomeOrRecentAppsAvailable && isHomeUnregistered != true) {
                isHomeUnregistered = true;
                unregisterReceiverSafe(homeRecentAppsReceiver, "HomeButton");
            }
            if (localBroadcastManager != null)
                localBroadcastManager.unregisterReceiver(finishActivity);
        }
        catch (Exception e)
        {
            LogUtil.logError("[KeyPressActivity] (cleanup) Exception: " + e);
        }
    }

    public final BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver()
    {
        // Extra name and its two reason values that identify home and recent-apps presses.
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS_KEY = "recentapps";

        public void onReceive(final Context context, Intent iIntent)
        {
            final String action = iIntent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action))
            {
                final String reason = iIntent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other senders may omit the reason; such broadcasts are ignored, as are reasons
                // other than the two below.
                if (reason == null) return;

                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
                {
                    buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                    HID.PhysicalKeys.Home.attachTo(buttonPressedIntent);
                }
                else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS_KEY))
                {
                    buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                    HID.PhysicalKeys.RecentApps.attachTo(buttonPressedIntent);
                }
                else
                    return;
                // After reporting, the activity brings itself back to the front, because these
                // keys move it out of view; the key list is passed on as element names.
                localBroadcastManager.sendBroadcast(buttonPressedIntent);
                relaunchActivity(mContext, keysToListen.toString());
            }
        }
    };

    public final BroadcastReceiver powerButtonReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A screen-off event counts as a power press. The screen is woken and the keyguard is
            // dismissed (on O and later through requestDismissKeyguard, earlier through a wake
            // lock and a disabled KeyguardLock) before the press is reported.
            if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF))
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    openScreenLockAndroidOreo(context, mActivity);
                }
                else
                {
                    openScreenLock(mContext);
                }
                unlockScreen();

                buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                HID.PhysicalKeys.Power.attachTo(buttonPressedIntent);
                localBroadcastManager.sendBroadcast(buttonPressedIntent);
            }
            else if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT))
            {
                // Once the user is past the lock screen, the activity relaunches itself so the
                // session can keep taking key presses.
                relaunchActivity(context, keysToListen.toString());
            }
        }
    };

    private void unlockScreen()
    {
        final Window window = getWindow();
        // The setters exist only from O_MR1; FLAG_DISMISS_KEYGUARD is added on every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    public static void openScreenLock(Context context)
    {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the 60 * 1000 =
        // 60000 ms timeout releases it without an explicit release call.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try
        {
            if (pm != null)
            {
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mce:openScreenLock");
                wl.acquire(60 * 1000L);
            }

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null)
            {
                // Reuses the stored lock so reEnableScreenLock can later re-enable the lock that
                // was disabled here.
                if (disabledKeyguardLock == null)
                    disabledKeyguardLock = keyguardManager.newKeyguardLock("mce:openScreenLock");
                disabledKeyguardLock.disableKeyguard();
                isDismissKeyguardActivated = true;
            }
        }
        catch (Exception e)
        {
            LogUtil.logDebugAlt("[KeyPressActivity] (openScreenLock) Exception: " + e);
        }
    }

    public static void openScreenLockAndroidOreo(Context context, Activity activity)
    {
        try
        {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Dismisses only when the keyguard is actually showing, and wakes only a
            // non-interactive screen, so these calls do nothing once the device is already
            // unlocked and on.
            if (km != null && km.isKeyguardLocked())
            {
                km.requestDismissKeyguard(activity, null);
                isDismissKeyguardActivated = true;
            }
            if (pm != null && !pm.isInteractive())
            {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "mce:openScreenLockAndroidOreo");
                if (!wl.isHeld()) wl.acquire(60 * 1000L);
            }
        }
        catch (Exception e)
        {
            LogUtil.logDebugAlt("[KeyPressActivity] (openScreenLockAndroidOreo) failed to requestDismissKeyguard " + e);
        }
    }

    public static void reEnableScreenLock(Context context, Activity activity)
    {
        try
        {
            // Acts only after a dismiss or disable was recorded; it uses the stored lock, or a new
            // one when none is stored, then clears both static fields.
            if (isDismissKeyguardActivated)
            {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null)
                {
                    KeyguardManager.KeyguardLock keyguardLock = disabledKeyguardLock != null
                            ? disabledKeyguardLock : keyguardManager.newKeyguardLock("reEnableScreenLock");
                    keyguardLock.reenableKeyguard();
                    disabledKeyguardLock = null;
                    isDismissKeyguardActivated = false;
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.logDebugAlt("[KeyPressActivity] (reEnableScreenLock) Exception " + e);
        }
    }

    /**
     * Only Back, VolumeUp and VolumeDown arrive here; when one is requested, returning true
     * consumes it, so the volume does not change and Back does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        HID.PhysicalKeys pk = null;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                pk = HID.PhysicalKeys.Back;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                pk = HID.PhysicalKeys.VolumeUp;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                pk = HID.PhysicalKeys.VolumeDown;
                break;

        }

        if (pk != null && keysToListen.contains(pk))
        {
            // Overwrites the key extra on the shared intent before each send.
            pk.attachTo(buttonPressedIntent);
            localBroadcastManager.sendBroadcast(buttonPressedIntent);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * NEW_TASK lets a receiver's Context start the activity; CLEAR_TOP closes any activities above
     * an existing instance in its task.
     */
    private void relaunchActivity(Context context, String keysToListenString)
    {
        Intent intent = new Intent(context, KeyPressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("keysToListen", keysToListenString);
        context.startActivity(intent);
    }

    /**
     * Each element may be an ordinal or a constant name: "[4,3]" and "[Power, Home]" both give
     * [Power, Home]. A null array gives an empty list, and elements that match neither form are
     * logged and skipped.
     */
    public static ArrayList<HID.PhysicalKeys> getEnumsFromJsonArray(JSONArray keysToListen)
    {
        ArrayList<HID.PhysicalKeys> keysToListenEnums = new ArrayList<>();

        if (keysToListen == null) return keysToListenEnums;

        for (int i = 0; i < keysToListen.length(); i++)
        {
            try
            {
                keysToListenEnums.add(HID.PhysicalKeys.values()[(int) keysToListen.get(i)]);
            }
            catch (Exception e)
            {
                LogUtil.logError("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: " + e);
                try
                {
                    // Fallback for names, used when the element is not an int, such as the list
                    // relaunchActivity writes.
                    keysToListenEnums.add(HID.PhysicalKeys.valueOf((String) keysToListen.get(i)));
                }
                catch (Exception e1)
                {
                    LogUtil.logError("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: " + e);
                }
            }
        }
        return keysToListenEnums;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * here that is logged instead of propagating out of cleanup.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiverToUnregister, String receiverName)
    {
        try
        {
            unregisterReceiver(receiverToUnregister);
        }
        catch (Exception e)
        {
            LogUtil.logError("[KeyPressActivity] (unregisterReceiverSafe) failed to unregister receiver: " + receiverName + ",Exception: " + e);
        }
    }
}
