/*
 * Seek bar listener for the camera review video. While the user drags, the video is paused and the
 * label follows the thumb. On release the video seeks to the chosen point and resumes only if it
 * was playing before the drag.
 */
package app.ui2;

import android.widget.SeekBar;
import android.widget.VideoView;

import info.evromex.atag.CameraActivity;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    public final CameraActivity activity;
    public boolean wasPlaying;
    public final VideoView videoView;

    public SeekListener(CameraActivity cameraActivity, VideoView videoView) {
        this.activity = cameraActivity;
        this.videoView = videoView;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user drags update the label; progress changes set from code are left alone.
        if (z) {
            this.activity.binding.positionText.setText(CameraActivity.formatDuration(i));
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        boolean isPlaying = this.videoView.isPlaying();
        // Remembered for onStopTrackingTouch. The ticker is removed so it does not move the thumb
        // during the drag.
        this.wasPlaying = isPlaying;
        if (isPlaying) {
            this.videoView.pause();
            CameraActivity cameraActivity = this.activity;
            cameraActivity.mainHandler.removeCallbacks(cameraActivity.playbackTicker);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.videoView.seekTo(seekBar.getProgress());
        if (this.wasPlaying) {
            this.videoView.start();
            CameraActivity cameraActivity = this.activity;
            cameraActivity.mainHandler.post(cameraActivity.playbackTicker);
        }
    }
}
