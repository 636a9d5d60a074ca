/*
 * A one-method step that takes a still-capture request for submission.
 */
package app.camera.impl;

import app.camera2.StillCaptureRequest;

/** The copied capture pipeline's still-capture step (camera-camera2 internals, package-private). */
public interface StillCaptureSubmitter {
    void submit(StillCaptureRequest request);
}
