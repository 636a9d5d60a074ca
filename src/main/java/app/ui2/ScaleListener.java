package app.ui2;

import android.app.Activity;
import android.view.ScaleGestureDetector;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FullScreenImageActivity;

import app.camera.analysis.q0_2;

/**
 * Mode 0 zooms the camera and any other mode scales a full-screen image. activity must be of the
 * matching type.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final Activity activity;

    public ScaleListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        q0_2 zoomState;
        switch (this.mode) {
            case 0:
                CameraActivity cameraActivity = (CameraActivity) this.activity;
                // Returns false, leaving the gesture unconsumed, when there is no camera binding
                // or the queried value is null.
                if (cameraActivity.cameraBinding == null || (zoomState = (q0_2) cameraActivity.cameraBinding.c.q.b.k().d()) == null) {
                    return false;
                }
                float scaleFactor = zoomState.b() * scaleGestureDetector.getScaleFactor();
                float upper = zoomState.a();
                float lower = zoomState.c();
                // The product of b() and the gesture factor is clamped, with c() as the floor and
                // a() as the ceiling.
                float max = Math.max(lower, Math.min(scaleFactor, upper));
                cameraActivity.cameraBinding.c.p.a(max);
                cameraActivity.highlightZoomButton(max);
                return true;
            default:
                FullScreenImageActivity fullScreenImageActivity = (FullScreenImageActivity) this.activity;
                // Image scale stays between 1x and 5x, e.g. 4.0 times a factor of 1.5 becomes 5.0.
                fullScreenImageActivity.scale = Math.max(1.0f, Math.min(fullScreenImageActivity.scale * scaleGestureDetector.getScaleFactor(), 5.0f));
                fullScreenImageActivity.applyScale();
                return true;
        }
    }
}
