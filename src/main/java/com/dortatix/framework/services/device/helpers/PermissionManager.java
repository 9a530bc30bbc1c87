/*
 * Runs the app's permission requests and answers questions about permission state, resolving each
 * request through a Promise that usually carries a JSON object with a "granted" flag.
 * AssertPermissions turns a numeric type into one request method, and each request method first
 * checks the current state and resolves at once when nothing needs asking. Special-access
 * permissions go through RequestSecurityPermission, which opens a system settings screen from the
 * main thread, shows instruction toasts, holds a wake lock unless screenOnly, and resolves when
 * one of the app's own activities resumes, re-running a supplied PermissionCheckCallback. Ordinary
 * runtime permissions are handed to the PermissionRuntimeRequest activity. Every toast shown goes
 * into the shared instructionToasts list so that clearToasts can cancel it later.
 */
package com.dortatix.framework.services.device.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.dortatix.framework.services.guidance.InternalAccessibilityService;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only mContext is instance state, and only AssertPermissions and requestWifiDirectPermission use
 * an instance; every other helper is static and takes its context as an argument.
 */
public class PermissionManager {

    /**
     * The context that AssertPermissions passes to whichever request it starts.
     */
    public final Context mContext;
    /**
     * Created by GetInstance on its first call and reused after that.
     */
    public static PermissionManager mInstance = null;

    public PermissionManager(Context context) {
        this.mContext = context;
    }

    /**
     * Codes accepted by AssertPermissions as agentUTID. Code 0 reads the runtimePermissions array,
     * the settings-based codes read the statement arrays, and wifiDirect reads neither.
     */
    public static class PermissionTypes {
        public static final int runtimePermissions = 0;
        public static final int dataUsageStats = 1;
        public static final int systemSettingsWrite = 2;
        public static final int accessibilityService = 3;
        public static final int manageExternalStorage = 4;
        public static final int installApps = 5;
        public static final int wifiDirect = 6;
    }

    /**
     * Lazy singleton with no locking. Later calls return the first instance and ignore the context
     * they pass, so mContext is always the first caller's context.
     */
    public static PermissionManager GetInstance(Context context) {
        if (mInstance == null)
            mInstance = new PermissionManager(context);
        return mInstance;
    }

    /**
     * Starts one permission request chosen by agentUTID. permissionStatements and
     * fallbackStatements are the instruction toasts for the primary and fallback settings screens,
     * and runtimePermissions lists the permission names for code 0.
     */
    public Promise AssertPermissions(Integer agentUTID, JSONArray permissionStatements, JSONArray fallbackStatements, JSONArray runtimePermissions) {
        // The switch unboxes agentUTID, so a null value throws NullPointerException before any
        // case is chosen.
        switch (agentUTID) {
            case PermissionTypes.runtimePermissions:
                Vector<String> regularPermissions = new Vector<>();
                if (runtimePermissions != null) {
                    for (int i = 0; i < runtimePermissions.length(); i++) {
                        try {
                            regularPermissions.add(runtimePermissions.getString(i));
                        } catch (Exception e) {
                            // An entry that cannot be read is logged and skipped, and the
                            // remaining names are still requested. A null array yields an empty
                            // request.
                            LogUtil.logError("[PermissionManager] (AssertPermissions) Exception " + e);
                        }
                    }
                }
                return PermissionManager.RequestRuntimePermissions(mContext, regularPermissions.toArray(new String[0]));
            case PermissionTypes.dataUsageStats:
                // screenOnly is fixed to false for every settings-based request, so these paths
                // always take the wake lock and wait for an app activity to resume.
                return PermissionManager.RequestPackageUsageStatsPermission(mContext, false, permissionStatements, fallbackStatements);
            case PermissionTypes.systemSettingsWrite:
                return PermissionManager.RequestSystemSettingsWritePermission(mContext, false, permissionStatements, fallbackStatements);
            case PermissionTypes.accessibilityService:
                // The accessibility flow uses only the first statement array, and shows only its
                // first message.
                return requestEnableAccessibilityService(mContext, permissionStatements);
            case PermissionTypes.manageExternalStorage:
                return requestManageExternalStorage(mContext, false, permissionStatements, fallbackStatements);
            case PermissionTypes.installApps:
                return requestInstallApps(mContext, false, permissionStatements, fallbackStatements);
            case PermissionTypes.wifiDirect:
                // The Wi-Fi Direct request picks its own permission name and ignores all three
                // arrays.
                return requestWifiDirectPermission(mContext);
            default:
                // An unknown code resolves with a bare Boolean false rather than a JSON object, so
                // a caller reading "granted" has to handle both shapes.
                return Promise.succeeded(false);
        }
    }

    // Retrieve Data Usage permission from User
    public static Promise RequestPackageUsageStatsPermission(Context ctx, boolean screenOnly, JSONArray toastInstructions, JSONArray toastInstructionsAlt) {
        // The same {"granted": true} object is the immediate answer when usage access is already
        // on. Otherwise the primary screen is the usage-access settings action, with general
        // security settings as the fallback.
        JSONObject permissionResponse = new JSONObject();
        try {
            permissionResponse.put("granted", true);
        } catch (JSONException e) {
            LogUtil.logError("[PermissionManager] (RequestPackageUsageStatsPermission) Exception " + e);
        }

        if (CheckUsageStatsPermission(ctx)) {
            return Promise.succeeded(permissionResponse);
        }

        // If we get here, permition NOT granted
        Promise promise = RequestSecurityPermission(ctx, screenOnly, Settings.ACTION_USAGE_ACCESS_SETTINGS, new Intent(Settings.ACTION_SECURITY_SETTINGS), toastInstructions, toastInstructionsAlt, new PermissionCheckCallback() {
            @Override
            public boolean check() {
                // Runs when an app activity resumes after the settings screen, so the "granted"
                // value reflects the state at that moment.
                return PermissionManager.CheckUsageStatsPermission(ctx);
            }
        });
        return promise;
    }

    /**
     * Asks for permission to modify system settings. Below API 23 there is no such toggle, so it
     * resolves granted immediately.
     */
    public static Promise RequestSystemSettingsWritePermission(Context ctx, boolean screenOnly, JSONArray toastInstructions, JSONArray toastInstructionsAlt) {
        JSONObject permissionResponse = new JSONObject();
        try {
            permissionResponse.put("granted", true);
        } catch (JSONException e) {
            LogUtil.logError("[PermissionManager] (RequestSystemSettingsWritePermission) Exception " + e);
        }

        if (Build.VERSION.SDK_INT < 23) {
            // resolve immediate true
            return Promise.succeeded(permissionResponse);
        }
        if (hasWriteSettingsPermissions(ctx)) {
            // resolve immediate true
            return Promise.succeeded(permissionResponse);
        }
        // If we get here, write permission NOT granted
        Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The fallback is this app's own details page, addressed with a package: URI built from
        // the package name.
        fallbackIntent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        final Context finalCTX = ctx;
        // The primary screen is the write-settings management action, which
        // RequestSecurityPermission first tries with this package's URI.
        Promise promise = RequestSecurityPermission(ctx, screenOnly, Settings.ACTION_MANAGE_WRITE_SETTINGS, fallbackIntent, toastInstructions, toastInstructionsAlt, new PermissionCheckCallback() {
            @Override
            public boolean check() {
                return hasWriteSettingsPermissions(finalCTX);
            }
        });
        return promise;
    }

    /**
     * Shows a message as long toasts and records them in instructionToasts, so clearToasts can
     * cancel them when the user comes back.
     */
    public static void ShowLongToast(Context ctx, String message) {
        // Toast.makeText needs a Looper on the calling thread, so a thread without one gets a
        // Looper prepared for it here. Calls from the main thread already have one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        Toast showMsg;
        // A null or empty message shows nothing and records nothing.
        if (message != null && !message.isEmpty()) {
            showMsg = Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG);
            showMsg.show();
            instructionToasts.add(showMsg);

            // The same text is built and shown a second time, and both toasts are recorded, so
            // every non-empty message produces two long toasts queued one after the other.
            showMsg = Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG);
            showMsg.show();
            instructionToasts.add(showMsg);
        }
    }

    /**
     * Opens a special-access settings screen and returns a Promise that resolves later. It
     * resolves with {"granted": check()} when an app activity resumes, with null right after
     * launch when screenOnly is true, and fails with null if the instruction JSON cannot be
     * parsed.
     */
    public static Promise RequestSecurityPermission(final Context ctx, boolean screenOnly, final String PermissionIntentAction, Intent fallbackPermissionIntent, final JSONArray toastMessages, final JSONArray toastMessagesAlt, final PermissionCheckCallback permissionCheckCallback) {
        // Read when the method is called, not when the resume happens.
        // FrameworkHostService.currentActivity must be non-null here, and only resumes of its
        // class or of KeepScreenOn end the wait.
        final List<String> APP_ACTIVITIES = Arrays.asList(FrameworkHostService.currentActivity.getClass().getName(), KeepScreenOn.class.getName());

        // Returned at once, before any of the posted work runs.
        final Promise p = new Promise();

        // A one-element array, so the anonymous lifecycle listener can flip the flag and resolve
        // only once.
        final boolean[] isOnResumeCalled = {false};
        final DeviceUtilites deviceUtilities = DeviceUtilites.getInstance(ctx);
        // A handler of its own on the main looper. It runs the launch and the toasts, and
        // cancelling its messages later drops only the toasts still pending for this request.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String seekPackageName = ctx.getPackageName();
                PackageManager pm = ctx.getPackageManager();

                // First attempt: the requested action aimed at this package through a package:
                // URI.
                Intent requestPermissionIntent = new Intent(PermissionIntentAction);
                Uri packageUri = Uri.parse("package:" + seekPackageName);
                requestPermissionIntent.setData(packageUri);

                ComponentName cn;
                cn = requestPermissionIntent.resolveActivity(pm);
                // When nothing handles the package-specific form, the bare action with no data is
                // tried.
                if (cn == null) {
                    requestPermissionIntent = new Intent(PermissionIntentAction);
                }
                boolean isFallback = false;
                cn = requestPermissionIntent.resolveActivity(pm);
                // When the bare action also fails to resolve, the caller's fallback intent is
                // used, and isFallback switches the toasts to the alternate set.
                if (cn == null) {
                    isFallback = true;
                    requestPermissionIntent = fallbackPermissionIntent;
                }


                // setFlags replaces every flag already on the chosen intent, including a fallback
                // intent passed in by the caller, which is changed in place.
                requestPermissionIntent.setFlags(0x50008000);

                try {
                    JSONArray toastMessagesToShow;
                    if (isFallback)
                        toastMessagesToShow = toastMessagesAlt;
                    else
                        toastMessagesToShow = toastMessages;

                    // The wake lock is taken only when the flow waits for a resume.
                    // onActivityResumed releases it.
                    if (!screenOnly)
                        deviceUtilities.getPowerUtil().SetWakelock(true);
                    // The app label feeds only the default messages, but the lookup runs either
                    // way, and a failure lands in the NameNotFoundException branch below.
                    final CharSequence appLabel = ctx.getPackageManager().getApplicationLabel(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0));

                    // With no messages supplied, two defaults naming the app label are used: one
                    // on what to select and one on returning to the app.
                    if (toastMessagesToShow == null) {
                        // default
                        toastMessagesToShow = new JSONArray("[\"Select the " + appLabel + " app then permit access.\", \"When done return to the " + appLabel + " app.\"]");
                    }

                    // From API 27 the first toast is posted at once and every later toast is
                    // posted with the same 3700 ms delay. With three messages, the first appears
                    // right away and the second and third are both queued at 3700 ms, each as a
                    // pair from ShowLongToast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // first toast right away, the rest after a delay
                        boolean isFirst = true;
                        for (int i = 0; i < toastMessagesToShow.length(); i++) {
                            final String message = toastMessagesToShow.getString(i);
                            Runnable toastRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ShowLongToast(ctx, message);
                                }
                            };

                            if (isFirst) {
                                handler.post(toastRunnable);
                                isFirst = false;
                            } else {
                                handler.postDelayed(toastRunnable, 3700L);
                            }
                        }
                    } else {
                        // Before API 27 every message is shown straight away, in order, inside
                        // this main-thread runnable.
                        for (int i = 0; i < toastMessagesToShow.length(); i++) {
                            final String message = toastMessagesToShow.getString(i);
                            ShowLongToast(ctx, message);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.logError("[PermissionManager] (RequestSecurityPermission) failed to get app label " + e);
                    // A failed label lookup logs and releases the wake lock, then falls through,
                    // so the settings screen is still launched.
                    deviceUtilities.getPowerUtil().SetWakelock(false);
                } catch (JSONException e) {
                    LogUtil.logError("[PermissionManager] (RequestSecurityPermission) Exception: " + e);
                    // A malformed message array fails the promise and returns before the settings
                    // screen is launched.
                    p.fail(null);
                    return;
                }

                // No result callback is given. Completion is detected through the lifecycle
                // listener below instead.
                com.dortatix.framework.services.device.execute.executables.ActivityForResult.startActivityForResult(ctx, requestPermissionIntent, null);

                // With screenOnly there is no listener, so the promise resolves with null right
                // after the launch and the permission is never re-checked here.
                if (!screenOnly) {

                    // The listener is registered on the application of the activity that is
                    // current at this point and removes itself once it has resolved the promise.
                    FrameworkHostService.currentActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            // Resolves only on the first resume of an activity whose class name is
                            // in APP_ACTIVITIES. Resumes of other activities keep the flow
                            // waiting.
                            if (!isOnResumeCalled[0] && APP_ACTIVITIES.contains(activity.getClass().getName())) {
                                isOnResumeCalled[0] = true;

                                deviceUtilities.getPowerUtil().SetWakelock(false);
                                // Clearing this handler drops any delayed toasts not yet shown,
                                // and clearToasts then cancels the ones already on screen.
                                handler.removeCallbacksAndMessages(null);

                                clearToasts();

                                JSONObject returnVal = new JSONObject();

                                try {
                                    // A failed put leaves returnVal without "granted", but the
                                    // promise still succeeds.
                                    returnVal.put("granted", permissionCheckCallback.check());
                                } catch (JSONException e) {
                                    LogUtil.logError("[PermissionManager] (onActivityResumed) Exception " + e);
                                }
                                p.succeed(returnVal);
                                // Unregistering stops later resumes from reaching a listener whose
                                // promise has already resolved.
                                FrameworkHostService.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);

                            } else {
                                // Resumes of other activities, such as settings screens running
                                // inside the app process, are only logged.
                                LogUtil.logWarnAlt("[PermissionManager] (onActivityResumed) ignoring non-app activities: " + activity.getClass().getName());
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                        }

                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                        }

                    });
                } else {
                    // screenOnly result: null instead of a JSON object.
                    p.succeed(null);
                }
            }
        });
        return p;
    }


    // Utility
    public static Promise RequestRuntimePermissions(final Context context, String[] requiredRuntimePermissions) {
        // The promise always succeeds once the PermissionRuntimeRequest activity reports back.
        // Denial shows up in the flags, not as a failure.
        final Promise pr = new Promise();

        Intent intent = new Intent(context, PermissionRuntimeRequest.class);
        // The names travel as a String[] extra under "requirePermissions", which is the key
        // PermissionRuntimeRequest must read.
        intent.putExtra("requirePermissions", requiredRuntimePermissions);

        com.dortatix.framework.services.device.execute.executables.ActivityForResult.startActivityForResult(context, intent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                JSONObject returnJSON = new JSONObject();
                try {
                    // "granted" is true only for RESULT_REQUESTED_ALL_GRANTED and
                    // "userAllNeverAgain" only for RESULT_DENIED_ALL_NEVER_AGAIN, so any other
                    // result code gives false for both.
                    returnJSON.put("granted", (PermissionRuntimeRequest.RESULT_REQUESTED_ALL_GRANTED == resultCode));
                    returnJSON.put("userAllNeverAgain", (PermissionRuntimeRequest.RESULT_DENIED_ALL_NEVER_AGAIN == resultCode));
                } catch (JSONException e) {
                    LogUtil.logError("[PermissionManager] (RequestRuntimePermissions) Exception " + e);
                }
                pr.succeed(returnJSON);
            }
        });
        return pr;

    }

    /**
     * Finds the platform permission-group name for a permission from a fixed local table. Used
     * when PackageManager reports no usable group, and returns null when nothing matches.
     */
    public static String getGroupForPermission(String permission) {
        // All arrays and the map are rebuilt on every call.
        String[] phoneGroup = {"android.permission.ACCEPT_HANDOVER",
                "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
                "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
                "android.permission.ANSWER_PHONE_CALLS",
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_NUMBERS",
                "android.permission.READ_PHONE_STATE",
                "android.permission.USE_SIP",
                "com.android.voicemail.permission.ADD_VOICEMAIL",
                "android.permission.READ_NETWORK_USAGE_HISTORY"};

        //	/Storage/File access
        String[] storageGroup = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_IMAGES"};
        //GPS
        String[] locationGroup = {"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION"};
        //Address book
        String[] contactsGroup = {"android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS"};
        //Calendar access
        String[] calendarGroup = {"android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR"};
        //Call information
        String[] callLogGroup = {"android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG",
                "android.permission.PROCESS_OUTGOING_CALLS"};
        //Camera
        String[] camera = {"android.permission.CAMERA",
                "android.permission.FLASHLIGHT"};
        //Microphone access
        String[] microphoneGroup = {"android.permission.RECORD_AUDIO"};
        //Health & fitness(biometric readings)
        String[] sensorsGroup = {"android.permission.BODY_SENSORS",
                "android.permission.USE_BIOMETRIC",
                "android.permission.USE_FINGERPRINT",
                "android.permission.BODY_SENSORS_BACKGROUND"};
        //Texting
        String[] smsGroup = {"android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.READ_SMS",
                "android.permission.RECEIVE_WAP_PUSH",
                "android.permission.RECEIVE_MMS"};
        //Connect to Bluetooth devices, enable discovery, and search for Bluetooth devices
        String[] nearbyDevicesGroup = {"android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES"};
        //Notification
        String[] notificationGroup = {"android.permission.POST_NOTIFICATIONS"};


        // Keys are platform group names. For example, "android.permission.CAMERA" is found under
        // "android.permission-group.CAMERA", which is returned.
        Map<String, String[]> permission_group_map = new HashMap<>();
        permission_group_map.put("android.permission-group.PHONE", phoneGroup);
        permission_group_map.put("android.permission-group.STORAGE", storageGroup);
        permission_group_map.put("android.permission-group.CONTACTS", contactsGroup);
        permission_group_map.put("android.permission-group.CAMERA", camera);
        permission_group_map.put("android.permission-group.LOCATION", locationGroup);
        permission_group_map.put("android.permission-group.MICROPHONE", microphoneGroup);
        permission_group_map.put("android.permission-group.SENSORS", sensorsGroup);
        permission_group_map.put("android.permission-group.SMS", smsGroup);
        permission_group_map.put("android.permission-group.CALENDAR", calendarGroup);
        permission_group_map.put("android.permission-group.CALL_LOG", callLogGroup);
        permission_group_map.put("android.permission-group.NEARBY_DEVICES", nearbyDevicesGroup);
        permission_group_map.put("android.permission-group.NOTIFICATIONS", notificationGroup);
        // HashMap iteration order is unspecified. ACCESS_MEDIA_LOCATION appears in both the
        // storage and location arrays, so which of those two groups it gets depends on that order.
        Set<String> groupNames = permission_group_map.keySet();
        String group;
        try {
            for (Iterator<String> it = groupNames.iterator(); it.hasNext(); ) {
                group = it.next();
                String[] s2 = permission_group_map.get(group);
                for (int i = 0; i < s2.length; i++) {
                    String groupPermission = s2[i];
                    // The match is exact and case-sensitive. A null permission throws here, is
                    // caught below, and ends with the not-found log and a null result.
                    if (permission.equals(groupPermission)) {
                        return group;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[PermissionManager] (getGroupForPermission) Exception: " + e);

        }
        // Reached both when no array holds the permission and after a caught exception.
        LogUtil.logError("[PermissionManager] (getGroupForPermission) not found permission group for: " + permission);
        return null;

    }

    /**
     * Groups the app's still-ungranted runtime permissions by permission group, as a JSON object
     * mapping each group name to an array of permission names, e.g.
     * {"android.permission-group.CAMERA": ["android.permission.CAMERA"]}.
     */
    public static JSONObject getPermissionGroupMapping(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        // Without a PackageManager there is nothing to look up, so the result is null rather than
        // an empty object.
        if (pm == null) {
            return null;
        }

        JSONObject groupPermissions = new JSONObject();

        try {
            // Only requested permissions that are not yet granted and not on the exclusion list of
            // getRequiredRuntimePermissions are grouped.
            String[] perms = getRequiredRuntimePermissions(ctx);
            for (String permission : perms) {

                PermissionInfo pi = null;
                try {
                    pi = pm.getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.logError("[PermissionManager] (getPermissionGroupMapping) getPermissionInfo Exception: " + e);
                    // A permission the platform does not know is logged and left out, and the
                    // others are still processed.
                    continue;
                }
                // 1. Check PermissionInfo.group
                if (pi.group == null || pi.group.equals("null") || pi.group.contains("UNDEFINED")) {
                    // 2. If 1 = null, go to custom dict
                    String group = getGroupForPermission(permission);
                    // An absent group, the literal string "null", or a name containing "UNDEFINED"
                    // falls back to the local table. A permission with no group there is dropped
                    // from the output.
                    if (group == null) continue;
                    // Writes the table group into this local PermissionInfo so the code below can
                    // use pi.group for both sources.
                    pi.group = group;
                }

                // Create group if not exist in json object
                if (!groupPermissions.has(pi.group)) {
                    // Each group's array is created the first time the group is seen, and later
                    // permissions of the same group are appended to it.
                    groupPermissions.put(pi.group, new JSONArray());
                }

                // Add permission to group
                ((JSONArray) groupPermissions.get(pi.group)).put(permission);
            }
        } catch (Exception e) {
            LogUtil.logError("[PermissionManager] (getPermissionGroupMapping) Exception: " + e);
            // Any other failure discards the partial mapping and returns null.
            return null;
        }

        return groupPermissions;
    }

    /**
     * Lists the permissions the manifest requests that are neither excluded below nor currently
     * granted. Granted ones drop out, so the result shrinks as the user grants access.
     */
    public static String[] getRequiredRuntimePermissions(Context ctx) throws PackageManager.NameNotFoundException {
        Vector<String> reqRuntimePerms = new Vector<>();
        PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
        String[] permissions = packageInfo.requestedPermissions;
        // Names in this list are never returned, even when not granted. Several of them are
        // handled by the settings-based flows above.
        List<String> nonRuntimePerms = Arrays.asList("android.permission.WRITE_APN_SETTINGS",
                "android.permission.WRITE_SETTINGS", "android.permission.WRITE_SECURE_SETTINGS",
                "android.hardware.camera.autofocus", "android.permission.READ_PRIVILEGED_PHONE_STATE",
                "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.PACKAGE_USAGE_STATS", "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.REAL_GET_TASKS", "android.permission.MODIFY_PHONE_STATE");

        for (String permission : permissions) {
            // Both conditions must hold: not excluded and not granted.
            if (!nonRuntimePerms.contains(permission) && ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                reqRuntimePerms.add(permission);
            }
        }

        return reqRuntimePerms.toArray(new String[0]);
    }

    /**
     * Reports all-files storage access by API level: API 30 and up uses isExternalStorageManager
     * or legacy storage, API 29 uses legacy storage only, and anything older counts as granted.
     */
    public static boolean hasManageExternalStoragePermission() {
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 30) {
            try {
                // isExternalStorageManager is called through reflection, and any reflection
                // failure is logged and reported as not granted.
                Method isExternalStorageManagerMethod = Environment.class.getMethod("isExternalStorageManager");
                boolean isExternalStorageManager = (boolean) isExternalStorageManagerMethod.invoke(null);
                if (isExternalStorageManager) {
                    return true;
                } else {
                    // Legacy external storage counts as access even when the app is not a storage
                    // manager.
                    return Environment.isExternalStorageLegacy();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                LogUtil.logError("[PermissionManager] (hasManageExternalStoragePermission) failed to access method, Exception: " + e);
                return false;
            }
        } else if (apiLevel == 29) {
            return Environment.isExternalStorageLegacy();
        } else {
            return true;
        }
    }

    /**
     * Reads the usage-stats app-op for this app's uid and package.
     */
    public static boolean CheckUsageStatsPermission(Context ctx) {
        AppOpsManager appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), ctx.getPackageName());
        // MODE_DEFAULT falls back to a permission check: granted below API 23, or when
        // WRITE_SECURE_SETTINGS is held. Any other mode counts only if it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (android.os.Build.VERSION.SDK_INT < 23) || (ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED);
        } else {
            // MODE_ALLOWED = 0
            // MODE_FOREGROUND = 4
            // MODE_IGNORED = 1
            return mode == AppOpsManager.MODE_ALLOWED;
        }
    }

    public static boolean hasPermission(Context ctx, String permission) {
        // Wrapper over ContextCompat.checkSelfPermission that the media checks below share.
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Video reads need READ_MEDIA_VIDEO only when the device runs API 33 or later and the app
     * targets 33 or later. Otherwise READ_EXTERNAL_STORAGE is checked.
     */
    public static boolean hasReadVideosPermission(Context ctx) {
        String targetPermission;
        if (Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
            targetPermission = "android.permission.READ_MEDIA_VIDEO";
        } else {
            targetPermission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        return hasPermission(ctx, targetPermission);
    }

    /**
     * Uses the same device-and-target rule: NEARBY_WIFI_DEVICES on API 33 and up with target 33 or
     * higher, otherwise ACCESS_FINE_LOCATION. requestWifiDirectPermission requests the same name.
     */
    public static boolean hasWifiDirectPermission(Context ctx) {
        String targetPermission;
        if (Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
            targetPermission = Manifest.permission.NEARBY_WIFI_DEVICES;
            return ContextCompat.checkSelfPermission(ctx, targetPermission) == PackageManager.PERMISSION_GRANTED;
        } else {
            targetPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        return ContextCompat.checkSelfPermission(ctx, targetPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Audio counterpart of hasReadVideosPermission, with READ_MEDIA_AUDIO under the same rule.
     */
    public static boolean hasReadAudiosPermission(Context ctx) {
        String targetPermission;
        if (Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
            targetPermission = "android.permission.READ_MEDIA_AUDIO";
        } else {
            targetPermission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        return hasPermission(ctx, targetPermission);
    }

    /**
     * Image counterpart, with READ_MEDIA_IMAGES under the same rule.
     */
    public static boolean hasReadImagesPermission(Context ctx) {
        String targetPermission;
        if (Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
            targetPermission = "android.permission.READ_MEDIA_IMAGES";
        } else {
            targetPermission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        return hasPermission(ctx, targetPermission);
    }

    /**
     * Under the API 33 rule READ_EXTERNAL_STORAGE is replaced by the three media permissions, and
     * all of audio, video and images must be granted for a true result.
     */
    public static boolean hasReadExternalStorage(Context ctx) {
        String targetPermission;
        if (Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
            LogUtil.logError("[PermissionManager] (hasReadExternalStorage) READ_EXTERNAL_STORAGE is not supported for SDK: " + Build.VERSION.SDK_INT + " validating new permissions");
            return hasReadAudiosPermission(ctx) && hasReadVideosPermission(ctx) && hasReadImagesPermission(ctx);
        } else {
            targetPermission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        return hasPermission(ctx, targetPermission);
    }

    /**
     * Install access requires the manifest to declare REQUEST_INSTALL_PACKAGES. On API 26 and up
     * it then depends on canRequestPackageInstalls, and on older versions it counts as granted.
     */
    public static boolean hasInstallAppsPermission(Context ctx) {
        if (!isPermissionExistsInManifest(ctx, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            return false;
        }
        boolean unknownSourcesGranted;

        if (Build.VERSION.SDK_INT >= 26) {
            unknownSourcesGranted = ctx.getPackageManager().canRequestPackageInstalls();
        } else {
            unknownSourcesGranted = true;
        }
        return unknownSourcesGranted;
    }

    /**
     * Exact, case-sensitive search of the permissions this package requests in its manifest. A
     * failed package lookup gives false.
     */
    public static boolean isPermissionExistsInManifest(Context ctx, String permission) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            for (String permissionName : permissions) {
                if (permission.equals(permissionName)) return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logError("[PermissionManager] (isPermissionExistsInManifest) Exception: " + e);
        }
        return false;
    }

    /**
     * Checks whether this app's InternalAccessibilityService is listed among the enabled
     * accessibility services. Below API 22 it always returns false.
     */
    public static boolean hasAccessibilityServiceEnabled(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            LogUtil.logError("[PermissionManager] (hasAccessibilityServiceEnabled) AccessibilityService is not supported!");
            return false;
        }
        // The entry to match has the form "<package>/<canonical class name>", compared without
        // regard to case.
        final String service = ctx.getPackageName() + "/" + InternalAccessibilityService.class.getCanonicalName();

        int accessibilityEnabled = 0;
        try {
            // A missing setting leaves accessibilityEnabled at 0, which counts as not enabled.
            accessibilityEnabled = Settings.Secure.getInt(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.logError("[PermissionManager] (hasAccessibilityServiceEnabled) Error finding setting, default accessibility not found: " + e);
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The colon-separated service list is scanned only when accessibility as a whole is
        // switched on (value 1).
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether WRITE_SECURE_SETTINGS is held. This check does not touch the usage-stats
     * app-op.
     */
    public static boolean isWriteSecureSettingsGranted(Context context) {
        if (Build.VERSION.SDK_INT < 23) { // Assume old devices already had the permission automatically granted
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cancels every toast recorded by ShowLongToast and empties the list. Errors are only logged
     * at debug level.
     */
    public static void clearToasts() {
        try {
            for (Toast toast : instructionToasts) toast.cancel();
            instructionToasts.clear();
        } catch (Exception e) {
            LogUtil.logDebugAlt("[PermissionManager] (clearToasts) Error clearing toasts: " + e);
        }
    }

    /**
     * Reads the per-permission flag that setShouldShowStatus stores in the "GENERIC_PREFERENCES"
     * file. It is false until that method has run for the permission.
     */
    public static boolean getRationaleDisplayStatus(Context context, String permission) {
        final android.content.SharedPreferences genericPreferences = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        boolean res = genericPreferences.getBoolean(permission, false);
        return res;
    }

    /**
     * Stores true for the permission. commit writes synchronously, so the next
     * getRationaleDisplayStatus call sees the new value.
     */
    public static void setShouldShowStatus(Context context, String permission) {
        final android.content.SharedPreferences genericPreferences = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = genericPreferences.edit();
        editor.putBoolean(permission, true);
        editor.commit();
    }

    /**
     * Below API 23 this reports true, and Settings.System.canWrite is only called on 23 or later.
     */
    @TargetApi(23)
    public static boolean hasWriteSettingsPermissions(Context ctx) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(ctx);
    }

    /**
     * True whenever the stored flag and the current shouldShowRequestPermissionRationale value
     * differ. Stored true with current false gives true, and stored false with current true also
     * gives true. Uses FrameworkHostService.currentActivity, not a passed context.
     */
    public static boolean neverAskAgainSelected(String permission) {
        final boolean prevShouldShowStatus = getRationaleDisplayStatus(FrameworkHostService.currentActivity, permission);
        final boolean currShouldShowStatus = ActivityCompat.shouldShowRequestPermissionRationale(FrameworkHostService.currentActivity, permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }

    /**
     * Maps each still-ungranted runtime permission to its neverAskAgainSelected result. A failing
     * entry is logged and left out, while a failing manifest lookup propagates to the caller.
     */
    public static JSONObject userOptedNeverShowAgain(Context ctx) throws PackageManager.NameNotFoundException {
        JSONObject userOptOut = new JSONObject();
        String[] reqRuntimePerms = getRequiredRuntimePermissions(ctx);
        for (String permission : reqRuntimePerms) {
            try {
                userOptOut.putOpt(permission, neverAskAgainSelected(permission) ? true : false);
            } catch (Exception e) {
                LogUtil.logError("[PermissionManager] (userOptedNeverShowAgain) Exception: " + e);
            }
        }
        return userOptOut;
    }


    /**
     * The private constructor limits subclasses to code inside PermissionManager, such as the
     * anonymous checks passed to RequestSecurityPermission.
     */
    public static abstract class PermissionCheckCallback {
        private PermissionCheckCallback() {
        }

        /**
         * Called on the main thread when an app activity resumes, and its result becomes the
         * "granted" value.
         */
        public abstract boolean check();
    }

    /**
     * Shared by every request. ShowLongToast appends to it and clearToasts cancels and empties it,
     * and Vector synchronizes the individual list operations.
     */
    public static final Vector<Toast> instructionToasts = new Vector<>();

    /**
     * Opens the accessibility settings and resolves with {"granted": ...} when the launched
     * activity returns a result, re-checking hasAccessibilityServiceEnabled at that point. It
     * resolves at once when the service is already enabled.
     */
    public static Promise requestEnableAccessibilityService(Context ctx, JSONArray toastInstructions) {
        final Context finalCtx = ctx;
        final Promise promise = new Promise();

        // Check before prompting user
        if (hasAccessibilityServiceEnabled(ctx)) {
            try {
                // When the service is already enabled, the function returns here and no settings
                // screen or toast is shown.
                return Promise.succeeded(new JSONObject().put("granted", true));
            } catch (JSONException e) {
                LogUtil.logError("[PermissionManager] (requestEnableAccessibilityService) resolveImmediate Exception " + e);
                promise.fail(null);
            }
        }

        // prompting the user
        try {
            // show the user explicitly what to touch in their settings
            Intent accessibilityServices = new Intent(Intent.ACTION_MAIN);
            // First tries the settings activity that lists installed accessibility services,
            // addressed by explicit component, so the user lands next to the service.
            accessibilityServices.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$AccessibilityInstalledServiceActivity"));
            accessibilityServices.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final PackageManager pkman = ctx.getPackageManager();
            ResolveInfo resinfo = pkman.resolveActivity(accessibilityServices, 0);
            // When that component does not resolve, the generic accessibility settings action is
            // used instead.
            if (resinfo == null) {
                accessibilityServices = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The result code is not read. Only the fresh hasAccessibilityServiceEnabled check
            // decides "granted".
            com.dortatix.framework.services.device.execute.executables.ActivityForResult.startActivityForResult(ctx, accessibilityServices, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    try {
                        promise.succeed(new JSONObject().put("granted", hasAccessibilityServiceEnabled(finalCtx)));
                    } catch (JSONException e) {
                        LogUtil.logError("[PermissionManager] (requestEnableAccessibilityService) resolve Exception " + e);
                        promise.fail(null);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logError("[PermissionManager] (requestEnableAccessibilityService) failed to launch accessibility service " + e);
            // A launch failure fails the promise, but the instruction toast below is still shown.
            promise.fail(null);
        }

        // instructing the user what they need to do
        try {
            // The label is needed only for the default messages, and a lookup failure skips the
            // toast without touching the promise.
            final CharSequence appLabel = ctx.getPackageManager().getApplicationLabel(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0));
            JSONArray instructions = toastInstructions;
            if (instructions == null) {
                // default
                instructions = new JSONArray("[\"Select the " + appLabel + " app then permit access.\", \"When done return to the " + appLabel + " app.\"]");
            }
            // Only the first instruction is shown in this flow, and it runs on the calling thread
            // rather than through a main-thread handler.
            String toastMessage = instructions.getString(0);
            ShowLongToast(ctx, toastMessage);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            LogUtil.logError("[PermissionManager] (requestEnableAccessibilityService) failed to get toast instructions " + e);
        }
        return promise;
    }

    /**
     * Asks for all-files access. Below API 29 it resolves granted at once, and otherwise it is
     * skipped when hasManageExternalStoragePermission already reports access.
     */
    public static Promise requestManageExternalStorage(Context context, boolean screenOnly, JSONArray toastInstructions, JSONArray toastInstructionsAlt) {
        JSONObject fallbackPermissionResponse = new JSONObject();
        try {
            fallbackPermissionResponse.put("granted", true);
        } catch (JSONException e) {
            LogUtil.logError("[PermissionManager] (requestManageExternalStorage) Exception " + e);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Promise.succeeded(fallbackPermissionResponse);
        }
        if (hasManageExternalStoragePermission()) {
            return Promise.succeeded(fallbackPermissionResponse);
        }

        // The fallback intent uses the same action without package data, so a second attempt
        // differs from the first only in having no package URI.
        Promise promise = RequestSecurityPermission(context, screenOnly, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION), toastInstructions, toastInstructionsAlt, new PermissionCheckCallback() {
            @Override
            public boolean check() {
                return hasManageExternalStoragePermission();
            }
        });

        return promise;
    }

    /**
     * Asks for permission to install packages. A manifest without REQUEST_INSTALL_PACKAGES
     * resolves with granted false instead of failing, and below API 26 it resolves granted.
     */
    public static Promise requestInstallApps(Context ctx, boolean screenOnly, JSONArray toastInstructions, JSONArray toastInstructionsAlt) {
        JSONObject fallbackPermissionResponse = new JSONObject();
        try {
            fallbackPermissionResponse.put("granted", true);
        } catch (JSONException e) {
            LogUtil.logError("[PermissionManager] (requestInstallApps) Exception 1 " + e);
        }

        // Checked before the version test, so a missing declaration gives false even on versions
        // where no toggle exists.
        if (!isPermissionExistsInManifest(ctx, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            LogUtil.logError("[PermissionManager] (requestInstallApps) permission cannot be requested, REQUEST_INSTALL_PACKAGES is missing from manifest!");
            try {
                fallbackPermissionResponse.put("granted", false);
            } catch (JSONException e) {
                LogUtil.logError("[PermissionManager] (requestInstallApps) Exception 2 " + e);
            }
            return Promise.succeeded(fallbackPermissionResponse);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Promise.succeeded(fallbackPermissionResponse);
        }
        // hasInstallAppsPermission repeats the manifest check and then calls
        // canRequestPackageInstalls, which the same callback re-checks after the user returns.
        if (hasInstallAppsPermission(ctx)) {
            return Promise.succeeded(fallbackPermissionResponse);
        }

        // If we get here, install apps permisition NOT granted
        Promise promise = RequestSecurityPermission(ctx, screenOnly, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), toastInstructions, toastInstructionsAlt, new PermissionCheckCallback() {
            @Override
            public boolean check() {
                return hasInstallAppsPermission(ctx);
            }
        });
        // The fallback intent uses the same action without package data, like the storage request.
        return promise;

    }


    /**
     * Requests the Wi-Fi Direct prerequisite as an ordinary runtime permission, resolving
     * {"granted": true} straight away when it is already held.
     */
    private Promise requestWifiDirectPermission(Context ctx) {
        JSONObject requiredPermissionResponse = new JSONObject();
        try {
            requiredPermissionResponse.put("granted", true);
        } catch (JSONException e) {
            LogUtil.logError("[PermissionManager] (requestWifiDirectPermission) Exception " + e);
        }

        // When missing, it requests the name hasWifiDirectPermission checks, NEARBY_WIFI_DEVICES
        // under the API 33 rule or ACCESS_FINE_LOCATION otherwise, and the result has the
        // RequestRuntimePermissions shape with "userAllNeverAgain".
        if (hasWifiDirectPermission(ctx)) {
            return Promise.succeeded(requiredPermissionResponse);
        }

        // If we get here, the permission NOT granted
        return RequestRuntimePermissions(ctx, new String[]{Build.VERSION.SDK_INT >= 33 && ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION});
    }

}
