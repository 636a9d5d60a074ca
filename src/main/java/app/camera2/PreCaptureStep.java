/*
 * Holds the camera control and a mutable state whose flag records whether precapture was
 * triggered.
 */
package app.camera2;

/** The copied pipeline's AE precapture step (camera-camera2's Camera2CapturePipeline.AePreCaptureTask). */
public final class PreCaptureStep {
    public Camera2Control controller;
    public State state;

    public static final class State {
        public boolean precaptureTriggered;
    }
}
