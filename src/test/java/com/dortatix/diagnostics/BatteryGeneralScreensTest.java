package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.dortatix.diagnostics.Battery.ACChargingTest;
import com.dortatix.diagnostics.Battery.ACChargingTest2;
import com.dortatix.diagnostics.Battery.BatteryDrainTestOD;
import com.dortatix.diagnostics.Battery.BatteryUsbCharging;
import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The battery and general test screens, each started by name with its params; the battery state
 * is Robolectric's sticky ACTION_BATTERY_CHANGED and its power broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryGeneralScreensTest {
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Device execute code 1 with the test's name and its params (key, value...), as the web app sends it. */
    private static Promise start(String test, Object... keyValues) throws JSONException {
        JSONArray members = new JSONArray();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            members.put(new JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
        }
        return DiagnosticsRun.call(1, new JSONArray().put(new JSONObject().put("value", test))
                .put(new JSONObject().put("value", members)));
    }

    private static JSONObject result(Promise call) {
        return DiagnosticsRun.result(call);
    }

    private static String reason(JSONObject result) throws JSONException {
        return result.getJSONArray("extra").getJSONObject(0).getString("value");
    }

    private JSONObject run(String test, Object... keyValues) throws JSONException {
        Promise call = start(test, keyValues);
        DiagnosticsRun.launched();
        return result(call);
    }

    /** The sticky battery broadcast, extras given as name, int value pairs. */
    private void battery(Object... extras) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (int) extras[i + 1]);
        }
        app.sendStickyBroadcast(intent);
        idle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean registered(Object receiver) {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }

    @Test
    public void acChargingPassesWhenUnpluggedFromAcOnItsSecondScreen() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        Promise call = start("BATTERY_AC_CHARGING_INTERACTIVE");
        DiagnosticsRun.launched();
        assertEquals(ACChargingTest2.class, DiagnosticsRun.launched().getClass());
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("pass", result(call).getString("result"));
    }

    @Test
    public void acChargingSecondScreenBackAborts() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        Promise call = start("BATTERY_AC_CHARGING_INTERACTIVE");
        DiagnosticsRun.launched();
        DiagnosticsRun.launched().onBackPressed();
        JSONObject result = result(call);
        assertEquals("aborted", result.getString("result"));
        assertEquals("Back key pressed", reason(result));
    }

    @Test
    public void acChargingSecondScreenBackLetsGoOfTheReceivers() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        Promise call = start("BATTERY_AC_CHARGING_INTERACTIVE");
        ACChargingTest screen = (ACChargingTest) DiagnosticsRun.launched();
        DiagnosticsRun.launched().onBackPressed();
        result(call);
        assertFalse(registered(screen.receiverOnBatteryChanged));
        assertFalse(registered(screen.disconnectedReceiverFromUsb));
    }

    @Test
    public void usbChargingPassesOnReconnectAndLetsGoOfItsReceivers() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        Promise call = start("BATTERY_USB_CHARGING_INTERACTIVE");
        BatteryUsbCharging screen = (BatteryUsbCharging) DiagnosticsRun.launched();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("pass", result(call).getString("result"));
        assertFalse(registered(screen.receiverOnBatteryChanged));
        assertFalse(registered(screen.disconnectedReceiverFromUsb));
    }

    @Test
    public void usbReconnectWithoutChargingFailsAndLetsGoOfItsReceivers() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        Promise call = start("BATTERY_USB_CHARGING_INTERACTIVE");
        BatteryUsbCharging screen = (BatteryUsbCharging) DiagnosticsRun.launched();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        JSONObject result = result(call);
        assertEquals("fail", result.getString("result"));
        assertEquals("Device not charging.", reason(result));
        assertFalse(registered(screen.receiverOnBatteryChanged));
    }

    @Test
    public void wirelessChargingPassesOnAWirelessChargerAndTimesOutOtherwise() throws JSONException {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals("pass", run("BATTERY_WIRELESS_CHARGING_INTERACTIVE").getString("result"));
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("fail", run("BATTERY_WIRELESS_CHARGING_INTERACTIVE", "timeout", "1").getString("result"));
    }

    @Test
    public void batteryLevelAgainstTestParam01() throws JSONException {
        battery(BatteryManager.EXTRA_LEVEL, 37, BatteryManager.EXTRA_SCALE, 50);
        JSONObject result = run("BATTERY_LEVEL_QUALIFICATION", "testParam01", "74");
        assertEquals("pass", result.getString("result"));
        assertEquals("74", result.getString("Extra"));
        assertEquals("fail", run("BATTERY_LEVEL_QUALIFICATION", "testParam01", "75").getString("result"));
    }

    @Test
    public void batteryTemperatureAgainstTestParam01AndAMissingReadingFails() throws JSONException {
        battery(BatteryManager.EXTRA_TEMPERATURE, 333);
        JSONObject result = run("BATTERY_TEMPERATURE_QUALIFICATION", "testParam01", "34");
        assertEquals("pass", result.getString("result"));
        assertEquals("33", result.getString("Extra"));
        assertEquals("fail", run("BATTERY_TEMPERATURE_QUALIFICATION", "testParam01", "33").getString("result"));
        battery(BatteryManager.EXTRA_LEVEL, 50);
        assertEquals("fail", run("BATTERY_TEMPERATURE_QUALIFICATION").getString("result"));
    }

    @Test
    public void batteryVoltageWithinTestParam02() throws JSONException {
        battery(BatteryManager.EXTRA_VOLTAGE, 3800);
        JSONObject result = run("BATTERY_VOLTAGE_QUALIFICATION", "testParam02", "min:3000,max:3800");
        assertEquals("pass", result.getString("result"));
        assertEquals(3800, result.getDouble("Extra"), 0);
        assertEquals("fail", run("BATTERY_VOLTAGE_QUALIFICATION", "testParam02", "min:3801,max:4400").getString("result"));
    }

    @Test
    public void batteryHealthAgainstResultsToPassTest() throws JSONException {
        battery(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals("fail", run("BATTERY_HEALTH_QUALIFICATION").getString("result"));
        assertEquals("pass", run("BATTERY_HEALTH_QUALIFICATION",
                "resultsToPassTest", new JSONArray().put("good").put("overheat")).getString("result"));
    }

    @Test
    public void batteryDrainPassesWhenTheLevelDropsByTestParam03() throws JSONException {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        battery(BatteryManager.EXTRA_LEVEL, 80, BatteryManager.EXTRA_SCALE, 100,
                BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        Promise call = start("BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE",
                "testParam03", "3", "testParam07", "2", "testParam11", "1");
        DiagnosticsRun.launched();
        battery(BatteryManager.EXTRA_LEVEL, 80, BatteryManager.EXTRA_SCALE, 100);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        battery(BatteryManager.EXTRA_LEVEL, 77, BatteryManager.EXTRA_SCALE, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("pass", result(call).getString("result"));
    }

    @Test
    public void batteryDrainCancelsOnALowBatteryAndFailsOnACableConnected() throws JSONException {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        battery(BatteryManager.EXTRA_LEVEL, 20, BatteryManager.EXTRA_SCALE, 100);
        JSONObject low = run("BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE");
        assertEquals("cancelled", low.getString("result"));
        assertEquals("Battery level too low", reason(low));

        battery(BatteryManager.EXTRA_LEVEL, 80, BatteryManager.EXTRA_SCALE, 100);
        Promise call = start("BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE", "testParam11", "0");
        BatteryDrainTestOD screen = (BatteryDrainTestOD) DiagnosticsRun.launched();
        idle();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals("fail", result(call).getString("result"));
        assertTrue(screen.mIsTestFinish); // the CPU load loop stops
    }

    @Test
    public void cpuLoadInPercentAgainstTestParam01() throws Exception {
        assertEquals("pass", run("GENERAL_CPU_OVERLOAD_QUALIFICATION", "testParam01", "100").getString("result"));
        // every core busy: well above 1 % (a 0-1 fraction would pass)
        Thread[] busy = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    Math.sqrt(Math.random());
                }
            });
            busy[i].start();
        }
        try {
            assertEquals("fail", run("GENERAL_CPU_OVERLOAD_QUALIFICATION", "testParam01", "1").getString("result"));
        } finally {
            for (Thread thread : busy) {
                thread.interrupt();
            }
        }
    }

    @Test
    public void upTimeAgainstTestParam01WithItsOwnInstructions() throws JSONException {
        ShadowSystemClock.advanceBy(Duration.ofHours(600));
        Promise call = start("GENERAL_UP_TIME_QUALIFICATION");
        Activity screen = DiagnosticsRun.launched();
        assertEquals(app.getString(R.string.up_time_instructions),
                ((TextView) screen.findViewById(R.id.generic_text_instructions_sec)).getText().toString());
        JSONObject result = result(call);
        assertEquals("fail", result.getString("result"));
        assertEquals("Uptime too long.", result.getString("Extra"));
        assertEquals("pass", run("GENERAL_UP_TIME_QUALIFICATION", "testParam01", "601").getString("result"));
    }

    @Test
    public void userInstalledAppsAgainstTestParam01() throws JSONException {
        install("com.example.one", 0);
        install("com.example.two", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.dortatix.mceiotraceagent", 0);
        // user-installed: this app and the two above
        String limit = "3";
        assertEquals("pass", run("GENERAL_USER_INSTALLED_APPS_QUALIFICATION", "testParam01", limit).getString("result"));
        install("com.example.three", 0);
        assertEquals("fail", run("GENERAL_USER_INSTALLED_APPS_QUALIFICATION", "testParam01", limit).getString("result"));
    }

    @Test
    public void userInstalledAppsWithAnEmptyTestParam01UseTheDefaultLimit() throws JSONException {
        install("com.example.one", 0);
        assertEquals("pass", run("GENERAL_USER_INSTALLED_APPS_QUALIFICATION", "testParam01", "").getString("result"));
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
