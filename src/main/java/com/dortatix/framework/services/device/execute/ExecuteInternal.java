/*
 * Handles device commands. Each command arrives as a short type code, a JSONArray of params and a
 * Promise, and each is answered by succeeding or failing that promise. Most methods read params by
 * position (index 0, 1, 2, each holding a "value") or by scanning {key, value} entries. They then
 * start an Intent, call a helper object, or post a diagnostics event. Replies are JSON objects
 * with type, value and errorCode, sometimes nested under "result"; errorCode is a Types.ErrorCode
 * ordinal or a literal number. Several commands finish later through callbacks or react to a later
 * stop notification sent to their promise.
 */
package com.dortatix.framework.services.device.execute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import app.bridge.Promise;
import app.logging.LogUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dortatix.framework.services.device.Types;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.dortatix.framework.services.device.execute.executables.FactoryResetObject;
import com.dortatix.framework.services.device.execute.executables.PingTest;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.BatteryDrainer;
import com.dortatix.framework.services.device.helpers.diagnostics.DianogsticsHandler;
import com.dortatix.framework.services.device.helpers.sensors.LocationHelper;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.storage.FilesLister;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteInternal {

    /**
     * Used for the Intent launches, package lookups, resource reads and content resolver calls
     * below; drainBattery, getAddressInfo and startTransfer use a Context parameter of their own
     * instead.
     */
    public final Context mContext;

    public ExecuteInternal(final Context context) {
        mContext = context;
    }

    /**
     * Draws any Drawable onto a new ARGB_8888 bitmap of its intrinsic size. getApplicationIcons
     * uses it on API 26 and later, where an icon need not be a BitmapDrawable. A drawable with no
     * intrinsic size reports -1, which createBitmap rejects with an exception.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A Drawable's bounds start as an empty rectangle, so without this call nothing would be
        // drawn and the bitmap would stay transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Gathers four settings from {key, value} entries, in any order, and passes them to
     * PermissionManager.AssertPermissions. The reply is sent only when the promise that call
     * returns succeeds. Unknown keys are ignored, and a key that never appears keeps its default:
     * null for the arrays, -1 for permissionType.
     */
    public void assertPermissions(final short type, final JSONArray params, final Promise promise) {
        final JSONObject response = new JSONObject();
        PermissionManager manager = PermissionManager.GetInstance(mContext);

        JSONArray instructionsToastSequence = null;
        JSONArray fallbackInstructionsToastSequence = null;
        int permissionType = -1;
        JSONArray permissions = null;

        try {
            // A later entry with the same key overrides an earlier one. Any exception, such as an
            // entry that is not an object, ends the scan and keeps the values read so far.
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.getJSONObject(i);
                String key = param.optString("key");

                if (key != null) {
                    if (key.equals("instructionsToastSequence")) {
                        instructionsToastSequence = param.optJSONArray("value");
                    } else if (key.equals("fallbackInstructionsToastSequence")) {
                        fallbackInstructionsToastSequence = param.optJSONArray("value");
                    } else if (key.equals("permissionType")) {
                        permissionType = param.optInt("value");
                    } else if (key.equals("requiredPermissions")) {
                        permissions = param.optJSONArray("value");
                    }
                }
            }
        } catch (Exception e) {
        }

        // The response is filled in only inside this callback, after the permission flow reports
        // back; "result" carries whatever object that promise succeeded with.
        Promise finalPromise = manager.AssertPermissions(permissionType, instructionsToastSequence, fallbackInstructionsToastSequence, permissions);
        finalPromise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object object) {
                try {
                    response.put("type", type);
                    response.put("result", object);
                    response.put("errorCode", 0);
                }
                catch (JSONException e) {
                    LogUtil.logError("[ExecuteInternal][assertPermissions] Exception: " + e);
                }

                promise.succeed(response);
            }
        });
    }

    /**
     * Asks the launcher to add a home-screen shortcut that opens a URL. Its icon is downloaded
     * from the given icon URL, or from the site's /favicon.ico when none is given. errorCode 0 is
     * set only after the broadcast is sent; if anything before that throws, the promise still
     * succeeds, with an empty object.
     */
    public void createShortcut(final short type, final JSONArray params, final Promise promise) {
        JSONObject response = new JSONObject();

        String url = "";
        String iconUrl = "";
        String label = "";
        // The try wraps each iteration, so a malformed entry is logged and skipped while the
        // remaining entries are still read.
        for (int i = 0; i < params.length(); i++)  try {
            JSONObject object = params.getJSONObject(i);
            String key = object.getString("key");
            switch (key) {
                case "url":
                    url = object.getString("value").trim();
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    break;
                case "icon":
                    iconUrl = object.getString("value").trim();
                    break;
                case "label":
                    label = object.getString("value").trim();
                    break;
            }
        } catch (JSONException e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (createShortcut JSONException): " + e);
        }
        if (iconUrl.isEmpty()) iconUrl = url + "/favicon.ico";

        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

            InputStream in = null;
            try {
                // A network or connection failure here reaches the IOException handler below,
                // which only logs, so the shortcut is still sent, just without an icon.
                HttpURLConnection conn = (HttpURLConnection)new URL(iconUrl).openConnection();
                conn.setDoInput(true);
                conn.connect();
                in = conn.getInputStream();
                Bitmap iconBitmap = BitmapFactory.decodeStream(in);

                // Skip icons that cannot be decoded or are entirely blank
                if (iconBitmap != null && !iconBitmap.sameAs(Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), iconBitmap.getConfig()))) {
                    // The icon is scaled to the platform's launcher icon size on both axes. The
                    // aspect ratio is not kept, so a 32x16 favicon is stretched into a square.
                    int size = (int)mContext.getResources().getDimension(android.R.dimen.app_icon_size);
                    Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, size, size, false);

                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIcon);
                }
            } catch (IOException e) {
                LogUtil.logDebugAlt("[ExecuteInternal] Exception (createShortcut IOException): " + e);
            } finally {
                // Closes the stream even when decoding failed. An IOException from close leaves
                // this finally and is caught by the outer handler, which skips the broadcast.
                if (in != null) in.close();
            }

            // This launcher action, with the shortcut intent, name and icon as extras, is the
            // shortcut request; "duplicate" false asks the launcher not to add a second copy.
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", false);
            mContext.sendBroadcast(intent);
            response.put("errorCode", 0);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (getMultimedia): " + e);
        }

        promise.succeed(response);
    }

    /**
     * Posts a cancel, or a skip when isSkip is true, to a diagnostics notification. The id comes
     * from the first param's value (an Integer or a numeric String), or from
     * notificationIdOverride only when params is null or empty. errorCode becomes success only
     * when an event is posted; an id of 0 leaves generalError. The promise succeeds from the
     * finally block in every case.
     */
    public void diagnosticTestAbort(short type, JSONArray params, Promise promise, int notificationIdOverride, boolean isSkip) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Diagnostic Test " + (isSkip ? "Skip" : "Abort"));
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            if (params != null && params.length() > 0) {
                Object value = params.getJSONObject(0).get("value");
                int ntfId = 0;
                // The exact class check means a value parsed as Long or Double matches neither
                // branch and leaves the id at 0.
                if (value.getClass().equals(Integer.class)) {
                    ntfId = (Integer) value;
                }
                else if (value.getClass().equals(String.class)) {
                    // A non-numeric string makes Integer.valueOf throw NumberFormatException. The
                    // catch logs it, and the promise succeeds with a response that has no
                    // "result".
                    ntfId = Integer.valueOf((String) value);
                }

                if (ntfId != 0) {
                    DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(ntfId);
                    LogUtil.logDebugAlt("First " + (!isSkip ? "cancel" : "skip"));
                    diagnosticsEvents.Post(isSkip ? DiagnosticsProxy.Notifications.skip() : DiagnosticsProxy.Notifications.cancel());
                    errorCode = Types.ErrorCode.success;
                }
            } else if (notificationIdOverride != 0) {
                LogUtil.logDebugAlt("test number is != 0: %d", notificationIdOverride);
                DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(notificationIdOverride);
                LogUtil.logDebugAlt("Second " + (!isSkip ? "cancel" : "skip"));
                diagnosticsEvents.Post(isSkip ? DiagnosticsProxy.Notifications.skip() : DiagnosticsProxy.Notifications.cancel());
                errorCode = Types.ErrorCode.success;
            }

            // The reply is built whether or not an event was posted; only the errorCode tells the
            // two apart.
            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", errorCode.ordinal());
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (diagnosticTestAbort): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Forwards an answer to a running diagnostics session. params[0] holds the notification id,
     * params[1] the session UUID string, and params[2] a {key, value} array that becomes the
     * answer object. Success needs all three, with a non-zero id and a non-empty session id;
     * otherwise the reply carries generalError.
     */
    public void diagnosticTestAnswer(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Diagnostic Test Answer");
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            if (params != null && params.length() > 0) {
                Object value = params.getJSONObject(0).getString("value");
                int notificationId = 0;
                if (value.getClass().equals(Integer.class)) {
                    notificationId = (Integer) value;
                }
                else if (value.getClass().equals(String.class)) {
                    notificationId = Integer.valueOf((String) value);
                }

                String sessionId = null;
                // Session id and answer are read only when their positions exist; a missing one
                // stays null and keeps errorCode at generalError.
                if (params.length() > 1) {
                    sessionId = params.getJSONObject(1).getString("value");
                }

                JSONObject answer = null;
                if (params.length() > 2) {
                    answer = toKeyValueObject(params.getJSONObject(2).getJSONArray("value"));
                }

                if (notificationId != 0 && answer != null && sessionId != null && sessionId.length() > 0) {
                    DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(notificationId);
                    // UUID.fromString throws on a malformed session id. The catch logs it, and the
                    // promise succeeds without a "result" field.
                    diagnosticsEvents.SendResponse(DiagnosticsProxy.Notifications.answer(answer), UUID.fromString(sessionId));

                    errorCode = Types.ErrorCode.success;
                }
            }

            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", errorCode.ordinal());
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (diagnosticTestAnswer): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Starts a BatteryDrainer with a timeout read from a "time" entry and with the whole params
     * array. The promise succeeds with value "success" when the drainer runs its completion
     * Runnable. A later notification to the promise whose notification.name is "stop" aborts the
     * drain.
     */
    public void drainBattery(final Context context, final short type, JSONArray params, final Promise promise) {
        int valueToTimeout = 0;
        if (params != null) {
            // Only the first readable entry is examined; unreadable entries are skipped
            for (int i = 0; i < params .length(); i++) {
                try {
                    // Example: [{key:"time", value:60}] sets the timeout to 60. [{key:"mode"},
                    // {key:"time"}] keeps 0, because break runs as soon as one entry reads without
                    // error.
                    if (params.getJSONObject(i).getString("key").equals("time")) {
                        valueToTimeout = params.getJSONObject(i).getInt("value");
                    }
                } catch (Exception e) {
                    LogUtil.logError("[drainBattery] failed to get valueToTimeout from index " + i + " " + e);
                    continue;
                }
                break;
            }
        }
        final Object lock = new Object();
        synchronized (lock) {
            // The Runnable is the drainer's completion signal and the only place in this method
            // that succeeds the promise.
            final BatteryDrainer batteryDrainer = new BatteryDrainer(context, valueToTimeout, params, new Runnable() {
                @Override
                public void run() {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("type", type);
                        response.put("value", "success");
                        response.put("errorCode", 0);
                    } catch (JSONException e) {
                        LogUtil.logError("[drainBattery] Exception: " + e);
                    }

                    promise.succeed(response);
                }
            });

            // Notifications sent to this promise arrive here. One that lacks notification.name
            // throws JSONException and is ignored.
            promise.addHandler(new Promise.Callback() {
                @Override
                public void onTrigger(Object o) {
                    JSONObject notification = (JSONObject)o;
                    try {
                        JSONObject innerNotification = notification.getJSONObject("notification");
                        String name = innerNotification.getString("name");
                        if (name.equals("stop")) {
                            // The drainer is stopped with the Context passed to this method, the
                            // same one it was built with.
                            batteryDrainer.abortBatteryDrainer(context);
                        }
                    } catch (JSONException jsonEx) {}
                }
            });
        }
    }

    /**
     * Builds a FactoryResetObject holding the promise and lets its execute() carry out the reset
     * and the reply; params are not read. If construction or execute() throws, the exception is
     * logged and this method does not touch the promise.
     */
    public void executeFactoryReset(short type, JSONArray params, Promise promise, boolean notificationBox, int notificationIdOverride) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Factory Reset \\ Wipe");

        try {
            new FactoryResetObject(type, notificationIdOverride, promise, mContext, notificationBox).execute();
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeFactoryReset): " + e);
        }
    }

    /**
     * Opens the "device info" settings screen. It reports continueOnDevice when the screen starts,
     * and generalError when startActivity throws.
     */
    public void executeOTAUpdate(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing OTA Update");
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            Intent intent = new Intent("android.settings.DEVICE_INFO_SETTINGS");
            // Starting an activity from a Context that is not an Activity throws unless this flag
            // is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
                errorCode =  Types.ErrorCode.continueOnDevice;
            } catch (Exception e) {
                LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeOTAUpdate) - startActivity: " + e);
            }

            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", errorCode.ordinal());
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeOTAUpdate): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Reads the host name from params[0] and an optional packet count from params[1], then leaves
     * the reply to PingTest. A count of zero or below, or a missing second param, falls back to
     * one packet. For example, a count of 4 sends 4 packets and a count of -2 sends 1. A missing
     * host entry or other parse failure fails the promise with generalError.
     */
    public void executePingTest(short type, JSONArray params, Promise promise, int notificationIdOverride) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Ping Test");
        try {
            String hostname = null;
            if (params != null) {
                hostname = params.getJSONObject(0).getString("value");
            }
            int packetsToSend = 1;
            int val = params.length() > 1 ? params.getJSONObject(1).getInt("value") : 0;
            if (params.length() > 1 && val > 0) {
                packetsToSend = val;
            }
            PingTest pingTest = new PingTest(type, notificationIdOverride, promise, mContext, hostname, packetsToSend);
            pingTest.execute();
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executePingTest): " + e);
            promise.fail(Types.ErrorCode.generalError.ordinal());
        }
    }

    /**
     * Starts the CaptureQR activity for a scan limited to QR codes. Its result callback succeeds
     * the promise with the scanned text, or with generalError when nothing was read. Optional
     * params: 0 is the description text, 1 sets whether the action bar is visible, and 2 is a
     * title string.
     */
    public void executeScan(final short type, JSONArray params, final Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing QR code scan");
        try {
            Intent intent = new Intent(mContext, CaptureQR.class);

            String text = "";
            if (params != null && params.length() > 0) {
                text = params.getJSONObject(0).getString("value");
            }
            intent.putExtra("QRtextDesc", text);

            boolean visible = true;
            if (params != null && params.length() > 1) {
                visible = params.getJSONObject(1).getBoolean("value");
            }
            intent.putExtra("actionbarVisible", visible);

            // With no third param, the QRTitle extra holds Boolean.TRUE rather than a String; the
            // Serializable variable can carry either type.
            Serializable title = Boolean.TRUE;
            if (params != null && params.length() > 2) {
                title = params.getJSONObject(2).getString("value");
            }
            intent.putExtra("QRTitle", title);

            // These extras follow the ZXing scan intent keys: QR codes only, rotation not locked,
            // and an empty prompt.
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
            intent.putExtra("SCAN_ORIENTATION_LOCKED", false);
            intent.putExtra("PROMPT_MESSAGE", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // The returned int identifies this request within ActivityForResult; it is kept so the
            // stop handler below can cancel the same activity.
            final int activityContext = ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    Types.ErrorCode errorCode = Types.ErrorCode.generalError;
                    JSONObject response = new JSONObject();
                    JSONObject result = new JSONObject();

                    // The ZXing request code is passed because parseActivityResult returns null
                    // for any other request code.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                    String output = "";
                    if (scanResult != null) {
                        // A cancelled scan gives null contents. JSONObject.put with null removes
                        // the key, so the reply then has no value and carries generalError.
                        output = scanResult.getContents();
                        errorCode = output != null ? Types.ErrorCode.success : Types.ErrorCode.generalError;
                    }

                    try {
                        result.put("type", type);
                        result.put("value", output);
                        result.put("errorCode", errorCode.ordinal());
                        response.put("result", result);
                    } catch (Exception e) {
                        LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeScan): " + e);
                    }

                    promise.succeed(response);
                }
            });

            promise.addHandler(new Promise.Callback() {
                @Override
                public void onTrigger(Object o) {
                    try {
                        JSONObject messageJson = (JSONObject)o;
                        // A stop message is recognised here by a top-level "stop" key, unlike
                        // drainBattery, which reads notification.name.
                        if (messageJson.has("stop")) {
                            ActivityForResult.cancel(mContext, activityContext);
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeScan): " + e);
            promise.fail(Types.ErrorCode.generalError.ordinal());
        }
    }

    /**
     * Opens a Play Store search for the text in params[0]. The text is URL-encoded, so "photo
     * editor" becomes q=photo+editor. The reply uses the literal errorCode 3, not a
     * Types.ErrorCode ordinal.
     */
    public void executeSearchMarket(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Search Market");
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            String packageNameOrCategory = null;
            if (params != null) {
                packageNameOrCategory = params.getJSONObject(0).getString("value");
            }

            String query = URLEncoder.encode(packageNameOrCategory, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + query));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mContext.startActivity(intent);

            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", 3);
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeSearchMarket): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Performs no process work and only answers, with the literal errorCode 2 and an empty value.
     */
    public void executeSystemCloseProcess(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Close Process");
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            result.put("value", "");
            result.put("errorCode", 2);
            result.put("type", type);
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeSystemCloseProcess): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Asks ApplicationUtils to open the uninstall screen for the package in params[0]. It reports
     * continueOnDevice when that call returns true, and generalError otherwise or when params
     * cannot be read.
     */
    public void executeUninstallPackage(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Uninstall Package");
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            String packageName = null;
            if (params != null) {
                packageName = params.getJSONObject(0).getString("value");
            }
            boolean ok = ApplicationUtils.StartAppUninstallationScreen(mContext, packageName);
            if(ok) {
                errorCode = Types.ErrorCode.continueOnDevice;
            }
            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", errorCode.ordinal());
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeUninstallPackage): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Resolves the device location through {@link LocationHelper} on a worker thread and
     * waits for the result before answering the promise.
     */
    public void getAddressInfo(final Context context, final short type, JSONArray params, final Promise promise) {
        // The default of 10000 is replaced only by params[0].value.timeout. A missing or malformed
        // entry, or null params, is logged here and keeps the default.
        int valueToTimeout = 10000; // Default timeout.
        try {
            if (params.length() > 0)
                valueToTimeout = params.getJSONObject(0).getJSONObject("value").getInt("timeout");
        } catch (Exception e) {
            LogUtil.logError("[getAddressInfo] failed to get timeout value from json " + e);
        }

        final JSONObject response = new JSONObject();
        JSONObject locationJsonObject = new JSONObject();
        final Object lock = new Object();
        // Copied into a final local so the anonymous Callable can read it.
        final int defaultValueToTimeout = valueToTimeout;
        // The wait runs on a worker thread, but future.get() below blocks the calling thread until
        // the callable returns, so the caller is held for the whole lookup.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<JSONObject> callable = new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws InterruptedException {
                // The helper is built while this thread holds the lock. A notify from another
                // thread needs that lock, so it cannot arrive before wait() releases it and be
                // lost. Without the permission the result is already there, so there is no wait.
                synchronized (lock) {
                    LocationHelper locationHelper = new LocationHelper(context, lock, defaultValueToTimeout);
                    // Wait until the helper signals on the lock
                    if (locationHelper.hasPermission || locationHelper.isLowerThenMarshmellow)
                        lock.wait();
                }
                try {
                    // The result is read through a static method of LocationHelper, not from the
                    // instance built above. A status of true maps to errorCode 0, and anything
                    // else to 1.
                    JSONObject locationJsonObject = LocationHelper.returnResult();
                    response.put("type", type);
                    response.put("value", locationJsonObject);
                    response.put("errorCode", locationJsonObject.get("status").equals(true) ? 0 : 1);
                } catch (JSONException exc) {
                    LogUtil.logError("[ExecuteInternal][getAddressInfo1] Exception: " + exc);
                }
                return response;
            }
        };

        Future<JSONObject> future = executor.submit(callable);
        try {
            // If the callable throws or the wait is interrupted, the promise still succeeds, with
            // the empty object created above.
            locationJsonObject = future.get();
        } catch (Exception e) {
            LogUtil.logError("[ExecuteInternal][getAddressInfo2] Exception: " + e);
        }

        promise.succeed(locationJsonObject);
    }

    /**
     * Returns each listed package's icon as Base64-encoded PNG under value, keyed by package name.
     * A package whose icon cannot be loaded maps to an empty string, and empty names are skipped.
     * errorCode starts at 1 and turns 0 only after the whole list is done, so any other failure
     * replies with errorCode 1 and no value.
     */
    public void getApplicationIcons(short type, JSONArray params, Promise promise) {
        JSONObject response = new JSONObject();
        JSONObject value = new JSONObject();
        JSONArray packageNames;
        final PackageManager pm = mContext.getPackageManager();

        try {
            response.put("type", type);
            response.put("errorCode", 1);

            packageNames = new JSONArray();
            // params[0].value must be an array of package name strings; a missing entry leads to
            // the catch and errorCode 1.
            packageNames = params.getJSONObject(0).getJSONArray("value");
            for (int i = 0; i < packageNames.length(); i++) {
                String packageName = packageNames.getString(i);
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }

                String base64Icon = "";
                Drawable icon;
                try {
                    icon = pm.getApplicationIcon(packageName);
                }
                catch (Exception ex) {
                    LogUtil.logError("[ExecuteInternal][getApplicationIcons] failed to get application icon for package" + packageName + "(" + ex + "). adding empty string.");
                    value.put(packageName, base64Icon);
                    continue;
                }

                Bitmap drawnIcon;
                // Below API 26 the icon's own bitmap is used directly; from API 26 the drawable is
                // drawn onto a new bitmap, whatever its type.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    drawnIcon = ((BitmapDrawable)icon).getBitmap();
                } else {
                    drawnIcon = getBitmapFromDrawable(icon);
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG keeps the icon's transparency
                drawnIcon.compress(Bitmap.CompressFormat.PNG, 0, stream);
                // Flag 0 is Base64.DEFAULT, whose output contains line breaks, so the string is
                // multi-line for large icons.
                base64Icon = Base64.encodeToString(stream.toByteArray(), 0, stream.toByteArray().length, 0);
                value.put(packageName, base64Icon);
            }

            response.put("value", value);
            response.put("errorCode", 0);
        } catch (Exception e) {
            LogUtil.logError("[ExecuteInternal][getApplicationIcons] EXCEPTION: " + e);
        }
        promise.succeed(response);
    }

    /**
     * Replies with the array returned by FilesLister.getInstance().getCount() under "result";
     * params are not read.
     */
    public void getMultimedia(short type, JSONArray params, Promise promise) {

        JSONObject object = new JSONObject();
        try {
            JSONArray results =  FilesLister.getInstance().getCount();

            object.put("type", type);
            object.put("value", "");
            object.put("errorCode", 0);
            object.put("result", results);
        } catch (JSONException e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (getMultimedia): " + e);
        }
        promise.succeed(object);
    }

    /**
     * Toggles the recent-apps screen through the status bar service, reached by reflection.
     * ServiceManager.getService("statusbar") returns a binder, its interface descriptor names the
     * interface class, and that class's Stub wraps the binder through asInterface.
     * toggleRecentApps is then called on the wrapper. Any reflection or permission failure is
     * logged, and the promise succeeds with an empty object.
     */
    public void launchRecentApps(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing launchRecentApps");
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {

            Class serviceManager = Class.forName("android.os.ServiceManager");

            Method getService = serviceManager.getMethod("getService", new Class[]{String.class});

            IBinder retbinder = (IBinder) getService.invoke(serviceManager, new Object[]{"statusbar"});

            Class statusBarClass = Class.forName(retbinder.getInterfaceDescriptor());

            // The first public member class is taken as the Stub that provides the static
            // asInterface method.
            Class stub = statusBarClass.getClasses()[0];
            Method asInterface = stub.getMethod("asInterface", new Class[]{IBinder.class});


            Object statusBarObject = asInterface.invoke(null, new Object[]{retbinder});

            Method clearAll = statusBarClass.getMethod("toggleRecentApps");

            clearAll.setAccessible(true);
            clearAll.invoke(statusBarObject);

            // This reply uses "key" where most others use "type", with the literal errorCode 1.
            result.put("key", type);
            result.put("value", "");
            result.put("errorCode", 1);
            response.put("result", result);

        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (launchRecentApps): " + e );
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Opens this app's own details page in system settings. The promise succeeds with null when
     * that activity returns, whatever the result code.
     */
    public void openAppSettings(short type, JSONArray params, Promise promise) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);

        ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                promise.succeed(null);
            }
        });
    }

    /**
     * Starts the app named in params[0] through its launch intent. errorCode 1 means
     * PackageManager gave no launch intent, as for a package that is not installed or has no
     * launcher activity. On an exception the promise still succeeds, with type set but possibly no
     * errorCode.
     */
    public void openApplicationByPackageName(final short type, final JSONArray params, final Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal][openApplication] Opening application by name");
        final JSONObject response = new JSONObject();

        try {
            response.put("type", type);

            String packageName = params.getJSONObject(0).getString("value").trim();
            LogUtil.logDebugAlt("[ExecuteInternal][openApplication] packageName: " + packageName);
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                LogUtil.logError("[ExecuteInternal][openApplication] valid launch intent, starting");
                // The intent from getLaunchIntentForPackage already carries
                // FLAG_ACTIVITY_NEW_TASK, so it can be started from a Context that is not an
                // Activity.
                mContext.startActivity(intent);
                response.put("errorCode", 0);
                LogUtil.logError("[ExecuteInternal][openApplication] application started");
            } else {
                LogUtil.logError("[ExecuteInternal][openApplication] invalid launch intent");
                response.put("errorCode", 1);
            }

            promise.succeed(response);
        } catch (Exception e) {
            LogUtil.logError("[ExecuteInternal][openApplication] Exception: " + e);

            promise.succeed(response);
        }
    }

    /**
     * Opens the settings details screen of the package in params[0] and replies with 0 or
     * generalError's ordinal. This reply has no type field.
     */
    public void openApplicationInfo(short type, JSONArray params, Promise promise) {
        JSONObject response = new JSONObject();
        try {
            String packageName = params.getJSONObject(0).getString("value").trim();
            boolean ok = ApplicationUtils.StartAppDetailsScreen(mContext, packageName);
            response.put("errorCode", ok ? 0 : Types.ErrorCode.generalError.ordinal());
        } catch (Exception e) {
            LogUtil.logError("[ExecuteInternal][openApplicationInfo] Exception: " + e);
        }
        promise.succeed(response);
    }

    /**
     * Opens the URL in params[0] with whatever app handles it. When that URL is an empty string,
     * it instead starts the main activity of the app that handles a plain http link. The reply
     * uses "key" and the literal errorCode 1.
     */
    public void openBrowser(short type, JSONArray params, Promise promise) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing openBrowser");
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();

        try {
            String url = null;
            if (params != null) {
                url = params.getJSONObject(0).getString("value");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (url != null && !url.isEmpty()) {
                mContext.startActivity(intent);
            } else {
                // Launch the default browser's main activity
                PackageManager pm = mContext.getPackageManager();
                // The sample http URL is resolved only to find the app that handles web links. If
                // nothing resolves, resolveInfo is null and the exception that follows is caught,
                // so nothing is launched.
                ActivityInfo resolveInfo = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")).resolveActivityInfo(pm, 0);
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.setClassName(resolveInfo.packageName, resolveInfo.name);
                mContext.startActivity(launchIntent);
            }

            result.put("key", type);
            result.put("value", "");
            result.put("errorCode", 1);
            response.put("result", result);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (executeUninstallPackage): " + e);
        } finally {
            promise.succeed(response);
        }
    }

    /**
     * Opens the dialer with the number from params[0] filled in. ACTION_DIAL does not place the
     * call itself. A missing param is caught as JSONException, and the reply then has type and
     * value but no errorCode.
     */
    public void openDialer(short type, JSONArray params, Promise promise) {
        JSONObject response = new JSONObject();
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        try {
            response.put("type", type);
            response.put("value", "");

            String phone = params.getJSONObject(0).getString("value");
            if (phone != null) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                errorCode  = Types.ErrorCode.success;
            }

            response.put("errorCode", errorCode.ordinal());
        } catch (JSONException e) {
            LogUtil.logError("[ExecuteInternal][openDialer] Exception while parsing params: " + e);
        }
        promise.succeed(response);
    }

    /**
     * Calls delete on the telephony carriers "restore" URI. The telephony provider handles this as
     * a restore of its default APN list. Success requires the provider to report more than zero
     * affected rows. If the provider refuses the call, the exception is logged and generalError is
     * kept.
     */
    public void resetApn(short type, JSONArray params, Promise promise) {
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/restore");
            int restore = mContext.getContentResolver().delete(PREFERRED_APN_URI, null, null);
            if (restore > 0) {
                errorCode = Types.ErrorCode.success;
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (resetApn): " + e);
        }

        // Built in its own try, so the errorCode decided above is still reported when the delete
        // threw.
        try {
            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", errorCode.ordinal());
            response.put("result", result);
        } catch (JSONException e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (resetApn): " + e);
        }

        promise.succeed(response);
    }

    /**
     * Positional params: 0 is the test id, and 1 is the member data array passed through toKeyValueObject.
     * This method does not answer the promise itself; DianogsticsHandler receives it.
     */
    public void startDiagnosticTest(short type, JSONArray params, Promise promise, int notificationIdOverride) {
        LogUtil.logDebugAlt("[ExecuteInternal] Executing Diagnostic Test");
        try {
            // System dialogs are dismissed before the handler is created, so the test begins with
            // them closed.
            ApplicationUtils.CloseSystemDialogs(mContext);

            String testId = null;
            JSONObject memberData = null;
            if (params != null) {
                if (params.length() > 0) {
                    testId = params.getJSONObject(0).getString("value");
                }
                if (params.length() > 1) {
                    memberData = toKeyValueObject(params.getJSONObject(1).getJSONArray("value"));
                }
            }

            // for tests that the user sent in autoSkip mode, add 'fakeSkip' to memberData
            if (type == 2) {
                if (memberData != null) {
                    LogUtil.logDebugAlt("[ExecuteInternal] Auto skipping the test as requested by user");
                    memberData.put("fakeSkip", true);
                }
            }

            new DianogsticsHandler(type, notificationIdOverride, mContext, promise, testId, memberData);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ExecuteInternal] Exception (startDiagnosticTest): " + e);
            promise.fail(Types.ErrorCode.generalError.ordinal());
        }
    }

    // Web2Go is looked up by reflection, so builds without that library still work.
    public void startTransfer(Context context, short type, final JSONArray params, Promise promise) {
        try {
            Class web2GoClass = Class.forName("com.dortatix.framework.external.Web2Go");
            Method startTransferMethod = web2GoClass.getMethod("startTransfer", Context.class, Activity.class, JSONArray.class, Promise.class);
            // Invoking with a null receiver requires startTransfer to be a static method. The
            // Activity argument is whatever FrameworkHostService.currentActivity holds at this
            // moment.
            startTransferMethod.invoke(null, context, FrameworkHostService.currentActivity, params, promise);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.logError("[ExecuteInternal][startTransfer] EXCEPTION: " + e);
            promise.fail(Types.ErrorCode.notSupported.ordinal());
        }
    }

    /**
     * Opens the usage-access permission screen through PermissionManager. It succeeds with
     * errorCode 0 once that request's promise succeeds; params are not read.
     */
    public void startUsageStatsPermissionScreen(short type, JSONArray params, Promise promise) {
        final JSONObject response = new JSONObject();
        PermissionManager.RequestPackageUsageStatsPermission(mContext, true, null, null).onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object object) {
                try {
                    response.put("type", type);
                    response.put("errorCode", 0);
                }
                catch (JSONException e) {
                    LogUtil.logError("[ExecuteInternal][startUsageStatsPermissionScreen] Exception: " + e);
                }

                promise.succeed(response);
            }
        });
    }

    /**
     * Turns a [{key, value}, ...] array into one object {key: value, ...}.
     */
    private static JSONObject toKeyValueObject(JSONArray keyValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keyValues.length(); i++) {
            JSONObject keyValue = keyValues.getJSONObject(i);
            // opt keeps any value type and gives null for a missing value, which put treats as a
            // removal; a repeated key keeps its last value. Example:
            // [{key:"a",value:1},{key:"b",value:"x"}] gives {"a":1,"b":"x"}. An entry without
            // "key" throws JSONException to the caller.
            object.put(keyValue.getString("key"), keyValue.opt("value"));
        }
        return object;
    }
}
