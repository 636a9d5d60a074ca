/*
 * Runs when the review VideoView's media is prepared. It sizes the seek bar to the video length,
 * sets the duration and zero-position labels, starts playback, switches the play/pause icon, and
 * posts playbackTicker on mainHandler. CameraClickListener removes that same runnable before
 * finishing.
 */
package app.ui2;

import android.media.MediaPlayer;
import android.widget.VideoView;

import info.evromex.atag.CameraActivity;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final CameraActivity activity;
    public final VideoView videoView;

    public VideoPreparedListener (CameraActivity cameraActivity, VideoView videoView) {
        this.activity = cameraActivity;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // VideoView reports the length in milliseconds, so the seek bar's range is in milliseconds
        // too.
        int duration = videoView.getDuration();
        CameraActivity cameraActivity = this.activity;
        cameraActivity.binding.seekBar.setMax(duration);
        cameraActivity.binding.durationText.setText(CameraActivity.formatDuration(duration));
        cameraActivity.binding.positionText.setText(CameraActivity.formatDuration(0));
        videoView.start();
        cameraActivity.setPlayPauseIcon(true);
        cameraActivity.mainHandler.post(cameraActivity.playbackTicker);
    }
}
