/*
 * Posted for each countdown step; it calls back into CameraActivity with one second fewer, so the
 * activity drives the whole count.
 */
package timers;

import app.ui2.CapturePhotoTask;
import info.evromex.atag.CameraActivity;

/**
 * One tick of the self-timer: posted a second after CameraActivity.startCountdown showed
 * {@code seconds}, it shows the next second down, which at zero runs the capture.
 */
public final class CountdownTask implements Runnable {
    public final CameraActivity activity;
    public final int seconds;
    public final CapturePhotoTask action;
    /** Always 3 (the camera countdown). */
    public final int kind;

    public CountdownTask(CameraActivity activity, int seconds, CapturePhotoTask action, int kind) {
        this.activity = activity;
        this.seconds = seconds;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // seconds is the value already on screen, so a task built with 3 calls startCountdown(2,
        // action). What happens at zero is up to startCountdown.
        activity.startCountdown(seconds - 1, action);
    }
}
