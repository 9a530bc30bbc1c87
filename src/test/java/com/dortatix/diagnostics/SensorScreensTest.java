package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The sensor test screens, each started by its test name; the sensors are Robolectric's
 * (ShadowSensorManager sensors and the events given to the listening screen, ShadowFingerprintManager
 * for the fingerprint) and the result is what the call settles with.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    private Application app;
    private ShadowSensorManager sensors;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private static Promise start(String test, String... keyValues) {
        return DiagnosticsRun.start(1, test, keyValues);
    }

    private static JSONObject result(Promise call) {
        return DiagnosticsRun.result(call);
    }

    private static JSONObject run(String test, String... keyValues) {
        return DiagnosticsRun.run(test, keyValues);
    }

    private static void assertResult(String expected, String expectedReason, JSONObject result) throws JSONException {
        assertEquals(result.toString(), expected, result.getString("result"));
        assertEquals(expectedReason, result.getJSONArray("extra").getJSONObject(0).getString("value"));
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private SensorEventListener screen;

    /** Starts the test by name and waits until its screen listens to the sensor (some register from a timer). */
    private Promise listening(Sensor sensor, String test, String... keyValues) throws JSONException {
        Promise call = start(test, keyValues);
        screen = (SensorEventListener) DiagnosticsRun.launched();
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (!sensors.hasListener(screen, sensor)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing listens to " + sensor);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return call;
    }

    private SensorScreensTest send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values.length < 3 ? new float[] {values[0], 0, 0} : values).build());
        return this;
    }

    @Test
    public void humidityRangeAndPresencePassOnAReadingAndReportIt() throws JSONException {
        Sensor humidity = sensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        Promise call = listening(humidity, "SENSORS_HUMIDITY_TEST_QUALIFICATION");
        send(humidity, 95).send(humidity, 45);
        JSONObject result = result(call);
        assertResult("pass", "Test Success", result);
        assertEquals(45, result.getDouble("HumidityValue"), 0.001);
        assertFalse(sensors.hasListener(screen));

        call = listening(humidity, "SENSORS_HUMIDITY_SENSOR_QUALIFICATION");
        send(humidity, 95);
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void humidityWithoutASensorIsCancelledAndWithoutAReadingFails() throws JSONException {
        assertResult("cancelled", "Hardware isn't available", run("SENSORS_HUMIDITY_TEST_QUALIFICATION"));
        sensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        assertResult("fail", "Test Failed", run("SENSORS_HUMIDITY_SENSOR_QUALIFICATION"));
    }

    @Test
    public void pressurePassesInItsRangeAndTimesOutOutsideIt() throws JSONException {
        Sensor pressure = sensor(Sensor.TYPE_PRESSURE);
        Promise call = listening(pressure, "SENSORS_PRESSURE_QUALIFICATION");
        send(pressure, 1013.25f);
        JSONObject result = result(call);
        assertResult("pass", "Test Success", result);
        assertEquals(1013.25, result.getDouble("PressureValue"), 0.001);

        call = listening(pressure, "SENSORS_PRESSURE_QUALIFICATION", "timeout", "5");
        send(pressure, 900);
        assertResult("fail", "Timeout", result(call));
    }

    @Test
    public void lightPassesAfterThreeCoversAndFailsWithoutEvents() throws JSONException {
        Sensor light = sensor(Sensor.TYPE_LIGHT);
        Promise call = listening(light, "SENSORS_LIGHT_SENSOR_INTERACTIVE");
        
        for (int i = 0; i < 12; i++) {
            send(light, 200);
        }
        for (int i = 0; i < 3; i++) {
            send(light, 10).send(light, 200);
        }
        assertResult("pass", "Test Success", result(call));
        assertResult("fail", "Sensor isn't responding", run("SENSORS_LIGHT_SENSOR_INTERACTIVE"));
    }

    @Test
    public void lightAndProximityWithoutASensorAreCancelled() throws JSONException {
        assertResult("cancelled", "Hardware isn't available", run("SENSORS_LIGHT_SENSOR_INTERACTIVE"));
        assertResult("cancelled", "Hardware isn't available", run("SENSORS_PROXIMITY_SENSOR_INTERACTIVE"));
    }

    @Test
    public void proximityPassesAfterThreeCoversAndTimesOutWithTooFew() throws JSONException {
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        Promise call = listening(proximity, "SENSORS_PROXIMITY_SENSOR_INTERACTIVE");
        
        for (int i = 0; i < 3; i++) {
            send(proximity, 0).send(proximity, 5);
        }
        assertResult("pass", "Test Success", result(call));

        call = listening(proximity, "SENSORS_PROXIMITY_SENSOR_INTERACTIVE", "timeout", "1");
        send(proximity, 0).send(proximity, 5);
        assertResult("fail", "Timeout", result(call));
    }

    @Test
    public void proximityWithANonNumericCoverCountPassesAfterThreeCovers() throws JSONException {
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        Promise call = listening(proximity, "SENSORS_PROXIMITY_SENSOR_INTERACTIVE", "testParam03", "three");
        for (int i = 0; i < 3; i++) {
            send(proximity, 0).send(proximity, 5);
        }
        assertResult("pass", "Test Success", result(call));
    }

    private ShadowFingerprintManager fingerprint(boolean enrolled) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
        ShadowFingerprintManager shadow = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(enrolled ? 1 : 0);
        return shadow;
    }

    @Test
    public void touchIdPassesOnAuthentication() throws JSONException {
        ShadowFingerprintManager shadow = fingerprint(true);
        Promise call = start("SENSORS_TOUCH_ID_INTERACTIVE");
        DiagnosticsRun.launched();
        shadow.authenticationSucceeds();
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void touchIdIsCancelledWithoutPermissionOrWhenTheUserDoesNotEnrol() throws JSONException {
        assertResult("cancelled", "missingPermission", run("SENSORS_TOUCH_ID_INTERACTIVE"));
        fingerprint(false);
        Promise call = start("SENSORS_TOUCH_ID_INTERACTIVE");
        DiagnosticsRun.launched();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertResult("cancelled", "userCancel", result(call));
    }

    @Test
    public void touchIdFailsWhenTheSettingsScreenCannotBeOpened() throws JSONException {
        fingerprint(false);
        Promise call = start("SENSORS_TOUCH_ID_INTERACTIVE");
        DiagnosticsRun.launched();
        // No activity handles the fingerprint settings intents.
        shadowOf(app).checkActivities(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void accelerometerPassesOnMovementAndIsCancelledWithoutASensor() throws JSONException {
        assertResult("cancelled", "Hardware isn't available", run("SENSORS_ACCELEROMETER_INTERACTIVE"));
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Promise call = listening(accelerometer, "SENSORS_ACCELEROMETER_INTERACTIVE");
        send(accelerometer, 0, 0, 9.8f).send(accelerometer, 1, 0, 9.8f)
                .send(accelerometer, 7, 0, 6);
        JSONObject result = result(call);
        assertResult("pass", "Test Success", result);
        assertEquals(7, result.getDouble("AccelerationChange"), 0.001);
    }

    @Test
    public void gyroscopePassesOnATurnEachWayAndFailsWithoutEvents() throws JSONException {
        Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
        Promise call = listening(gyroscope, "SENSORS_GYROSCOPE_INTERACTIVE");
        send(gyroscope, 0, 0, -2).send(gyroscope, 0, 0, 1.5f).send(gyroscope, 0, 0, 0.2f);
        send(gyroscope, 0, 0, -1.5f);
        assertResult("pass", "Test Success", result(call));
        assertResult("fail", "Test Failed", run("SENSORS_GYROSCOPE_INTERACTIVE"));
    }
}
