/*
 * Listens to the accelerometer and turns each reading into an orientation word for the caller's
 * CallBack. getOrientation stores the callback and starts the readings, and releaseSensor stops
 * them. Both methods share the sensorManager field, and onSensorChanged reads the stored callback.
 */
package com.fast.mixsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the accelerometer how the device is held: "landscape" (turned left),
 * "reverse_landscape" (turned right) or "portrait".
 */
public class OrientationSensorManager implements SensorEventListener {
    private SensorManager sensorManager;
    private CallBack callBack;

    public interface CallBack {
        void onSuccess(String orientation);
    }

    /**
     * Calls back on every reading until releaseSensor().
     */
    public void getOrientation(Activity activity, CallBack callBack) {
        // A second call replaces the callback and registers again.
        this.callBack = callBack;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer nothing is registered, so the callback never fires.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void releaseSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        String orientation;
        // Gravity dominates the axis that points down: x=1, y=9.6 gives portrait, x=9.6, y=1
        // landscape, and x=-9.6 reverse_landscape; equal magnitudes count as portrait.
        if (Math.abs(y) >= Math.abs(x)) {
            orientation = "portrait";
        } else {
            orientation = x > 0 ? "landscape" : "reverse_landscape";
        }
        if (callBack != null) {
            callBack.onSuccess(orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
