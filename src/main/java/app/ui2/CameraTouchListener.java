/*
 * Touch listener for the camera view that feeds every event to the activity's pinch detector and
 * single-pointer events to the given gesture detector.
 */
package app.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import info.evromex.atag.CameraActivity;

public final class CameraTouchListener implements View.OnTouchListener {
    public final CameraActivity activity;
    public final GestureDetector gestureDetector;

    public CameraTouchListener(CameraActivity cameraActivity, GestureDetector gestureDetector) {
        this.activity = cameraActivity;
        this.gestureDetector = gestureDetector;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        activity.scaleDetector.onTouchEvent(motionEvent);
        // Events with two or more pointers go only to the pinch detector. Returning true consumes
        // every event either way.
        if (motionEvent.getPointerCount() < 2) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        return true;
    }
}
