/*
 * Abstract camera handle. Its public fields carry the id, a CloseTracker, the Executor for its
 * work and an int state, and subclasses supply closeCamera and reopen.
 */
package app.recorder;

import app.surface.CloseTracker;

import java.util.concurrent.Executor;

/**
 * The copied camera code's camera (camera-camera2's Camera2CameraImpl, package-private in the
 * served library), with the members DeferredTask 1, 2 and 18 use.
 */
public abstract class CameraController {
    public Object cameraId;
    public CloseTracker closeTracker;
    public Executor executor;
    public int state;

    public abstract void closeCamera(boolean abortInFlightCaptures);

    public abstract void reopen();
}
