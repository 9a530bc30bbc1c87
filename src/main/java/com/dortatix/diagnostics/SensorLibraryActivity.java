package com.dortatix.diagnostics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * Base of the sensor test screens: a TestLibraryActivity that listens to one sensor
 * (mSensor, registered by the subclass on mSensorManager) and stops listening when the screen ends.
 */
public abstract class SensorLibraryActivity extends TestLibraryActivity implements SensorEventListener {
    public SensorManager mSensorManager;
    public Sensor mSensor;

    public static int getSensorNum(String name) {
        switch (name) {
            case "HUMIDITY":      return Sensor.TYPE_RELATIVE_HUMIDITY;
            case "LIGHT":         return Sensor.TYPE_LIGHT;
            case "PROXIMITY":     return Sensor.TYPE_PROXIMITY;
            case "PRESSURE":      return Sensor.TYPE_PRESSURE;
            case "ACCELEROMETER": return Sensor.TYPE_ACCELEROMETER;
            case "GYROSCOPE":     return Sensor.TYPE_GYROSCOPE;
            default:              return -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void stopListening() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void finish() {
        stopListening();
        super.finish();
    }

    @Override
    public void onDestroy() {
        stopListening();
        super.onDestroy();
    }
}
