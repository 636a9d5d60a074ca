/*
 * Handles taps on the camera screen's controls, one listener instance per control, with the
 * constant action picking the branch in onClick. Each branch reads and writes CameraActivity
 * fields directly (captureMode, zoomStep, lensFacing, cameraSelector, activeRecording, outputFile)
 * and updates the matching views through activity.binding. The shutter branch either starts or
 * stops a video recording, or hands a CapturePhotoTask to run at once or after a countdown. The
 * default branch returns the captured file's path and finishes the activity. While activeRecording
 * is non-null, the camera-switch branches do nothing and the shutter branch stops the recording
 * instead of starting one.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.R;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;

import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.core.content.ContextCompat;

public final class CameraClickListener implements View.OnClickListener {

    /**
     * Chooses the onClick branch. Values 0 to 12 have their own case, and any other value takes
     * the finish-with-result branch.
     */
    public final int action;
    public final CameraActivity activity;

    public CameraClickListener (CameraActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick (View view) {
        switch (action) {
            case 0:
                activity.setAudioEnabled(false);
                return;
            case 1:
                activity.setAudioEnabled(true);
                return;
            case 2: // cycle the flash mode
                // Cycles 2 → 1 → 0 → 2, and any other stored value also goes to 2; with the
                // ImageCapture flash constants that is off, on, auto, off.
                int nextFlash = (activity.captureMode == 2) ? 1
                        : (activity.captureMode == 1) ? 0 : 2;
                activity.captureMode = nextFlash;
                androidx.camera.core.ImageCapture imageCapture = activity.captureUseCase;
                // captureMode is updated even when no ImageCapture is bound; only the call on the
                // live use case is skipped.
                if (imageCapture != null) {
                    imageCapture.setFlashMode(nextFlash);
                }

                // The button shows the "off" icon and white tint only for mode 2, and
                // flashAutoLabel is visible only for mode 0.
                boolean showOn = activity.captureMode == 2;
                boolean showOff = activity.captureMode == 0;

                activity.binding.flashButton.setImageResource(showOn
                        ? R.drawable.ic_flash_off_selector : R.drawable.ic_flash_on_selector);
                activity.binding.statusText.setVisibility(showOff ? View.VISIBLE : View.GONE);
                activity.binding.flashButton.setColorFilter(activity.getColor(showOn ? android.R.color.white : R.color.atag_primary));

                return;
            case 3: // cycle the self-timer: off, 3 s, 10 s
                // Steps 0 → 3 → 10 → 0, and any other value resets to 0. The shutter branch later
                // passes this value to startCountdown.
                switch (activity.zoomStep) {
                    case 0:
                        activity.zoomStep = 3;
                        break;
                    case 3:
                        activity.zoomStep = 10;
                        break;
                    default:
                        activity.zoomStep = 0;
                        break;
                }

                // Zero hides the label and restores the white tint. Otherwise the label shows the
                // number, e.g. "10", and the button takes the primary tint.
                if (activity.zoomStep == 0) {
                    activity.binding.timerLabel.setVisibility(View.GONE);
                    activity.binding.timerButton.setColorFilter(activity.getColor(android.R.color.white));
                } else {
                    activity.binding.timerLabel.setText(String.valueOf(activity.zoomStep));
                    activity.binding.timerLabel.setVisibility(View.VISIBLE);
                    activity.binding.timerButton.setColorFilter(activity.getColor(R.color.atag_primary));
                }
                return;
            case 4:
                // The switch is ignored while activeRecording is set, so the bound use cases are
                // not rebuilt during a recording.
                if (activity.activeRecording == null) {
                    // Toggles 0 and 1, and any other value becomes 0. The label reads swap_to_back
                    // when the new value is 0.
                    activity.lensFacing = activity.lensFacing == 0 ? 1 : 0;
                    activity.binding.ratioLabel.setText(activity.lensFacing == 0
                            ? R.string.swap_to_back
                            : R.string.swap_to_front);
                    activity.bindCameraUseCases();
                }
                return;
            case 5:
                CameraActivity cameraActivity = this.activity;
                PopupMenu popup = new PopupMenu(cameraActivity, view);
                androidx.camera.video.Quality[] qualities = CameraActivity.VIDEO_QUALITIES;

                // Items are added from the last quality index down, with order
                // qualities.length-1-i, so with four qualities index 3 gets order 0 and is listed
                // first. The item id stays the array index, which VideoQualityMenuListener uses to
                // look up both VIDEO_QUALITIES and QUALITY_LABEL_IDS, so the two arrays must line
                // up index by index.
                for (int i = qualities.length - 1; i >= 0; --i) {
                    popup.getMenu().add(0, i, qualities.length - 1 - i,
                            cameraActivity.getString(CameraActivity.QUALITY_LABEL_IDS[i]));
                }

                popup.setOnMenuItemClickListener(new VideoQualityMenuListener(cameraActivity));
                popup.show();
                return;
            case 6:
                activity.finish();
                return;
            case 7:
                activity.applyZoom(0.6F);
                return;
            case 8:
                activity.applyZoom(1.0F);
                return;
            case 9:
                activity.applyZoom(2.0F);
                return;
            case 10: // switch between the two camera selectors
                if (activity.activeRecording == null) {
                    // The comparison is by reference: only DEFAULT_BACK_CAMERA leads to the front
                    // camera, and the front one or any other selector leads back to
                    // DEFAULT_BACK_CAMERA.
                    activity.cameraSelector = activity.cameraSelector == androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA
                            ? androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA
                            : androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA;
                    activity.bindCameraUseCases();
                }
                return;
            case 11:
                activity.binding.shutterButton.performHapticFeedback(
                        android.view.HapticFeedbackConstants.VIRTUAL_KEY);

                // audioMode selects the video-recording path; the photo path is the else branch.
                if (activity.audioMode) {
                    // A press while recording closes the active recording instead of starting
                    // another.
                    if (activity.activeRecording != null) {
                        activity.activeRecording.close();
                        return;
                    }
                    // If no video use case is bound, bindFallbackUseCases is tried once. If
                    // videoUseCase is still null afterwards, the press does nothing.
                    if (activity.videoUseCase == null) {
                        activity.bindFallbackUseCases();
                        if (activity.videoUseCase == null)
                            return;
                    }

                    File movDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), "ATag");
                    // mkdirs runs only when the folder is missing. If it fails, a toast is shown
                    // and no recording starts.
                    if (!movDir.exists() && !movDir.mkdirs()) {
                        Toast.makeText(activity, R.string.error_create_dir,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The name comes from the current time in milliseconds, so each press gets a
                    // new file unless two land in the same millisecond.
                    File file = new File(movDir, "ATag_" + System.currentTimeMillis() + ".mp4");
                    FileOutputOptions outputOptions = new FileOutputOptions.Builder(file).build();
                    // The cast relies on the video use case having been built with a Recorder
                    // output.
                    Recorder recorder = (Recorder) activity.videoUseCase.getOutput();

                    boolean withAudio;
                    // Audio is requested only when the RECORD_AUDIO check returns 0 (granted).
                    // Otherwise the recording runs silent.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                        withAudio = true;
                    } else {
                        withAudio = false;
                    }

                    // Recording events are delivered on the main thread to a
                    // RecordingEventListener that holds the target file.
                    Executor executor = ContextCompat.getMainExecutor(activity);
                    RecordingEventListener clickListener = new RecordingEventListener(activity, file);
                    PendingRecording pendingRecording = recorder.prepareRecording(activity, outputOptions);
                    if (withAudio) {
                        pendingRecording.withAudioEnabled();
                    }
                    // Keeping the handle is what lets the next shutter press stop the recording
                    // and what blocks the camera-switch branches.
                    activity.activeRecording = pendingRecording.start(executor, clickListener);
                } else {
                    CapturePhotoTask capture = new CapturePhotoTask(activity, 0);
                    // A timer value of 0 captures at once. Otherwise the countdown view is shown
                    // and the shutter is disabled so it can't be pressed again, and startCountdown
                    // receives the timer value and the task.
                    if (activity.zoomStep == 0) {
                        capture.run();
                    } else {
                        activity.binding.countdownText.setVisibility(View.VISIBLE);
                        activity.binding.shutterButton.setEnabled(false);
                        activity.startCountdown(activity.zoomStep, capture);
                    }
                }
                return;
            case 12:
                activity.resetPreview();
                return;
            default:
                CameraActivity cameraActivity1 = this.activity;
                // Any action outside 0 to 12 lands here. With no outputFile the tap is ignored.
                if (cameraActivity1.outputFile != null) {
                    String mimeType;

                    // The MIME type follows isPlaying, not the file name: video/mp4 while playing,
                    // image/jpeg otherwise.
                    if (cameraActivity1.isPlaying)
                        mimeType = "video/mp4";
                    else
                        mimeType = "image/jpeg";

                    // Registers the file with the media scanner, with no completion callback.
                    android.media.MediaScannerConnection.scanFile(
                            cameraActivity1,
                            new String[]{ cameraActivity1.outputFile.getAbsolutePath() },
                            new String[]{ mimeType },
                            null);
                    // The pending ticker posts are removed and playback is stopped before
                    // finishing, so playbackTicker no longer runs on mainHandler.
                    if (cameraActivity1.isPlaying) {
                        cameraActivity1.mainHandler.removeCallbacks(cameraActivity1.playbackTicker);
                        cameraActivity1.binding.reviewVideo.stopPlayback();
                    }
                    // The file is kept in a local before outputFile is cleared, and its path is
                    // returned in the file_path extra with RESULT_OK.
                    File saved = cameraActivity1.outputFile;
                    cameraActivity1.outputFile = null;
                    Intent data = new Intent();
                    data.putExtra("file_path", saved.getAbsolutePath());
                    cameraActivity1.setResult(android.app.Activity.RESULT_OK, data);
                    cameraActivity1.finish();
                }
        }
    }
}
