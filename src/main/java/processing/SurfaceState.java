/*
 * Holds the encoder session's state code, surface, executors and update listener as mutable
 * fields; subclasses supply close.
 */
package processing;

import android.view.Surface;

import androidx.camera.video.internal.encoder.Encoder;

/**
 * The encoder-session state of ActionRunnable kind 11. {@code state} is the state code the copied
 * switch tests; {@code outputConfig} is the listener told about a new surface.
 */
public abstract class SurfaceState {
    public int state;
    public Surface surface;
    public Object executor;
    /**
     * Typed as the encoder's surface-update listener, so it can be told directly when the surface
     * changes.
     */
    public Encoder.SurfaceInput.OnSurfaceUpdateListener outputConfig;
    public Object listenerExecutor;
    public Object session;

    public abstract void close();
}
