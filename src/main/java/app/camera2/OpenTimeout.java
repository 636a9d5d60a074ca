/*
 * Holds the camera controller that an open timeout acts on.
 */
package app.camera2;

import app.recorder.CameraController;

/** The copied camera code's open timeout (DeferredTask 1). */
public final class OpenTimeout {
    public CameraController camera;
}
