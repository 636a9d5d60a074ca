/*
 * Wraps the accelerometer lookup and starts readings. The constructor fetches the SensorManager
 * and the default accelerometer once, and each requestSensorReading registers a fresh
 * SensorSampler with its own buffers.
 */
package core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import app.media.SensorSampler;
import app.ui2.TaskArgs;

import info.evromex.atag.MainActivity;

/**
 * The motion sensor behind a tag: the device accelerometer, read for about one second per request
 * by a {@link SensorSampler}. sensor is null on a device without one.
 */
public final class SensorHelper {
    public final SensorManager sensorManager;
    public final Sensor sensor;

    public SensorHelper(MainActivity activity) {
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager also leaves sensor null, rather than throwing.
        this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** Starts one reading; its result reaches listener's activity through a DeferredCall. */
    public final void requestSensorReading(TaskArgs listener) {
        // Each sampler gets new arrays, so separate requests share no buffers; the Handler is
        // bound to the main looper, so whatever the sampler posts through it runs on the UI
        // thread.
        SensorSampler sampler = new SensorSampler(this, new int[1], new long[1],
                new float[2000], new float[2000], new float[2000], new float[2000],
                new Handler(Looper.getMainLooper()), listener);
        // 5000 us between readings, about 200 per second.
        sensorManager.registerListener(sampler, sensor, 5000);
    }
}
