package com.dortatix.framework.services.location;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.get;
import static com.dortatix.testing.Streams.stop;
import static com.dortatix.testing.Streams.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;
import com.dortatix.testing.Streams;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void locationStateIsSetReadAndStreamedUntilStop() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Streams.idle();
        Promise stream = ServiceManager.serviceCall("location", IPC.request.LISTEN_TO_LOCATION_STATE, "{}");
        List<JSONObject> events = events(stream);
        Intent providersChanged = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        while (!shadowOf(app).hasReceiverForIntent(providersChanged)) {
            Thread.sleep(10);
        }

        assertEquals(true, call("location", IPC.request.SET_LOCATION_STATE, "{\"state\":0}").response());
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
        assertEquals(0, call("location", IPC.request.GET_LOCATION_STATE, "{}").response());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JSONObject event = get(events, 0);
        assertEquals("locationState", event.getString("name"));
        assertFalse(event.getJSONObject("data").getBoolean("enabled"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void positionsAreStreamedUntilStop() throws Exception {
        Promise stream = ServiceManager.serviceCall("location", IPC.request.GET_LOCATION, "{\"durationMs\":-1}");
        List<JSONObject> events = events(stream);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.1);
        fix.setLongitude(34.8);
        fix.setAccuracy(5);
        JSONObject event = until(events, () -> shadowOf(locationManager).simulateLocation(fix));
        assertEquals("position", event.getString("name"));
        assertEquals(32.1, event.getJSONObject("data").getDouble("latitude"), 1e-9);
        assertEquals(34.8, event.getJSONObject("data").getDouble("longitude"), 1e-9);
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void gpsLockEndsAfterItsDuration() throws Exception {
        assertTrue(call("location", IPC.request.GET_GPS_LOCK_STATUS, "{\"durationMs\":100}").succeeded);
    }

    @Test
    public void errorsForPermissionAndFeature() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("missingPermission", call("location", IPC.request.GET_LOCATION, "{\"durationMs\":100}").response());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        assertEquals("notSupported", call("location", IPC.request.GET_LOCATION, "{\"durationMs\":100}").response());
    }
}
