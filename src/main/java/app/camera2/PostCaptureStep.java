/*
 * Holds the camera control that a post-capture step works through.
 */
package app.camera2;

/** The copied pipeline's post-capture step, which resumes the flash (CameraCallbacks 17). */
public final class PostCaptureStep {
    public Camera2Control controller;
}
