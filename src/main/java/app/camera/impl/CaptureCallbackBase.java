/*
 * Adds three no-op callbacks that take request ids beside CameraX's own CameraCaptureCallback
 * methods. These are new overloads, not overrides, so subclasses override only the ones they need.
 */
package app.camera.impl;

import androidx.camera.core.impl.CameraCaptureCallback;

import app.info.ResultInfo;

/** CameraX's CameraCaptureCallback with the older callback forms the copied callbacks override. */
public abstract class CaptureCallbackBase extends CameraCaptureCallback {
    public void onCaptureCompleted(int requestId, CaptureResultHolder result) {
    }

    public void onCaptureFailed(int requestId) {
    }

    public void onCaptureProgressed(int requestId, ResultInfo result) {
    }
}
