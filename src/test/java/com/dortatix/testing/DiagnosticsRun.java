package com.dortatix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import app.common.bridge.protocol.device.DeviceProtocol;

import app.bridge.Promise;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: runs a diagnostics test by name through the device execute call, as the web app
 * does (code 1, or 2 = auto-skip), and hands back its result. Call Framework.start() first.
 *
 *   JSONObject result = DiagnosticsRun.run("BATTERY_LEVEL_QUALIFICATION", "testParam01", "50");
 *
 * or step by step: Promise call = start(1, name, params...); Activity screen = launched();
 * drive the screen (shadows, answer(...), execute(3, ...)); JSONObject result = result(call).
 * The result is what the call settles with: {"result":"pass|fail|aborted|cancelled|skip", ...,
 * "extra":[{"name":"reason","type":"text","value":...}]}.
 */
public final class DiagnosticsRun {

    private DiagnosticsRun() {
    }

    /** Starts a test, waits for its screen, returns the result once the screen reports it. */
    public static JSONObject run(String testName, String... keyValues) {
        Promise call = start(1, testName, keyValues);
        launched();
        return result(call);
    }

    /**
     * Device execute code 1 (or 2) with the test's name and its params, given as key, value,
     * key, value... (sent as the [{"key","value"}] array the web app sends). Returns the pending
     * call.
     */
    public static Promise start(int code, String testName, String... keyValues) {
        try {
            JSONArray members = new JSONArray();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                members.put(new JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
            }
            JSONArray params = new JSONArray()
                    .put(new JSONObject().put("value", testName))
                    .put(new JSONObject().put("value", members));
            return call(code, params);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Device execute with any code and params (3 cancel, 29 skip, 4 answer), as a pending call. */
    public static Promise call(int code, JSONArray params) {
        freshBusPerFramework();
        try {
            String args = new JSONObject().put("code", code).put("params", params).toString();
            return ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest, args);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Device execute with any code and params, settled: its serviceResponse. */
    public static JSONObject execute(int code, JSONArray params) {
        return response(Framework.await(call(code, params)));
    }

    /** The settled call's value: {result, extra...}. */
    public static JSONObject result(Promise call) {
        return response(Framework.await(call));
    }

    /**
     * Waits for the next activity the framework starts (the test screen ActivityLauncher starts,
     * or the preview screen) and brings it up from that intent (create, start, resume) as
     * Android would.
     */
    public static Activity launched() {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> screen =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    return Robolectric.buildActivity(screen, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            sleep();
        }
        throw new AssertionError("no activity started in " + Framework.TIMEOUT_MS + " ms");
    }

    /**
     * Waits for the question dialog the framework shows for a test's askUser and clicks one of its
     * answers (AlertDialog.BUTTON_POSITIVE = the first option, BUTTON_NEGATIVE = the second).
     */
    public static void answer(int which) {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            sleep();
        }
        throw new AssertionError("no question shown in " + Framework.TIMEOUT_MS + " ms");
    }

    private static ServiceManager sFramework;

    /**
     * Session ids start again at 1 with each new framework (each test), so a test starts on an
     * event bus without the subscribers an earlier test's unfinished sessions left behind.
     */
    private static void freshBusPerFramework() {
        if (sFramework != ServiceManager.getInstance()) {
            sFramework = ServiceManager.getInstance();
            try {
                Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
                defaultBus.setAccessible(true);
                defaultBus.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static JSONObject response(Framework.Settled settled) {
        try {
            if (!settled.succeeded) {
                throw new AssertionError("device call failed: " + settled.value);
            }
            return (JSONObject) settled.response();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
