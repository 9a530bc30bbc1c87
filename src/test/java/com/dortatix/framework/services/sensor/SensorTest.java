package com.dortatix.framework.services.sensor;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.get;
import static com.dortatix.testing.Streams.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;
import com.dortatix.testing.Streams;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private Application app;
    private SensorManager sensors;
    private final String manufacturer = Build.MANUFACTURER;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    private android.hardware.Sensor sensor(String feature, int type) {
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        android.hardware.Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(1000);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** Starts the stream, feeds one reading and returns the event's data. */
    private JSONObject reading(Promise stream, android.hardware.Sensor sensor, String name, float... values) throws Exception {
        List<JSONObject> events = events(stream);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(sensors).getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        JSONObject event = get(events, 0);
        assertEquals(name, event.getString("name"));
        return event.getJSONObject("data");
    }

    @Test
    public void accelerometerStreamsUntilStop() throws Exception {
        android.hardware.Sensor sensor = sensor(PackageManager.FEATURE_SENSOR_ACCELEROMETER, android.hardware.Sensor.TYPE_ACCELEROMETER);
        Promise stream = ServiceManager.serviceCall("sensor", IPC.request.GET_ACCELEROMETER_DATA, "{\"durationMs\":-1}");
        JSONObject data = reading(stream, sensor, "accelerometerData", 1.5f, 2f, 9.75f);
        assertEquals(9.75, data.getDouble("z"), 1e-6);
        stop(stream);
        assertTrue(await(stream).succeeded);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void accelerometerLyingFlatKeepsStreaming() throws Exception {
        android.hardware.Sensor sensor = sensor(PackageManager.FEATURE_SENSOR_ACCELEROMETER, android.hardware.Sensor.TYPE_ACCELEROMETER);
        Promise stream = ServiceManager.serviceCall("sensor", IPC.request.GET_ACCELEROMETER_DATA, "{\"durationMs\":4000}");
        reading(stream, sensor, "accelerometerData", 0f, 0f, 9.81f); // flat on a table: x is 0
        assertTrue(await(stream).succeeded); // ends with its duration, not "sensorIsNotResponding" at 3 s
    }

    @Test
    public void readingsOfEachSensorEndWithTheirDuration() throws Exception {
        Object[][] cases = {
            {PackageManager.FEATURE_SENSOR_GYROSCOPE, android.hardware.Sensor.TYPE_GYROSCOPE, IPC.request.GET_GYROSCOPE_DATA, "gyroscopeData", "y", 0.5},
            {PackageManager.FEATURE_SENSOR_BAROMETER, android.hardware.Sensor.TYPE_PRESSURE, IPC.request.GET_BAROMETER_DATA, "barometerData", "millibarsOfPressure", 0.5},
            {PackageManager.FEATURE_SENSOR_COMPASS, android.hardware.Sensor.TYPE_MAGNETIC_FIELD, IPC.request.GET_MAGNETOMETER_DATA, "magnetometerData", "azimuth", 45},
            {PackageManager.FEATURE_SENSOR_LIGHT, android.hardware.Sensor.TYPE_LIGHT, IPC.request.GET_LIGHT_DATA, "lightData", "isIlluminated", true},
            {PackageManager.FEATURE_SENSOR_PROXIMITY, android.hardware.Sensor.TYPE_PROXIMITY, IPC.request.GET_PROXIMITY_DATA, "proximityData", "isSensorCovered", false},
            {PackageManager.FEATURE_SENSOR_HEART_RATE, android.hardware.Sensor.TYPE_HEART_RATE, IPC.request.GET_HEART_RATE_DATA, "heartRateData", "heartRate", 0.5},
        };
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        for (Object[] c : cases) {
            android.hardware.Sensor sensor = sensor((String) c[0], (int) c[1]);
            Promise stream = ServiceManager.serviceCall("sensor", (Integer) c[2], "{\"durationMs\":1500}");
            JSONObject data = reading(stream, sensor, (String) c[3], 0.5f, 0.5f, 0.5f);
            Object expected = c[5];
            if (expected instanceof Boolean) {
                assertEquals(c[3] + "", expected, data.getBoolean((String) c[4]));
            } else {
                assertEquals(c[3] + "", ((Number) expected).doubleValue(), data.getDouble((String) c[4]), 1e-6);
            }
            assertTrue(c[3] + " ends", await(stream).succeeded);
            // the duration timer settles the call, then unregisters the listener
            long end = System.currentTimeMillis() + 5000;
            while (!shadowOf(sensors).getListeners().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        assertEquals("notSupported", call("sensor", IPC.request.GET_BAROMETER_DATA, "{\"durationMs\":100}").response());
        assertEquals("missingPermission", call("sensor", IPC.request.GET_HEART_RATE_DATA, "{\"durationMs\":100}").response());
        sensor(PackageManager.FEATURE_SENSOR_PROXIMITY, android.hardware.Sensor.TYPE_PROXIMITY);
        assertEquals("sensorIsNotResponding", call("sensor", IPC.request.GET_PROXIMITY_DATA, "{\"durationMs\":10000}").response());

        assertEquals("notSupported", call("sensor", IPC.request.IS_FINGERPRINT_WORKING, "{}").response());
        assertEquals("notSupported", call("sensor", IPC.request.IS_PEN_EXISTS, "{}").response());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        assertEquals("missingPermission", call("sensor", IPC.request.IS_FINGERPRINT_WORKING, "{}").response());
        // a pen that sends no broadcast
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("sec_e-pen"));
        assertEquals("sensorIsNotResponding", call("sensor", IPC.request.IS_PEN_EXISTS, "{}").response());
    }

    @Test
    public void samsungPenIsReportedFromItsBroadcast() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("sec_e-pen"));
        Promise pen = ServiceManager.serviceCall("sensor", IPC.request.IS_PEN_EXISTS, "{}");
        // the call waits for the pen's broadcast; sent until the waiting receiver has it
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (pen.successValues.isEmpty() && System.currentTimeMillis() < end) {
            app.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", true));
            for (int i = 0; i < 20 && pen.successValues.isEmpty(); i++) {
                Streams.idle();
            }
        }
        assertEquals(true, await(pen).response());
    }
}
