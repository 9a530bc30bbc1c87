package com.dortatix.framework.services.power;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.stop;
import static com.dortatix.testing.Streams.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void chargingStateAndItsStream() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject state = (JSONObject) call("power", IPC.request.GET_CHARGING_STATE, "{}").response();
        assertTrue(state.getBoolean("isCharging"));
        assertEquals("usb", state.getString("pluggedSource"));

        Promise stream = ServiceManager.serviceCall("power", IPC.request.LISTEN_TO_CHARGING_STATE, "{}");
        List<JSONObject> events = events(stream);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
        JSONObject event = until(events, () -> app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING)));
        assertEquals("batteryCharge", event.getString("name"));
        assertTrue(event.getJSONObject("data").getBoolean("charging"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void powerSaveModeAndItsStream() throws Exception {
        Promise stream = ServiceManager.serviceCall("power", IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, "{}");
        List<JSONObject> events = events(stream);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals(true, call("power", IPC.request.IS_POWER_SAVE_MODE_ENABLED, "{}").response());
        JSONObject event = until(events, () -> app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)));
        assertEquals("powerSaveMode", event.getString("name"));
        assertTrue(event.getJSONObject("data").getBoolean("enabled"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void batterySaverIsWrittenOnlyWithThePermission() throws Exception {
        assertEquals("missingPermission", call("power", IPC.request.SET_BATTERY_SAVE_MODE_STATE, "{\"enable\":true}").response());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertEquals(true, call("power", IPC.request.SET_BATTERY_SAVE_MODE_STATE, "{\"enable\":true}").response());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "low_power"));
    }
}
