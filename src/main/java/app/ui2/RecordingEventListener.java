/*
 * Reacts to the events of one recording into file. Start records the start time, shows the
 * recording indicator, hides the other controls and posts the ticker. Finalize undoes all four,
 * then either reports a failure and deletes the file, or makes the file the reviewed output and
 * wires up video playback. Other event types, such as status updates, are ignored.
 */
package app.ui2;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import app.ui.MultiClickListener;
import info.evromex.atag.CameraActivity;
import info.evromex.atag.R;

import java.io.File;

/**
 * Events of the recording that CameraClickListener 11 started into {@code file}. Start shows the
 * recording indicator and its ticker; Finalize clears the recording and, when the file was
 * written, shows it on the review screen with its playback bar.
 */
public final class RecordingEventListener implements Consumer<VideoRecordEvent> {
    public final CameraActivity activity;
    public final File file;

    public RecordingEventListener(CameraActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void accept(VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Start) {
            // elapsedRealtime does not jump when the wall clock changes, so durations measured
            // from it stay correct.
            activity.recordingStartMillis = SystemClock.elapsedRealtime();
            activity.binding.recordingText.setText(CameraActivity.formatDuration(0));
            activity.binding.recordingContainer.setVisibility(View.VISIBLE);
            activity.setControlsHidden(true);
            activity.mainHandler.post(activity.recordingTicker);
        } else if (event instanceof VideoRecordEvent.Finalize) {
            // Cleared first, so the activity no longer holds a recording whatever the outcome
            // below.
            activity.activeRecording = null;
            // The ticker is stopped before the indicator is hidden, so it stops writing to that
            // view.
            activity.mainHandler.removeCallbacks(activity.recordingTicker);
            activity.binding.recordingContainer.setVisibility(View.GONE);
            activity.setControlsHidden(false);
            // A camera closed mid-recording (the app left the screen) still leaves the clip
            // written so far, so only other errors count as a failed capture.
            VideoRecordEvent.Finalize finalized = (VideoRecordEvent.Finalize) event;
            // On failure the method returns before outputFile, the review screen or the listeners
            // are touched, so an earlier review stays as it was.
            if (finalized.hasError() && finalized.getError() != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) {
                Toast.makeText(activity, R.string.camera_capture_failed, Toast.LENGTH_SHORT).show();
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }
            activity.outputFile = file;
            activity.isPlaying = true;
            VideoView videoView = activity.binding.reviewVideo;
            // The listeners are attached before setVideoURI, so preparation and completion already
            // reach them. The seek bar and play button are bound to this same VideoView.
            videoView.setOnPreparedListener(new VideoPreparedListener(activity, videoView));
            videoView.setOnCompletionListener(new CompletionHandler(activity, 0));
            activity.binding.seekBar.setOnSeekBarChangeListener(new SeekListener(activity, videoView));
            activity.binding.playPauseButton.setOnClickListener(new MultiClickListener(activity, 2, videoView));
            activity.binding.reviewImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(file));
            activity.binding.playbackBar.setVisibility(View.VISIBLE);
            activity.binding.reviewContainer.setVisibility(View.VISIBLE);
        }
    }
}
