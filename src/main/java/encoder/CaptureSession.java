/*
 * Abstract encoder state: a fixed lock, a mutable name, a state code, a callback with its executor
 * and two listener sets, with fail left to subclasses.
 */
package encoder;

import androidx.camera.video.internal.encoder.EncoderCallback;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The encoder state read by ActionRunnable kinds 1, 3, 7 and 8 (CameraX keeps these fields of its
 * encoder package-private). {@code state} is the state code the copied switches test.
 */
public abstract class CaptureSession {
    /**
     * Final, so every thread that synchronizes on it uses the same monitor.
     */
    public final Object lock = new Object();
    public String name;
    public int state;
    public EncoderCallback callback;
    public Executor executor;
    public Set listeners;
    public Set errorListeners;

    public abstract void fail(int error, String message, Throwable cause);
}
