/*
 * Streams readings from the device's motion, pressure, light, heart-rate, magnetic and proximity
 * sensors, and answers one-shot fingerprint and pen checks, all through Promise objects returned
 * to the caller. Each get...Data method checks a system feature, registers a SensorEventListener
 * on the default sensor and broadcasts every reading as a JSON message on its promise. A duration
 * timer, a 3 s no-response timer or a "stop" notification delivered to the promise's handler ends
 * the stream by completing the promise and unregistering the listener. isFingerprintWorking runs a
 * dumpsys command and parses a status value, sometimes after opening a settings screen, while
 * isPenExists blocks until a pen broadcast arrives. setServiceMethodsMap publishes these methods,
 * with their parameter names and types, in the base Service maps under IPC request ids, and
 * setServiceName names the service "sensor".
 */
package com.dortatix.framework.services.sensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import androidx.core.content.ContextCompat;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Service subclass whose public methods are bound to IPC requests in setServiceMethodsMap; each
 * call builds its own listener, timers and promise, so the class keeps no per-request fields.
 */
public class Sensor extends Service {

  /**
   * Walks every installed package and returns true on the first whose lower-cased name contains
   * the given package string; an empty package list gives false.
   */
  public static boolean isLGPenSupported(Context context) {
    List<PackageInfo> packList = context.getApplicationContext().getPackageManager().getInstalledPackages(0);
    for (int i = 0; i < packList.size(); i++) {
      if (packList.get(i).packageName.toLowerCase().contains("com.lge.penprime")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true as soon as any input device reports a name containing "pen" in any letter case; a
   * null InputManager or no matching device gives false.
   */
  public static boolean isSamsungPenSupported(Context context) {
    InputManager manager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
    if (manager != null) {
      int[] ids = manager.getInputDeviceIds();
      for (int id : ids) {
        InputDevice device = manager.getInputDevice(id);
        if (device.getName().toLowerCase().contains("pen")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the promise at once and sends readings through it as events arrive. The stream ends in
   * one of three ways: the duration timer succeeds it, the 3 s response timer fails it if no event
   * qualified, or a "stop" notification succeeds it. Feature missing fails with "notSupported"; a
   * null SensorManager fails with null.
   */
  public Promise getAccelerometerData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_ACCELEROMETER);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};

        final android.hardware.Sensor accelerometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        final SensorEventListener sensorEventListener = new SensorEventListener() {
          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // Any event that carries values marks the sensor as responding.
              if (event.values.length > 0) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              // Each message has the form
              // {"name":"accelerometerData","data":{"x":..,"y":..,"z":..}}. JSONObject.put rejects
              // NaN or infinite floats with JSONException, which is caught here and only logged,
              // so that reading is dropped.
              promise.broadcast(new JSONObject()
                  .put("name", "accelerometerData")
                  .put("data", new JSONObject()
                      .put("x", event.values[0])
                      .put("y", event.values[1])
                      .put("z", event.values[2])
                  )
              );
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getAccelerometerData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        // SENSOR_DELAY_NORMAL sets the rate at which the listener receives events.
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Two single-thread schedulers, so the duration task and the response check run on
        // separate threads and neither waits for the other.
        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        // Only a duration of 0 or more ends the stream on its own; with -1 or less the stream
        // stays open until "stop" or a failed response check. For example 5000 ends it after 5 s,
        // while -1 never schedules the task.
        if(durationMs > -1) {
          testTimer.schedule(new Runnable() {
            @Override
            public void run() {

              try {
                // Completes the promise with null, then detaches the listener so no further
                // readings are broadcast.
                promise.succeed(null);
                sensorManager.unregisterListener(sensorEventListener);
              } catch (Exception e) {
                LogUtil.logError("[Sensor] (getAccelerometerData) failed to report timeout " + e);
              }

            }
          }, durationMs, TimeUnit.MILLISECONDS);

        }

        // The response check runs once after 3000 ms and fails the promise with
        // "sensorIsNotResponding" only if no event has set the flag by then.
        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        // Pending delayed tasks still run after shutdown(), then the threads exit.
        testTimer.shutdown();
        responseTimer.shutdown();

        // Messages sent back to the promise reach this handler and are expected as
        // {"notification":{"name":...}}. Only the name "stop" acts; other names are ignored, and a
        // message without these keys raises JSONException, which is logged.
        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                // shutdownNow drops the pending duration task, so the promise is not succeeded a
                // second time when the delay runs out.
                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
                LogUtil.logError("[Sensor] (getAccelerometerData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * Same stream, timers and stop handling as the accelerometer method, but it reports pressure.
   * Here the duration task is scheduled with no check on durationMs; ScheduledExecutorService runs
   * a task with a zero or negative delay at once, so -1 ends the stream immediately with success.
   */
  public Promise getBarometerData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_BAROMETER);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};
        // Holds the latest pressure reading so the listener can put it into the message after
        // storing it.
        final float[] millibarsOfPressure = new float[]{0.0f};

        final android.hardware.Sensor barometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);
        final SensorEventListener sensorEventListener = new SensorEventListener() {
          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // Only a pressure above 0 marks the sensor as responding; events reporting 0 are
              // still broadcast but never set the flag.
              if (event.values[0] > 0) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              millibarsOfPressure[0] = event.values[0];
              // Each message has the form
              // {"name":"barometerData","data":{"millibarsOfPressure":..}}, taken from the first
              // event value.
              promise.broadcast(new JSONObject()
                  .put("name", "barometerData")
                  .put("data", new JSONObject()
                      .put("millibarsOfPressure", millibarsOfPressure[0])
                  )
              );
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getBarometerData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        sensorManager.registerListener(sensorEventListener, barometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        // Scheduled unconditionally, unlike the accelerometer and gyroscope methods, so every call
        // to this method ends after durationMs unless stopped earlier.
        testTimer.schedule(new Runnable() {
          @Override
          public void run() {
            try {
              promise.succeed(null);
              sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getBarometerData) failed to report timeout " + e);
            }
          }
        }, durationMs, TimeUnit.MILLISECONDS);

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getBarometerData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * Same flow as the accelerometer method, including the rule that a negative durationMs leaves
   * the stream open until "stop" or a failed response check; only the responding test and the
   * message name differ.
   */
  public Promise getGyroscopeData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_GYROSCOPE);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};

        final android.hardware.Sensor gyroscopeSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);
        final SensorEventListener sensorEventListener = new SensorEventListener() {
          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // An event marks the sensor as responding unless its x value is exactly -1; for
              // example x = 0.0 on a device at rest counts, while x = -1.0 does not.
              if (event.values[0] != -1) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              // Each message has the form {"name":"gyroscopeData","data":{"x":..,"y":..,"z":..}}
              // with the three rotation-rate values.
              promise.broadcast(new JSONObject()
                  .put("name", "gyroscopeData")
                  .put("data", new JSONObject()
                      .put("x", event.values[0])
                      .put("y", event.values[1])
                      .put("z", event.values[2])
                  )
              );
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getGyroscopeData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        sensorManager.registerListener(sensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        if(durationMs > -1) {
          testTimer.schedule(new Runnable() {
            @Override
            public void run() {
              try {
                promise.succeed(null);
                sensorManager.unregisterListener(sensorEventListener);
              } catch (Exception e) {
                LogUtil.logError("[Sensor] (getGyroscopeData) failed to report timeout " + e);
              }
            }
          }, durationMs, TimeUnit.MILLISECONDS);

        }

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getGyroscopeData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * Adds two early exits to the common stream pattern: a missing body-sensor permission and a
   * missing default heart-rate sensor. Both return before any listener or timer is created, so
   * nothing needs to be cleaned up. The duration task is scheduled unconditionally, as in the
   * barometer method.
   */
  public Promise getHeartRateData(final int durationMs) {
    final Promise promise = new Promise();

    // For Android 6.0 and higher, make sure that device has BODY_SENSORS permission
    if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)) {
      LogUtil.logDebugAlt("[Sensor] (getHeartRateData) Permission Not Granted");
      promise.fail("missingPermission");
      return promise;
    }

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_HEART_RATE);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};
        final android.hardware.Sensor heartRateSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE);

        // Stops before registerListener when the feature flag is set but the platform has no
        // default sensor of this type.
        if (heartRateSensor == null) {
          promise.fail("notSupported");
          return promise;
        }

        final SensorEventListener sensorEventListener = new SensorEventListener() {
          @Override
          public void onSensorChanged(SensorEvent event) {
            // Mark the sensor as responding once it reports values
            if (!sensorIsNotResponding[0]) {
              if (event.values.length > 0) {
                sensorIsNotResponding[0] = true;
              }
            }

            // Broadcasts only events that come from the heart-rate sensor and carry a value, as
            // {"name":"heartRateData","data":{"heartRate":..}}.
            if(event.sensor.getType() == android.hardware.Sensor.TYPE_HEART_RATE && event.values.length > 0) {

              try {
                promise.broadcast(new JSONObject()
                        .put("name", "heartRateData")
                        .put("data", new JSONObject()
                                .put("heartRate", event.values[0])
                        )
                );
              } catch (Exception e) {
                LogUtil.logError("[Sensor] (getHeartRateData) failed to report event " + e);
              }
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        sensorManager.registerListener(sensorEventListener, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        testTimer.schedule(new Runnable() {
          @Override
          public void run() {
            try {
              promise.succeed(null);
              sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getMagnetometerData) failed to report timeout " + e);
            }
          }
        }, durationMs, TimeUnit.MILLISECONDS);

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the sensor is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getMagnetometerData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * Reports whether the light level has jumped up or down rather than the raw illuminance, using
   * the same timers, response check and stop handling as the other streams. The duration task is
   * scheduled unconditionally.
   */
  public Promise getLightData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};
        // Holds the last reported state; it only changes when a reading moves far enough from the
        // previous one, so small changes keep the previous answer.
        final boolean[] isIlluminated = new boolean[]{ false };
        final float[] illuminance = new float[]{0.0f};

        final android.hardware.Sensor lightSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
        // The sensor's maximum range is the scale for turning each reading into a percentage of
        // full range.
        final float maximumRange = lightSensor.getMaximumRange();

        // The previous reading as a percentage of range. It starts at 0, so the first non-zero
        // reading always gives a +100 % change and sets isIlluminated to true.
        final double[] lastPercent = new double[1];
        final double[] currentPercent = new double[1];

        final SensorEventListener sensorEventListener = new SensorEventListener() {

          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // Only a reading above 0 lux marks the sensor as responding; a sensor that reports 0
              // throughout the first 3 s leads to the "sensorIsNotResponding" failure.
              if (event.values[0] > 0) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              illuminance[0] = event.values[0];
              currentPercent[0] = ((illuminance[0] * 100) / maximumRange);
              // The change is measured relative to the current value. With a range of 10000 lux, a
              // first reading of 500 gives 5.0 % and a change of (5-0)*100/5 = 100, which turns
              // isIlluminated true. A second reading of 200 gives 2.0 % and a change of -150,
              // which turns it false, while 220 after that gives about +9 and leaves it unchanged.
              double percentChangeFromLast = ((currentPercent[0] - lastPercent[0]) * 100) / currentPercent[0];

              // A 0 lux reading after a brighter one divides by zero and gives -Infinity, which
              // turns the state false; 0 after 0 gives NaN, which matches neither branch and keeps
              // the state.
              if (percentChangeFromLast < -50) {
                if (isIlluminated[0]) {
                  isIlluminated[0] = false;
                }
              } else if (percentChangeFromLast > 50) {
                if (!isIlluminated[0]) {
                  isIlluminated[0] = true;
                }
              }

              // Each message has the form {"name":"lightData","data":{"isIlluminated":..}}; the
              // lux value itself is not sent.
              promise.broadcast(new JSONObject()
                  .put("name", "lightData")
                  .put("data", new JSONObject()
                      .put("isIlluminated", isIlluminated[0])
                  )
              );

              // Updated only after a successful broadcast; if building the message throws, the
              // next reading is compared with the older percentage.
              lastPercent[0] = currentPercent[0];
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getLightSensorData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        sensorManager.registerListener(sensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        testTimer.schedule(new Runnable() {
          @Override
          public void run() {
            try {
              promise.succeed(null);
              sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getLightSensorData) failed to report timeout " + e);
            }
          }
        }, durationMs, TimeUnit.MILLISECONDS);

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getLightSensorData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }

    return promise;
  }

  /**
   * Turns raw magnetic-field readings into a compass heading with the same stream pattern as the
   * other sensors. The duration task is scheduled unconditionally.
   */
  public Promise getMagnetometerData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};
        // Holds the last heading in whole degrees so the listener can write it before putting it
        // into the message.
        final int[] azimuth = new int[]{0};

        final android.hardware.Sensor magnetometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        final SensorEventListener sensorEventListener = new SensorEventListener() {

          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // Any event whose x component is not exactly 0 marks the sensor as responding.
              if (event.values[0] != 0) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              // Heading from atan2(y, x) of the field, shifted into the range 0 to 359 and
              // truncated to an int. For example x = 0, y = 20 gives 90 and (90+360)%360 = 90,
              // while x = -10, y = -10 gives -135, which becomes 225.
              azimuth[0] = (int) ((Math.toDegrees(Math.atan2(event.values[1], event.values[0])) + 360) % 360);
              promise.broadcast(new JSONObject()
                  .put("name", "magnetometerData")
                  .put("data", new JSONObject()
                      .put("azimuth", azimuth[0])
                  )
              );
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getMagnetometerData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };
        sensorManager.registerListener(sensorEventListener, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        testTimer.schedule(new Runnable() {
          @Override
          public void run() {
            try {
              promise.succeed(null);
              sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getMagnetometerData) failed to report timeout " + e);
            }
          }
        }, durationMs, TimeUnit.MILLISECONDS);

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getMagnetometerData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * Reports whether the proximity sensor is covered, with the same timers, response check and stop
   * handling as the other streams. The duration task is scheduled unconditionally.
   */
  public Promise getProximityData(final int durationMs) {
    final Promise promise = new Promise();

    final boolean isSupported = mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_PROXIMITY);

    if (isSupported) {
      final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

      if (sensorManager != null) {
        // Make sure the is responding
        final boolean[] sensorIsNotResponding = new boolean[]{false};
        // Holds the latest first value of the proximity event.
        final float[] illuminance = new float[]{0.0f};

        final android.hardware.Sensor proximitySensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
        final SensorEventListener sensorEventListener = new SensorEventListener() {

          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              // Only a value above 0 marks the sensor as responding; a value of 0 is broadcast as
              // covered but does not set the flag.
              if (event.values[0] > 0) {
                sensorIsNotResponding[0] = true;
              }
            }
            try {
              illuminance[0] = event.values[0];
              // isSensorCovered is true only when the value is exactly 0, so any distance above 0,
              // such as 5.0, reports the sensor as uncovered.
              promise.broadcast(new JSONObject()
                  .put("name", "proximityData")
                  .put("data", new JSONObject()
                      .put("isSensorCovered", illuminance[0] == 0)
                  )
              );

            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getProximityData) failed to report event " + e);
            }
          }

          @Override
          public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
          }
        };

        sensorManager.registerListener(sensorEventListener, proximitySensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService responseTimer = Executors.newSingleThreadScheduledExecutor();

        testTimer.schedule(new Runnable() {
          @Override
          public void run() {
            try {
              promise.succeed(null);
              sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
              LogUtil.logError("[Sensor] (getProximityData) failed to report timeout " + e);
            }
          }
        }, durationMs, TimeUnit.MILLISECONDS);

        responseTimer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!sensorIsNotResponding[0]) { // Make sure the is responding
              promise.fail("sensorIsNotResponding");
              sensorManager.unregisterListener(sensorEventListener);
            }
          }
        }, 3000, TimeUnit.MILLISECONDS);

        testTimer.shutdown();
        responseTimer.shutdown();

        promise.addHandler(new Promise.Callback() {
          @Override
          public void onTrigger(Object data) {

            JSONObject msg = (JSONObject) data;

            try {

              String type = msg.getJSONObject("notification").getString("name");

              if( type.equals("stop") ) {

                if(testTimer != null && !testTimer.isTerminated()){
                  testTimer.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                promise.succeed(null);
              }
            } catch (JSONException e) {
              LogUtil.logError("[Sensor] (getProximityData) (onTrigger) Exception " + e);
            }

          }
        });

      } else {
        promise.fail(null);
      }

    } else {
      promise.fail("notSupported");
    }
    return promise;
  }

  /**
   * The lint suppression covers a constant this method passes that the lint check flags as wrong.
   * The method completes the promise once, synchronously, before returning: true when enrolled
   * fingerprints are reported, false for a negative status, or a failure reason. It needs the
   * manufacturer match, the DUMP permission and, on newer releases, a settings screen opened for 2
   * s before dumpsys is run.
   */
  @SuppressLint("WrongConstant")
  public Promise isFingerprintWorking() {
    Promise promise = new Promise();

    try {

      boolean requiresIntent = false;
      String terminalCom = "dumpsys fingerprint";
      // Captures an optional minus sign and the digits after "status :" with any spacing. For
      // example "status : 2" yields "2" and "status:-1" yields "-1", while "status:" yields an
      // empty group whose parse throws and ends in fail(null).
      String keyString = "status\\s*:\\s*(-{0,1}\\d*)"; // Default Android Regex

      final Intent intent;

      // Only supported on Samsung devices
      if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
        promise.fail("notSupported");
        return promise;
      }

      // Reading dumpsys output needs the DUMP permission; on API 23 and above its absence fails
      // with "missingPermission".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
        promise.fail("missingPermission");
        return promise;
      }

      // Build the intent that opens the fingerprint settings
      intent = new Intent();
      // NEW_TASK is needed because the activity is started from a non-activity context;
      // EXCLUDE_FROM_RECENTS keeps the settings screen out of the recents list.
      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
          Intent.FLAG_ACTIVITY_NEW_TASK);

      // The branches pick the command, pattern and settings screen by API level: 29 and above open
      // the enrollment action, 24 to 28 open an explicit settings component, and 23 and below skip
      // the screen and query another dumpsys service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10 block
        terminalCom = "dumpsys fingerprint";
        keyString = "status\\s*:\\s*(-{0,1}\\d*)"; // Android 10 regex

        // Require a secure lock screen
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // On API 29 and above a device with no secure lock screen fails with
        // "fingerprintNotInitializedAndroid10" before any screen is opened.
        if(keyguardManager != null && !keyguardManager.isDeviceSecure()) {
          promise.fail("fingerprintNotInitializedAndroid10");
          return promise;
        }


        requiresIntent = true;
        intent.setAction("android.settings.FINGERPRINT_ENROLL");

      } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        // Android 7.x, Android 8.x, Android 9.x block

        requiresIntent = true;
        terminalCom = "dumpsys fingerprint";
        keyString = "status\\s*:\\s*(-{0,1}\\d*)";

        intent.setAction(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(
            "com.android.settings",
            "com.android.settings.fingerprint.FingerprintEntry")
        );

      } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        // Android 6.0 and older block
        requiresIntent = false;
        keyString = "Sensor Status : (.*)";
        terminalCom = "dumpsys fingerprint_service";

      }

      // Nothing else ever sees this local lock, so wait(2000) is a plain 2 s pause that gives the
      // settings screen time to open before the app is brought back.
      final Object lock = new Object();
      if (requiresIntent) {
        try {
          // ActivityForResult.isIntentWorks decides whether the intent is launched; when it
          // returns false the call ends with fail(null) and dumpsys is not run.
          if (ActivityForResult.isIntentWorks(mContext, intent)) {
            mContext.startActivity(intent);

            synchronized (lock) {
              lock.wait(2000);

              // Bring the app to the foreground again
              Intent appIntent = new Intent(mContext, FrameworkHostService.currentActivity.getClass());
              appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              int flags = 0;
              // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set
              // there and no flag is used on older releases.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_IMMUTABLE;
              }
              PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, appIntent, flags);

              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                LogUtil.logError("[Sensor] (isFingerprintWorking) failed to bring app to front Exception: " + e);
              }
            }
          } else {
            LogUtil.logDebugAlt("[Sensor] (isFingerprintWorking) intent is not valid");
            promise.fail(null);
            return promise;
          }

        } catch (Exception e) {
          LogUtil.logError("[Sensor] (isFingerprintWorking) failed to build intent: " + e);
          promise.fail(null);
          return promise;
        }
      }

      // Runs the chosen dumpsys command and reads its standard output to the end; standard error
      // is not read.
      final Process process = Runtime.getRuntime().exec(terminalCom);
      final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      final StringBuilder dumpsysTextBuilder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators, so the whole output becomes one line and the
        // pattern's first match anywhere in it is used.
        dumpsysTextBuilder.append(line);
      }
      String dumpsysText = dumpsysTextBuilder.toString();

      // This text in the output means dumpsys has no such service on the device, which is reported
      // as "notSupported".
      if (dumpsysText.length() > 0 && dumpsysText.contains("Can't find service")) {
        promise.fail("notSupported");
        return promise;
      }

      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        // On API 23 and below no status number is parsed; the call succeeds with true if either OK
        // marker appears in the output, and false otherwise.
        promise.succeed(dumpsysText.contains("VCS_SENSOR_STATUS_OK") || dumpsysText.contains("SENSOR_OK"));
        return promise;
      }

      try {

        // Get keyString's value from returned dumpsysText.
        Pattern pattern = Pattern.compile(keyString, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(dumpsysText);

        if (matcher.find() && matcher.groupCount() > 0) {
          String status = matcher.group(1);
          int statusVal = Integer.parseInt(status);

          // A status of 1 or more succeeds with true, exactly 0 fails with "sensorStateOff", and
          // any negative value succeeds with false.
          if (statusVal >= 1) { // Fingerprints exist
            promise.succeed(true);
            return promise;
          } else if (statusVal == 0) { // Sensor is off
            promise.fail("sensorStateOff");
            return promise;
          } else {
            promise.succeed(false);
            return promise;
          }
        } else {
          promise.fail(null);
          return promise;
        }
      } catch (Exception e) {
        LogUtil.logError("[Sensor] (isFingerprintWorking) Exception while try to get dumpsys " + e);
        promise.fail(null);
        return promise;
      }
    } catch (IOException e) {
      promise.fail(null);
      LogUtil.logError("[Sensor] (isFingerprintWorking) Exception: " + e);
      return promise;
    }


  }

  /**
   * Blocks the calling thread until the first pen broadcast arrives, for 3 s at most, as the other
   * sensors' response timers do. The receiver completes the promise and then wakes this thread;
   * without a broadcast the call fails with "sensorIsNotResponding".
   */
  public Promise isPenExists() {

    // The broadcast action the receiver waits for depends on which device check passes.
    final String LG_PEN_INTENT_ACTION = "com.lge.android.intent.action.ACCESSORY_PEN_EVENT";
    final String SAMSUNG_PEN_INTENT_ACTION = "com.samsung.pen.INSERT";

    final boolean isSamsungDevice = Build.MANUFACTURER.equalsIgnoreCase("samsung");
    final boolean isLGDevice = Build.MANUFACTURER.equalsIgnoreCase("lg") || Build.MANUFACTURER.equalsIgnoreCase("lge");
    final IntentFilter intentFilter = new IntentFilter();
    final Promise promise = new Promise();
    final Object lock = new Object();

    final String intentAction;
    final boolean isLG;
    final boolean isSamsung;

    // The first branch needs both the manufacturer match and the installed-package check; the
    // second needs the manufacturer match and the input-device check. Any other device fails at
    // once with "notSupported" and registers no receiver.
    if (isLGDevice && isLGPenSupported(mContext)) {
      intentAction = LG_PEN_INTENT_ACTION;
      isLG = true;
      isSamsung = false;
    } else if (isSamsungDevice && isSamsungPenSupported(mContext)) {
      intentAction = SAMSUNG_PEN_INTENT_ACTION;
      isSamsung = true;
      isLG = false;
    } else {
      promise.fail("notSupported");
      return promise;
    }

    intentFilter.addAction(intentAction);

    // Reads the pen state from the broadcast: in the first branch an int extra equal to 1 means
    // present, in the second a boolean extra. A null intent, or an extra that is missing, gives
    // false.
    final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Completes the promise and notifies while holding the same lock the waiting thread uses,
        // so the wake-up cannot slip in between its check and its wait.
        synchronized (lock) {
          try {
            Boolean penExists = false;

            if (intent != null) {
              if (isLG) {
                int extra_state = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_PEN_STATE", 0);
                penExists = (extra_state == 1);
              } else if (isSamsung) {
                penExists = intent.getBooleanExtra("penInsert", false);
              }
            }

            promise.succeed(penExists);
          } catch (Exception e) {
            LogUtil.logError("[Sensor] (PenExistence) Exception in pen BroadcastReceiver " + e);
          }

          // Runs even when succeed throws, so the waiting thread is still released early.
          lock.notify();
        }
      }
    };

    mContext.registerReceiver(receiver, intentFilter);

    // Pause request until receive broadcast message. A broadcast that came before this wait has
    // completed the promise already and only the 3 s pass.
    synchronized (lock) {
      try {
        lock.wait(3000);
      } catch (InterruptedException e) {
        LogUtil.logError("[Sensor] (PenExistence) failed to wait " + e);
      }
    }

    // The receiver is removed once the wait ends, so broadcasts after the 3 s window no longer
    // reach the promise.
    mContext.unregisterReceiver(receiver);
    synchronized (lock) {
      // Checked under the lock so a receiver that is still completing the promise finishes first;
      // a promise with no success value is failed with "sensorIsNotResponding".
      if (promise.successValues.isEmpty()) promise.fail("sensorIsNotResponding");
    }

    return promise;
  }

  /**
   * Binds the nine IPC request ids to method names and records each method's parameter names and
   * types. The three maps are keyed by the same method name and must stay in step with the Java
   * signatures; Integer.TYPE is the primitive int matching each durationMs parameter.
   */
  @Override
  public void setServiceMethodsMap() {
    mServiceMethodsMap.put(IPC.request.IS_PEN_EXISTS, "isPenExists");
    mServiceMethodsMap.put(IPC.request.IS_FINGERPRINT_WORKING, "isFingerprintWorking");
    mServiceMethodsMap.put(IPC.request.GET_BAROMETER_DATA, "getBarometerData");
    mServiceMethodsMap.put(IPC.request.GET_PROXIMITY_DATA, "getProximityData");
    mServiceMethodsMap.put(IPC.request.GET_LIGHT_DATA, "getLightData");
    mServiceMethodsMap.put(IPC.request.GET_MAGNETOMETER_DATA, "getMagnetometerData");
    mServiceMethodsMap.put(IPC.request.GET_HEART_RATE_DATA, "getHeartRateData");
    mServiceMethodsMap.put(IPC.request.GET_ACCELEROMETER_DATA, "getAccelerometerData");
    mServiceMethodsMap.put(IPC.request.GET_GYROSCOPE_DATA, "getGyroscopeData");

    mNativeMethodParamNames.put("isPenExists", new String[]{});
    mNativeMethodParamNames.put("isFingerprintWorking", new String[]{});
    mNativeMethodParamNames.put("getBarometerData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getProximityData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getLightData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getMagnetometerData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getHeartRateData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getAccelerometerData", new String[]{"durationMs"});
    mNativeMethodParamNames.put("getGyroscopeData", new String[]{"durationMs"});

    mNativeMethodParamTypes.put("isPenExists", new Class<?>[]{});
    mNativeMethodParamTypes.put("isFingerprintWorking", new Class<?>[]{});
    mNativeMethodParamTypes.put("getBarometerData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getProximityData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getLightData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getMagnetometerData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getHeartRateData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getAccelerometerData", new Class<?>[]{Integer.TYPE});
    mNativeMethodParamTypes.put("getGyroscopeData", new Class<?>[]{Integer.TYPE});
  }

  @Override
  public void setServiceName() {
    // The name under which the base class registers this service.
    mServiceName = "sensor";
  }
}
