/*
 * Self-reposting Runnable for the camera screen. Mode 0 updates the recording time label every 500
 * ms, and any other mode moves the review seek bar and position label every 100 ms. Each run posts
 * itself again on the main handler only while a recording or playback is going on, so the loop
 * stops on its own once that ends.
 */
package app.ui2;

import android.os.SystemClock;
import android.widget.TextView;
import android.widget.VideoView;

import info.evromex.atag.CameraActivity;

import java.util.Locale;

public final class ProgressUpdater implements Runnable {
    public final int mode;
    public final CameraActivity activity;

    public ProgressUpdater(CameraActivity cameraActivity, int i) {
        this.mode = i;
        this.activity = cameraActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                CameraActivity cameraActivity = this.activity;
                if (cameraActivity.activeRecording != null) {
                    long j = cameraActivity.recordingStartMillis;
                    // Elapsed time is measured against recordingStartMillis on the elapsedRealtime
                    // clock, so the start value must come from that same clock.
                    long elapsedRealtime = SystemClock.elapsedRealtime() - j;
                    TextView textView = cameraActivity.binding.recordingText;
                    Locale locale = Locale.US;
                    Object[] objArr = new Object[2];
                    // Shown as minutes and zero-padded seconds. For example, 125000 ms gives 2:05.
                    objArr[0] = Long.valueOf(elapsedRealtime / 60000);
                    objArr[1] = Long.valueOf((elapsedRealtime / 1000) % 60);
                    textView.setText(String.format(locale, "%d:%02d", objArr));
                    cameraActivity.mainHandler.postDelayed(this, 500L);
                    return;
                }
                return;
            default:
                CameraActivity cameraActivity2 = this.activity;
                VideoView videoView = cameraActivity2.binding.reviewVideo;
                if (videoView.isPlaying()) {
                    int currentPosition = videoView.getCurrentPosition();
                    cameraActivity2.binding.seekBar.setProgress(currentPosition);
                    cameraActivity2.binding.positionText.setText(CameraActivity.formatDuration(currentPosition));
                    // Once the video is paused or finished there is no repost, so the runnable
                    // must be posted again from elsewhere to resume.
                    cameraActivity2.mainHandler.postDelayed(this, 100L);
                    return;
                }
                return;
        }
    }
}
