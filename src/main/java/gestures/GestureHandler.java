package gestures;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;

import info.evromex.atag.CameraActivity;

/**
 * Single-finger gestures. Kind 1: a tap on the camera preview focuses and meters there.
 */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final Activity activity;

    public GestureHandler(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        CameraActivity cameraActivity = (CameraActivity) activity;
        // Nothing to focus before a bind has succeeded.
        if (cameraActivity.cameraBinding == null) {
            return false;
        }
        MeteringPoint point = cameraActivity.binding.previewView.getMeteringPointFactory()
                .createPoint(e.getX(), e.getY());
        cameraActivity.cameraBinding.getCameraControl()
                .startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
        return true;
    }
}
