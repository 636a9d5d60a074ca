/*
 * A plain holder for a capture sequence: a timeout in nanoseconds, the control it works through
 * and a scheduled executor.
 */
package app.camera2;

import java.util.concurrent.ScheduledExecutorService;

/** The copied capture pipeline's sequence (camera-camera2's Camera2CapturePipeline.Pipeline). */
public final class CaptureSequence {
    public long timeoutNanos;
    public Camera2Control control;
    public ScheduledExecutorService executor;
}
