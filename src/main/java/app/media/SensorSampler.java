/*
 * Collects three-axis sensor events into caller-supplied arrays. counts[0] serves as the shared
 * sample counter, and timestamps[0] holds the first event's timestamp as the time origin. Once a
 * stored sample is at least MAX_TIME_MS after the first, the sampler unregisters itself. It then
 * packs the filled prefix of each array with a sample rate into a TagParams and posts a
 * DeferredCall to the handler, so the listener runs on that handler's thread.
 */
package app.media;

import app.capture.DeferredCall;
import core.SensorHelper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.Arrays;

import app.ui2.TaskArgs;

/** Records sensor readings for about one second, then posts them to the listener. */
public final class SensorSampler implements SensorEventListener {

    public final SensorHelper host;
    public final int[] counts;
    public final long[] timestamps;;
    public final float[] elapsedSeconds;
    public final float[] xValues;
    public final float[] yValues;
    public final float[] zValues;
    public final Handler handler;
    public final TaskArgs listener;

    public SensorSampler(SensorHelper host, int[] counts, long[] timestamps, float[] elapsedSeconds, float[] xValues, float[] yValues, float[] zValues, Handler handler, TaskArgs listener) {
        this.host = host;
        this.counts = counts;
        this.timestamps = timestamps;
        this.elapsedSeconds = elapsedSeconds;
        this.xValues = xValues;
        this.yValues = yValues;
        this.zValues = zValues;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first event fixes the time origin. Event timestamps are in nanoseconds.
        if (counts[0] == 0) timestamps[0] = event.timestamp;

        int i = counts[0];
        // Once MAX_SAMPLES samples are stored, further events are ignored.
        if (i < MAX_SAMPLES) {
            long now = event.timestamp;

            // Seconds since the first event; for example, a 250000000 ns gap gives 0.25.
            elapsedSeconds[i] = (now - timestamps[0]) / (float) 1e9;
            xValues[i] = event.values[0];
            yValues[i] = event.values[1];
            zValues[i] = event.values[2];
            counts[0]++;

            // Whole milliseconds by integer division. Only an event that is actually stored can
            // trigger the finish.
            long elapsedMs = (now - timestamps[0]) / 1000000;
            if (elapsedMs >= MAX_TIME_MS) {
                ((SensorManager) host.sensorManager).unregisterListener(this);

                final int count = counts[0];
                // Samples per second over the recording
                final float rate;
                // The rate counts intervals over the last sample's time: 101 samples ending at
                // 1.005 s give 100/1.005 ≈ 99.5 per second. A single sample falls back to 200.
                if (count > 1) {
                    rate = (count - 1) / elapsedSeconds[count - 1];
                } else {
                    rate = 200;
                }

                // Arrays.copyOf trims each buffer to count, so the listener gets exact-length
                // arrays separate from the shared buffers.
                final TagParams params = new TagParams(count,
                        Arrays.copyOf(elapsedSeconds, count),
                        Arrays.copyOf(xValues, count),
                        Arrays.copyOf(yValues, count),
                        Arrays.copyOf(zValues, count),
                        rate);

                handler.post(new DeferredCall(listener, 13, params));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static final int MAX_TIME_MS = 1000;
    private static final int MAX_SAMPLES = 2000;
}
