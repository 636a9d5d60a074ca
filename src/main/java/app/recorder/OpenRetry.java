/*
 * Plain mutable record of one pending open: a cancelled flag, its camera, and an untyped request
 * and state callback.
 */
package app.recorder;

/** A pending camera open retry of the copied camera code (DeferredTask 18). */
public final class OpenRetry {
    public boolean cancelled;
    public CameraController camera;
    public Object request;
    public Object stateCallback;
}
