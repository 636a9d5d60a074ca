/*
 * Abstract surface output that exposes its close completer as a public field; subclasses implement
 * close.
 */
package app.surface;

/** The copied camera code's surface output (camera-core's SurfaceOutputImpl, package-private). */
public abstract class SurfaceOutputHandle {
    /** Completes the close future (stored by CameraCallbacks 4). */
    public androidx.concurrent.futures.CallbackToFutureAdapter.Completer closeCompleter;

    public abstract void close();
}
