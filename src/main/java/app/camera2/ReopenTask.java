/*
 * Holds the camera controller that a delayed reopen acts on.
 */
package app.camera2;

import app.recorder.CameraController;

/** The copied camera code's delayed reopen (DeferredTask 2). */
public final class ReopenTask {
    public CameraController camera;
}
