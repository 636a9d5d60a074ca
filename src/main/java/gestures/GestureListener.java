/*
 * One detector listener serving two screens, chosen by kind. Kind 1 casts activity to
 * CameraActivity and kind 2 casts it to FullScreenImageActivity, and each callback returns false
 * at once for the other kind.
 */
package gestures;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FullScreenImageActivity;

/**
 * Single-finger gestures. Kind 1: a tap on the camera preview focuses and meters there. Kind 2: a
 * double tap on the full-screen image zooms to 2x, or back to 1x and centred.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final Activity activity;

    public GestureListener(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Claims the down event only for kind 1, so a caller that returns the detector's result keeps
     * receiving that gesture.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        return kind == 1;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (kind != 1) {
            return false;
        }
        CameraActivity cameraActivity = (CameraActivity) activity;
        // Nothing to focus before a bind has succeeded.
        if (cameraActivity.cameraBinding == null) {
            return false;
        }
        // The tap coordinates are view coordinates in previewView, which its metering point
        // factory maps to a camera metering point.
        MeteringPoint point = cameraActivity.binding.previewView.getMeteringPointFactory()
                .createPoint(e.getX(), e.getY());
        cameraActivity.cameraBinding.getCameraControl()
                .startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        if (kind != 2) {
            return false;
        }
        FullScreenImageActivity a = (FullScreenImageActivity) activity;
        // Any scale above 1 resets to 1 and recentres; otherwise the scale goes to 2 and the pan
        // stays as it is, so 1.5 becomes 1 and 1 becomes 2.
        if (a.scale > 1f) {
            a.scale = 1f;
            a.translateX = 0f;
            a.translateY = 0f;
        } else {
            a.scale = 2f;
        }
        a.applyTransform();
        return true;
    }
}
