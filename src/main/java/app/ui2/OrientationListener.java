/*
 * Orientation listener for the camera screen that turns sensor degrees into a rotation index. It
 * passes that index to the capture use cases and turns the on-screen controls so they stay
 * upright. Work is done only when the index changes, and the last index is kept in the activity's
 * deviceRotation.
 */
package app.ui2;

import androidx.camera.video.VideoCapture;

import android.util.Rational;
import android.view.OrientationEventListener;
import android.view.View;

import databinding.ActivityCameraBinding;
import info.evromex.atag.CameraActivity;

public final class OrientationListener extends OrientationEventListener {
    public final CameraActivity activity;

    public OrientationListener(CameraActivity cameraActivity, CameraActivity cameraActivity2) {
        super(cameraActivity2);
        this.activity = cameraActivity;
    }

    @Override // android.view.OrientationEventListener
    public final void onOrientationChanged(int i) {
        float f;
        // A value of -1 is the listener's unknown orientation and is ignored.
        if (i == -1) {
            return;
        }
        // The circle is split into 90-degree sectors: [45,135) gives 3, [135,225) gives 2,
        // [225,315) gives 1, and the rest gives 0. For example, 100 degrees gives 3.
        int i2 = (i < 45 || i >= 135) ? (i < 135 || i >= 225) ? (i < 225 || i >= 315) ? 0 : 1 : 2 : 3;
        CameraActivity cameraActivity = activity;
        if (i2 == cameraActivity.deviceRotation) {
            return;
        }
        cameraActivity.deviceRotation = i2;
        androidx.camera.core.ImageCapture captureUseCase = cameraActivity.captureUseCase;
        if (captureUseCase != null) {
            captureUseCase.setTargetRotation(i2);
        }
        VideoCapture videoUseCase = cameraActivity.videoUseCase;
        // A recording in progress keeps its rotation; only a later recording picks up the change.
        if (videoUseCase != null && cameraActivity.activeRecording == null) {
            videoUseCase.setTargetRotation(i2);
        }
        // Index 1 turns the controls to 90 degrees, 2 to 180, 3 to -90, and 0 back to 0.
        if (i2 != 1) {
            if (i2 != 2) {
                f = i2 != 3 ? 0.0f : -90.0f;
            } else {
                f = 180.0f;
            }
        } else {
            f = 90.0f;
        }
        ActivityCameraBinding binding = cameraActivity.binding;
        View[] viewArr = {binding.flipButton, binding.modeSwitch, binding.flashButton, binding.timerButton, binding.shutterButton, binding.ratioLabel, binding.closeButton, binding.qualityLabel};
        for (int i3 = 0; i3 < 8; i3++) {
            View view = viewArr[i3];
            // Picks the equivalent angle nearest the view's current rotation. For example, going
            // from -90 to 180 is a gap of 270, so the view animates to -180 instead of the long
            // way round.
            float rotation = f - view.getRotation();
            if (rotation > 180.0f) {
                rotation = f - 360.0f;
            } else if (rotation < -180.0f) {
                rotation = f + 360.0f;
            } else {
                rotation = f;
            }
            view.animate().rotation(rotation).setDuration(220L).start();
        }
    }
}
