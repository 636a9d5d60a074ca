/*
 * Holds a use case's session settings in one mutable field.
 */
package app.camera.analysis;

import app.camera.impl.SessionSettings;

/** An attached use case and its session config (CaptureListener kind 1). */
public final class CameraUseCase {
    public SessionSettings sessionSettings;
}
