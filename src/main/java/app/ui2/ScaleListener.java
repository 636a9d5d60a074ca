/*
 * Pinch handler whose mode picks the target: mode 0 zooms the bound camera, and any other mode
 * scales the full-screen image. Both multiply the current value by the gesture's scale factor and
 * clamp the result before applying it.
 */
package app.ui2;

import android.app.Activity;
import android.view.ScaleGestureDetector;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FullScreenImageActivity;

import androidx.camera.core.ZoomState;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final Activity activity;

    public ScaleListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        ZoomState zoomState;
        switch (this.mode) {
            case 0:
                CameraActivity cameraActivity = (CameraActivity) this.activity;
                // With no bound camera, or no zoom state yet, the gesture is not handled.
                if (cameraActivity.cameraBinding == null || (zoomState = cameraActivity.cameraBinding.getCameraInfo().getZoomState().getValue()) == null) {
                    return false;
                }
                float scaleFactor = zoomState.getZoomRatio() * scaleGestureDetector.getScaleFactor();
                float upper = zoomState.getMaxZoomRatio();
                float lower = zoomState.getMinZoomRatio();
                // The product of the zoom ratio and the gesture factor is clamped, with the minimum
                // ratio as the floor and the maximum as the ceiling.
                float max = Math.max(lower, Math.min(scaleFactor, upper));
                // For example, a ratio of 2.0 times a factor of 1.5 is 3.0, and with a max ratio
                // of 2.5 the camera is set to 2.5. The same clamped value goes to
                // highlightZoomButton.
                cameraActivity.cameraBinding.getCameraControl().setZoomRatio(max);
                cameraActivity.highlightZoomButton(max);
                return true;
            default:
                FullScreenImageActivity fullScreenImageActivity = (FullScreenImageActivity) this.activity;
                // The image scale stays between 1x and 5x. For example, 4.0 times 1.5 gives 6.0,
                // which is held at 5.0 before applyTransform is called.
                fullScreenImageActivity.scale = Math.max(1.0f, Math.min(fullScreenImageActivity.scale * scaleGestureDetector.getScaleFactor(), 5.0f));
                fullScreenImageActivity.applyTransform();
                return true;
        }
    }
}
