package com.dortatix.framework.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.execute.MceAdminReceiver;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.dortatix.framework.services.device.helpers.PermissionRuntimeRequest;
import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.dortatix.framework.services.device.helpers.sensors.LocationHelper;
import com.google.zxing.client.android.Intents;
import com.dortatix.testing.Framework;

import app.bridge.Promise;
import app.common.bridge.protocol.device.DeviceProtocol;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

/** The "device" service through ServiceManager.serviceCall, as the bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static JSONObject call(int command, String args) throws Exception {
        Framework.Settled settled = Framework.call("device", command, args);
        assertTrue(String.valueOf(settled.value), settled.succeeded);
        return (JSONObject) settled.response();
    }

    private static JSONObject execute(int code, String params) throws Exception {
        return call(DeviceProtocol.Execute.executeRequest, "{\"code\":" + code + ",\"params\":" + params + "}");
    }

    /** Waits for the next activity the app starts, as the service starts it from its pool thread. */
    private Intent nextStartedActivity() {
        Intent started = null;
        for (long end = System.currentTimeMillis() + Framework.TIMEOUT_MS; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /** The ActivityForResult trampoline the call started, created, with the app back in front. */
    private Activity trampoline() {
        Intent trampoline = nextStartedActivity();
        assertEquals(ActivityForResult.class.getName(), trampoline.getComponent().getClassName());
        Activity forResult = Robolectric.buildActivity(ActivityForResult.class, trampoline).setup().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dortatix.action.onResume"));
        shadowOf(Looper.getMainLooper()).idle();
        return forResult;
    }

    @Test
    public void deviceInfoAnswersFromTheDeviceAndUnknownKeysWithError() throws Exception {
        ShadowBuild.setModel("Pixel Test");
        Framework.start();

        JSONArray values = call(DeviceProtocol.Info.getDeviceInfoRequest, "{\"values\":[{\"key\":3},{\"key\":23},{\"key\":13}]}").getJSONArray("values");

        assertEquals("Pixel Test", values.getJSONObject(0).getString("value"));
        assertEquals(Types.ErrorCode.success.ordinal(), values.getJSONObject(0).getInt("errorCode"));
        assertFalse(values.getJSONObject(1).has("value"));
        assertEquals(Types.ErrorCode.generalError.ordinal(), values.getJSONObject(1).getInt("errorCode"));
        assertTrue(values.getJSONObject(2).getJSONObject("value").has("DeviceMemory"));
    }

    @Test
    public void getSettingsReadsTheStreamVolume() throws Exception {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Framework.start();

        JSONObject music = call(DeviceProtocol.Settings.getSettingsRequest, "{\"values\":[{\"key\":18}]}")
                .getJSONArray("values").getJSONObject(0);

        assertEquals(7, music.getJSONObject("value").getInt("currentVolume"));
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music.getJSONObject("value").getInt("maxVolume"));
    }

    @Test
    public void setSettingsWritesTimeoutBrightnessBluetoothAndKeepsTheScreenOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Framework.start();

        JSONArray values = call(DeviceProtocol.Settings.setSettingsRequest,
                "{\"values\":[{\"key\":5,\"value\":\"60000\"},{\"key\":27,\"value\":\"50.7\"},{\"key\":30,\"value\":\"true\"},{\"key\":1,\"value\":\"true\"}]}").getJSONArray("values");

        assertEquals(0, values.getJSONObject(0).getInt("errorCode"));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // 50.7 % of 255, scaled before the whole number is taken
        assertEquals(129, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, values.getJSONObject(2).getInt("errorCode"));
        assertEquals(KeepScreenOn.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, values.getJSONObject(3).getInt("errorCode"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void otaUpdateOpensTheDeviceInfoScreen() throws Exception {
        Framework.start();

        JSONObject result = execute(8, "[]").getJSONObject("result");

        assertEquals(Types.ErrorCode.continueOnDevice.ordinal(), result.getInt("errorCode"));
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void suggestionAnswersWhenTheUserReturns() throws Exception {
        ComponentName wifiSettings = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wifiSettings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wifiSettings, filter);
        Framework.start();

        Promise reply = ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest,
                "{\"code\":14,\"params\":[{\"value\":\"suggestionWifiNetworksScreen\"}]}");
        Activity forResult = trampoline();
        Intent settingsScreen = shadowOf(forResult).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settingsScreen.getAction());

        // The user comes back from the settings screen.
        shadowOf(forResult).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);

        JSONObject result = ((JSONObject) Framework.await(reply).response()).getJSONObject("result");
        assertTrue(result.getBoolean("value"));
        assertEquals(Types.ErrorCode.continueOnDevice.ordinal(), result.getInt("errorCode"));
        assertTrue(forResult.isFinishing());
    }

    @Test
    public void qrScanAnswersWithTheScannedText() throws Exception {
        Framework.start();

        Promise reply = ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest,
                "{\"code\":11,\"params\":[{\"value\":\"<b>Scan</b>\"},{\"value\":true},{\"value\":\"Pair\"}]}");
        Activity forResult = trampoline();
        Intent scanner = shadowOf(forResult).getNextStartedActivityForResult().intent;
        assertEquals(CaptureQR.class.getName(), scanner.getComponent().getClassName());
        assertEquals("Pair", scanner.getStringExtra("QRTitle"));
        shadowOf(forResult).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "pairing-code"));

        JSONObject result = ((JSONObject) Framework.await(reply).response()).getJSONObject("result");
        assertEquals("pairing-code", result.getString("value"));
        assertEquals(Types.ErrorCode.success.ordinal(), result.getInt("errorCode"));
    }

    @Test
    public void factoryResetWipesOnceTheUserMakesTheAppDeviceAdmin() throws Exception {
        Framework.start();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

        Promise reply = ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest, "{\"code\":9,\"params\":[]}");
        Intent adminRequest = nextStartedActivity();
        Activity admin = Robolectric.buildActivity(MceAdminReceiver.AdminActivity.class, adminRequest).setup().get();
        Intent addAdmin = shadowOf(admin).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.getAction());
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MceAdminReceiver.class));
        shadowOf(admin).receiveResult(addAdmin, Activity.RESULT_OK, null);

        JSONObject result = ((JSONObject) Framework.await(reply).response()).getJSONObject("result");
        assertEquals("success", result.getString("value"));
        assertTrue(admin.isFinishing());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void assertPermissionsReportsAPermissionDeniedForGood() throws Exception {
        Framework.start();

        Promise reply = ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest, "{\"code\":21,\"params\":["
                + "{\"key\":\"permissionType\",\"value\":0},{\"key\":\"requiredPermissions\",\"value\":[\"android.permission.CAMERA\"]}]}");
        Activity forResult = trampoline();
        Intent request = shadowOf(forResult).getNextStartedActivityForResult().intent;
        PermissionRuntimeRequest asking = Robolectric.buildActivity(PermissionRuntimeRequest.class, request).setup().get();
        String[] asked = request.getStringArrayExtra("requirePermissions");
        // The user denies and ticks "don't ask again" (no rationale is shown afterwards).
        asking.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(forResult).receiveResult(request, shadowOf(asking).getResultCode(), null);

        JSONObject response = (JSONObject) Framework.await(reply).response();
        assertEquals("[\"android.permission.CAMERA\"]", new JSONArray(asked).toString());
        assertFalse(response.getJSONObject("result").getBoolean("granted"));
        assertTrue(response.getJSONObject("result").getBoolean("userAllNeverAgain"));
    }

    @Test
    public void pingTestMeasuresTheConnectTime() throws Exception {
        Framework.start();
        try (ServerSocket server = new ServerSocket(0)) {
            JSONObject result = execute(5, "[{\"value\":\"http://127.0.0.1:" + server.getLocalPort() + "/\"}]").getJSONObject("result");

            assertEquals("pingTestResult", result.getString("type"));
            assertEquals(Types.ErrorCode.success.ordinal(), result.getInt("errorCode"));
            assertTrue(result.getLong("value") >= 0);
        }
    }

    @Test
    public void pingTestWithoutAHostFails() throws Exception {
        Framework.start();

        Framework.Settled settled = Framework.call("device", DeviceProtocol.Execute.executeRequest, "{\"code\":5,\"params\":[]}");

        assertFalse(settled.succeeded);
        assertEquals(Types.ErrorCode.generalError.ordinal(), settled.reply().getInt("serviceResponse"));
    }

    @Test
    public void drainBatteryWithNothingToDrainLeavesTheBrightness() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Framework.start();

        assertEquals("success", execute(27, "[]").getString("value"));

        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void addressInfoWithoutLocationPermissionSaysSo() throws Exception {
        Framework.start();

        JSONObject response = execute(26, "[]");

        assertEquals("missingPermission", response.getJSONObject("value").getString("reason"));
        assertEquals(1, response.getInt("errorCode"));
    }

    /** A geocoder that finds one address for any location (Robolectric's finds none). */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryCode("DE");
            address.setAdminArea("Berlin");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void addressInfoKeepsTheReceivedLocationsResultAfterTheTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Framework.start();

        Promise reply = ServiceManager.serviceCall("device", DeviceProtocol.Execute.executeRequest,
                "{\"code\":26,\"params\":[{\"value\":{\"timeout\":1000}}]}");
        for (long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
             shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        assertEquals("success", ((JSONObject) Framework.await(reply).response()).getJSONObject("value").getString("reason"));

        // The timer fires after the location has answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("success", LocationHelper.returnResult().getString("reason"));
    }

    @Test
    public void unknownExecuteCodeIsNotSupported() throws Exception {
        Framework.start();

        Framework.Settled settled = Framework.call("device", DeviceProtocol.Execute.executeRequest, "{\"code\":99,\"params\":[]}");

        assertFalse(settled.succeeded);
        assertEquals(Types.ErrorCode.notSupported.ordinal(), settled.reply().getInt("serviceResponse"));
    }

    @Test
    public void backButtonBehaviorIsSavedWhereAppActivityReadsIt() throws Exception {
        Framework.start();

        assertTrue(Framework.call("device", DeviceProtocol.handleBackButtonBehaviorRequest, "{\"handleBackButtonBehavior\":true}").succeeded);

        assertTrue(app.getSharedPreferences("setBackButtonDisabled", Context.MODE_PRIVATE).getBoolean("disabled", false));
    }
}
