/*
 * An immutable record pairing the id of a failed capture request with its ImageCaptureException,
 * so the failure can be routed to the request it belongs to.
 */
package app.capture;

import androidx.camera.core.ImageCaptureException;

/** The copied camera code's capture error of one request (camera-core's TakePictureManager.CaptureError). */
public final class CaptureError {
    public final int requestId;
    public final ImageCaptureException exception;

    public CaptureError(int requestId, ImageCaptureException exception) {
        this.requestId = requestId;
        this.exception = exception;
    }
}
