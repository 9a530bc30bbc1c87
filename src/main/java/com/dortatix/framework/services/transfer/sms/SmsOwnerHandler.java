package com.dortatix.framework.services.transfer.sms;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;

import com.dortatix.frameworkhost.FrameworkHostService;

import app.logging.LogUtil;

/**
 * Makes this app the default SMS app (only the default SMS app may write the SMS provider) and,
 * below Q, gives the role back to the app that held it before. The nested components are the ones
 * the manifest declares so that the system lists this app as an SMS app at all.
 */
public class SmsOwnerHandler {
    public static final int REQUEST_CODE = 4501;
    private static final String PREFERENCES = "transfer.sms", PREVIOUS_SMS_APP = "previousSmsApp";

    public static boolean isThisCurrentAppSmsOwner(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * From Q on this asks for the SMS role. Below Q it asks to switch the default to this app, or,
     * when this app already is the default, back to the previous one. Returns whether a request
     * was shown.
     */
    public static boolean requestChangeDefaultSmsApp(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_SMS) || roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                return false;
            }
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String packageName = context.getPackageName();
            if (isThisCurrentAppSmsOwner(context)) {
                packageName = preferences.getString(PREVIOUS_SMS_APP, null);
            } else {
                preferences.edit().putString(PREVIOUS_SMS_APP, Telephony.Sms.getDefaultSmsPackage(context)).apply();
            }
            if (packageName == null) {
                return false;
            }
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        }
        try {
            // The role screen answers only a request made for a result by an activity.
            Activity activity = FrameworkHostService.currentActivity;
            if (activity != null) {
                activity.startActivityForResult(intent, REQUEST_CODE);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } catch (Exception e) {
            LogUtil.logError("[SmsOwnerHandler] (requestChangeDefaultSmsApp) Exception: " + e);
            return false;
        }
    }

    /** SMS_DELIVER: this app only holds the role while a transfer runs. */
    public static class DeliverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebug("[SmsOwnerHandler] received " + intent.getAction());
        }
    }

    /** WAP_PUSH_DELIVER. */
    public static class WapPushReceiver extends DeliverReceiver {
    }

    /** SENDTO sms/smsto/mms/mmsto. */
    public static class ComposeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    /** RESPOND_VIA_MESSAGE. */
    public static class RespondViaMessageService extends android.app.Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
