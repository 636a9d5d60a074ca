package info.evromex.atag;

import databinding.ActivityCameraBinding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.viewbinding.ViewBindings;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LiveData;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import tasks.ActionRunnable;

import timers.CountdownTask;

import gestures.GestureListener;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;

import app.capture.CameraCallbacks;

import app.ui2.CameraClickListener;
import app.ui2.CameraTouchListener;
import app.ui2.CapturePhotoTask;
import app.ui2.DismissFinishListener;
import app.ui2.OrientationListener;
import app.ui2.PermissionDialogListener;
import app.ui2.ProgressUpdater;
import app.ui2.ScaleListener;

/**
 * Camera activity with photo and video capture, quick zoom buttons, pinch-to-zoom
 * and a review screen for the last captured file.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Parallel to QUALITY_LABEL_IDS: the saved preference index selects an entry in both arrays,
     * so they must keep the same length and order.
     */
    public static final Quality[] VIDEO_QUALITIES = {
            Quality.SD,
            Quality.HD,
            Quality.FHD,
            Quality.UHD,
    };
    /**
     * Label for the entry at the same index in VIDEO_QUALITIES; adding a quality without a label
     * here would make onCreate read past the end of this array.
     */
    public static final int[] QUALITY_LABEL_IDS = {
            2131755109,
            2131755111,
            2131755108,
            2131755110,
    };

// ─────────────────────────────────────────────────────────────────────────────
// CONSTANTS
// ─────────────────────────────────────────────────────────────────────────────
    private static final String PREFS_CAMERA = "atag_camera";
    private static final String PREF_VIDEO_QUALITY_INDEX = "video_quality_index";
    /**
     * Index 2 selects Quality.FHD, the same value the currentQuality field starts with.
     */
    private static final int DEFAULT_VIDEO_QUALITY_INDEX = 2;


    // ── View binding ─────────────────────────────────────────────────────────
    public ActivityCameraBinding binding;
    // ── Camera state ──────────────────────────────────────────────────────────
    public ProcessCameraProvider cameraProvider;
    public CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    public boolean audioMode = false;
    /**
     * Written into the CAPTURE_MODE option every time image capture is built.
     */
    public int captureMode = 2;
    public Quality currentQuality = Quality.FHD;
    public int deviceRotation = 0;
    public int zoomStep = 0;
    public File outputFile;
    public boolean isPlaying = false;
    /**
     * Non-null while recording; setAudioEnabled ignores mode changes until it is cleared, and
     * onDestroy closes it.
     */
    public Recording activeRecording = null;
    public long recordingStartMillis = 0;
    public boolean audioPermissionRequested = false;

    /**
     * CameraX use cases
     */
    public ImageCapture captureUseCase;
    public VideoCapture videoUseCase;
    public Preview previewUseCase;
    /**
     * Stays null until a bind succeeds, so applyZoom does nothing before then.
     */
    public Camera cameraBinding;

    /** Orientation listener, enabled while the activity is resumed. */
    public OrientationListener orientationListener;

    /**
     * Used as the capture target and, in photo mode only, as the preview target; video mode always
     * uses 1 for the preview.
     */
    public int lensFacing = 1;

    public ScaleGestureDetector scaleDetector;
    /**
     * One worker thread; onDestroy calls shutdown, which lets queued tasks finish but refuses new
     * ones.
     */
    public final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── RecordingTicker / PlaybackTicker ──────────────────────────────────────
    // Stored as named fields so mainHandler.removeCallbacks() can cancel them.
    public final ProgressUpdater recordingTicker = new ProgressUpdater(this, 0);
    /**
     * Kept in a field because resetPreview cancels it through mainHandler.removeCallbacks.
     */
    public final ProgressUpdater playbackTicker  = new ProgressUpdater(this, 1);

    /**
     * Set in onCreate and used for the active quick-zoom button text, so it must be resolved
     * before any highlightZoomButton call.
     */
    public int accentColor;

    // ─────────────────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Formats a millisecond duration as {@code m:ss}.
     *
     * <p>Uses {@link Locale#US} so the output does not depend on the device locale.
     */
    public static String formatDuration(int durationMs) {
        // Integer division truncates and minutes do not wrap at the hour: 61999 ms gives "1:01"
        // and 3600000 ms gives "60:00".
        int totalSeconds = durationMs / 1000;
        int minutes      = totalSeconds / 60;
        int seconds      = totalSeconds % 60;
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Stops any video playback in progress, deletes the reviewed file and restores
     * the camera preview and shutter button.
     */
    public final void resetPreview() {
        // Stop playback
        if (isPlaying) {
            // Cancels pending playback ticks before the view stops and its file is deleted.
            mainHandler.removeCallbacks(playbackTicker);
            binding.reviewVideo.stopPlayback();
        }

        // Delete the last captured file
        if (outputFile != null && outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }
        // Cleared so a second reset does not touch the deleted file.
        outputFile = null;

        // Restore the preview UI
        binding.reviewContainer.setVisibility(View.GONE);
        binding.playbackBar.setVisibility(View.GONE);
        // Drops the image of the file that was just deleted.
        binding.reviewImage.setImageURI(null);

        // Re-enable the shutter
        binding.shutterButton.setEnabled(true);
    }

    /**
     * Hides or shows the camera controls; the quality label is only shown in video mode.
     */
    public final void setControlsHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        binding.topBar.setVisibility(visibility);
        binding.flipButton.setVisibility(visibility);
        binding.closeButton.setVisibility(visibility);
        binding.zoomBar.setVisibility(visibility);
        binding.modeBar.setVisibility(visibility);
        // The quality label appears only when the controls are visible and video mode is on.
        binding.qualityLabel.setVisibility(hidden || !audioMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    public final void setPlayPauseIcon(boolean playing) {
        binding.playPauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; setContentView attaches it below, once every required view
        // has been found.
        View root = getLayoutInflater().inflate(2131427356, null, false);
        ImageButton flipButton = (ImageButton) requireView(root, 2131230838);
        ImageButton closeButton = (ImageButton) requireView(root, 2131230839);
        ImageButton playPauseButton = (ImageButton) requireView(root, 2131230840);
        MaterialButton retakeButton = (MaterialButton) requireView(root, 2131230843);
        ImageButton shutterButton = (ImageButton) requireView(root, 2131230848);
        MaterialButton saveButton = (MaterialButton) requireView(root, 2131230849);
        View spacerView = requireView(root, 2131230856);
        ImageButton flashButton = (ImageButton) requireView(root, 2131230877);
        TextView ratioLabel = (TextView) requireView(root, 2131230878);
        ImageButton timerButton = (ImageButton) requireView(root, 2131230879);
        TextView countdownText = (TextView) requireView(root, 2131230900);
        TextView statusText = (TextView) requireView(root, 2131230981);
        FrameLayout statusContainer = (FrameLayout) requireView(root, 2131230982);
        View flashOverlay = requireView(root, 2131230985);
        ImageButton photoModeButton = (ImageButton) requireView(root, 2131231082);
        LinearLayout modeBar = (LinearLayout) requireView(root, 2131231083);
        ImageButton videoModeButton = (ImageButton) requireView(root, 2131231084);
        PreviewView previewView = (PreviewView) requireView(root, 2131231182);
        ImageView reviewImage = (ImageView) requireView(root, 2131231185);
        FrameLayout reviewContainer = (FrameLayout) requireView(root, 2131231186);
        MaterialSwitch modeSwitch = (MaterialSwitch) requireView(root, 2131231188);
        LinearLayout settingsRow = (LinearLayout) requireView(root, 2131231189);
        VideoView reviewVideo = (VideoView) requireView(root, 2131231190);
        TextView qualityLabel = (TextView) requireView(root, 2131231195);
        TextView timerLabel = (TextView) requireView(root, 2131231202);
        TextView recordingText = (TextView) requireView(root, 2131231335);
        FrameLayout recordingContainer = (FrameLayout) requireView(root, 2131231336);
        LinearLayout topBar = (LinearLayout) requireView(root, 2131231344);
        LinearLayout playbackBar = (LinearLayout) requireView(root, 2131231363);
        SeekBar seekBar = (SeekBar) requireView(root, 2131231364);
        TextView positionText = (TextView) requireView(root, 2131231365);
        TextView durationText = (TextView) requireView(root, 2131231366);
        TextView zoomOutButton = (TextView) requireView(root, 2131231385);
        TextView zoomResetButton = (TextView) requireView(root, 2131231386);
        LinearLayout zoomBar = (LinearLayout) requireView(root, 2131231387);
        TextView zoomInButton = (TextView) requireView(root, 2131231388);
        // Arguments are positional and must follow the constructor's order exactly.
        binding = new ActivityCameraBinding((FrameLayout) root, flipButton, closeButton,
                playPauseButton, retakeButton, shutterButton, saveButton, spacerView,
                flashButton, ratioLabel, timerButton, countdownText, statusText,
                statusContainer, flashOverlay, photoModeButton, modeBar,
                videoModeButton, previewView, reviewImage, reviewContainer, modeSwitch,
                settingsRow, reviewVideo, qualityLabel, timerLabel, recordingText,
                recordingContainer, topBar, playbackBar, seekBar, positionText,
                durationText, zoomOutButton, zoomResetButton, zoomBar, zoomInButton);

        setContentView(root);

        // Resolve the accent colour once; reused for highlighted text.
        accentColor = ContextCompat.getColor(this, R.color.atag_primary);

        // ── Capture buttons ───────────────────────────────────────────────────
        binding.flipButton.setOnClickListener(new CameraClickListener(this, 6));
        binding.closeButton.setOnClickListener(new CameraClickListener(this, 10));

        binding.shutterButton.setOnClickListener(new CameraClickListener(this, 11));

        binding.retakeButton.setOnClickListener(new CameraClickListener(this, 12));

        binding.saveButton.setOnClickListener(new CameraClickListener(this, 13));

        // ── Mode buttons ──────────────────────────────────────────────────────
        binding.photoModeButton.setOnClickListener(new CameraClickListener(this, 0));
        binding.videoModeButton.setOnClickListener(new CameraClickListener(this, 1));

        // ── Mode switch (PHOTO / VIDEO) ───────────────────────────────────────
        updateModeButtons(false);

        // Restore last-used quality from SharedPreferences.
        SharedPreferences qualityPrefs = getSharedPreferences(PREFS_CAMERA, MODE_PRIVATE);
        int savedIndex = qualityPrefs.getInt(PREF_VIDEO_QUALITY_INDEX, DEFAULT_VIDEO_QUALITY_INDEX);
        // Clamps a stored index that is out of range instead of throwing: 7 becomes 3 and -1
        // becomes 0.
        savedIndex = Math.max(0, Math.min(VIDEO_QUALITIES.length - 1, savedIndex));
        currentQuality = VIDEO_QUALITIES[savedIndex];
        binding.qualityLabel.setText(QUALITY_LABEL_IDS[savedIndex]);

        // Quality label.
        binding.qualityLabel.setOnClickListener(new CameraClickListener(this, 5));

        // Created disabled; onResume turns it on and onPause turns it off.
        orientationListener = (OrientationListener) new OrientationListener(this, this);

        // ── Photo-only controls ───────────────────────────────────────────────
        binding.flashButton.setOnClickListener(new CameraClickListener(this, 2));

        binding.timerButton.setOnClickListener(new CameraClickListener(this, 3));

        binding.ratioLabel.setOnClickListener(new CameraClickListener(this, 4));

        // ── Zoom quick-switch buttons ─────────────────────────────────────────
        binding.zoomOutButton.setOnClickListener(new CameraClickListener(this, 7));

        binding.zoomResetButton.setOnClickListener(new CameraClickListener(this, 8));

        binding.zoomInButton.setOnClickListener(new CameraClickListener(this, 9));

        // ── Pinch-to-zoom ─────────────────────────────────────────────────────
        ScaleListener listener = new ScaleListener(this, 0);
        scaleDetector = new ScaleGestureDetector(this, listener);
        GestureListener gestureHandler = new GestureListener(1, this);
        GestureDetector gestureDetector = new GestureDetector(this, gestureHandler);
        binding.previewView.setOnTouchListener(new CameraTouchListener(this, gestureDetector));

        // ── Permissions ───────────────────────────────────────────────────────
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the camera branch of onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // The provider arrives asynchronously on the main executor; until then cameraProvider
            // is null and both bind methods return at once.
            ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
            providerFuture.addListener(new ActionRunnable(this, 25, providerFuture),
                    ContextCompat.getMainExecutor(this));
        }
    }

    /**
     * Finds a required child view of the inflated layout, failing with the
     * resource name when it is missing.
     */
    private static View requireView(View root, int id) {
        View view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            // Names the missing resource, so a layout that does not match these IDs fails here
            // rather than later.
            throw new NullPointerException("Missing required view with ID: "
                    .concat(root.getResources().getResourceName(id)));
        }
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) orientationListener.disable();
        if (activeRecording != null) activeRecording.close();
        // Runs after the recording has been closed, so work queued on the executor can still
        // finish.
        cameraExecutor.shutdown();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Suspend orientation sensing while the app is backgrounded.
        if (orientationListener != null) orientationListener.disable();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resume orientation sensing only if the device can detect orientation.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public final void onBackPressed() {
        // While a capture is shown for review, Back discards it and returns to the preview instead
        // of leaving.
        if (binding.reviewContainer.getVisibility() == View.VISIBLE) {
            resetPreview();
        } else {
            super.onBackPressed();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PERMISSIONS
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, from a cancelled request, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 1) {
            if (granted) {
                ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
                providerFuture.addListener(new ActionRunnable(this, 25, providerFuture),
                        ContextCompat.getMainExecutor(this));
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showPermissionDialog(2131755308,
                        2131755307, true);
            } else {
                // The camera is required: a denial that can still be asked again ends the activity
                // too.
                Toast.makeText(this, 2131755106,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 2) {
            // Denying audio does not leave video mode; the dialog is shown without finishing.
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showPermissionDialog(2131755306,
                        2131755305, false);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MODE SWITCHING
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Switches between photo mode ({@code false}) and video mode with audio
     * ({@code true}). Ignored while a recording is active.
     *
     * <p>The {@code RECORD_AUDIO} permission is requested once, the first time video
     * mode is entered without it. In video mode the quality label replaces the
     * photo-only label and the photo controls are dimmed.
     *
     * @param enabled {@code true} for video mode, {@code false} for photo mode
     */
    public final void setAudioEnabled(boolean enabled) {
        // Calling with the current mode does nothing, so the UI and the binding are not reset.
        if (enabled == audioMode) return;
        if (activeRecording != null) return; // prevent mid-session mismatch

        // Request permission on the first audio-enable attempt in this session.
        if (enabled && !audioPermissionRequested
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Set before the request so each activity instance asks at most once, even if the user
            // denies.
            audioPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        }

        // The mode changes at once, without waiting for the asynchronous permission result.
        audioMode = enabled;
        updateModeButtons(enabled);
        binding.qualityLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.ratioLabel.setVisibility(enabled ? View.GONE : View.VISIBLE);

        float alpha = enabled ? 0.35f : 1.0f;
        binding.flashButton.setAlpha(alpha);
        binding.timerButton.setAlpha(alpha);

        // Video mode forces the preview setting to 1, so a rebind is only needed
        // when the photo setting differs from it, or when a fallback bind left a capture use case out.
        if ((lensFacing == 0 || captureUseCase == null || videoUseCase == null) && activeRecording == null) {
            bindCameraUseCases();
        }
    }


    /**
     * Sets the display zoom ratio, clamped to the hardware supported range.
     * Also highlights the nearest quick-zoom button.
     */
    public final void applyZoom(float ratio) {
        if (cameraBinding == null) return;
        // Read the current ZoomState to get the hardware-supported range.
        ZoomState state =
                cameraBinding.getCameraInfo().getZoomState().getValue();
        if (state == null) return;
        // With a range of 0.5 to 10, a request of 20 gives 10 and a request of 0.2 gives 0.5.
        float clamped = Math.max(state.getMinZoomRatio(), Math.min(ratio, state.getMaxZoomRatio()));
        cameraBinding.getCameraControl().setZoomRatio(clamped);
        // Highlights the clamped ratio, the one actually sent to the camera.
        highlightZoomButton(clamped);
    }

    /**
     * Shows a permission dialog with a positive action, a "Cancel" action, and —
     * optionally — a dismiss listener that finishes the activity (used for the
     * camera permission, which is mandatory).
     *
     * @param titleRes   string resource for the dialog title
     * @param messageRes string resource for the dialog body
     * @param finishOnDismiss {@code true} to finish the activity when the dialog is dismissed
     */
    public final void showPermissionDialog(int titleRes, int messageRes, boolean finishOnDismiss) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(2131755309,
                new PermissionDialogListener(this, 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();
        if (finishOnDismiss) {
            // A dismiss listener runs on every dismissal, including after the positive button.
            dialog.setOnDismissListener(new DismissFinishListener(this));
        }
        dialog.show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ZOOM AND MODE BUTTONS
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Highlights the quick-zoom button that matches the given ratio.
     */
    public final void highlightZoomButton(float ratio) {
        // Below 0.85 selects zoom-out, 1.5 and above selects zoom-in, and anything between selects
        // reset: 0.85 and 1.2 both select reset.
        TextView selected = ratio < 0.85f ? binding.zoomOutButton :
                ratio >= 1.5f ? binding.zoomInButton : binding.zoomResetButton;
        // Iterate over all three buttons uniformly: check, set background, and set text color.
        for (TextView btn : new TextView[]{binding.zoomOutButton, binding.zoomResetButton, binding.zoomInButton}) {
            boolean active = btn == selected;
            btn.setBackgroundResource(active
                    ? 2131165326
                    : 2131165333);
            // Inactive buttons use opaque white text.
            btn.setTextColor(active ? accentColor : 0xFFFFFFFF);
        }
    }

    /**
     * Highlights the photo mode button in photo mode and the video mode button
     * in video mode.
     */
    public final void updateModeButtons(boolean videoIsActive) {
        // Highlight the active mode button; leave the inactive one transparent.
        binding.photoModeButton.setBackgroundResource(videoIsActive ? android.R.color.transparent : 2131165325);
        binding.photoModeButton.setColorFilter(getColor(videoIsActive ? android.R.color.white : 2131034140));
        binding.videoModeButton.setBackgroundResource(videoIsActive ? 2131165325 : android.R.color.transparent);
        binding.videoModeButton.setColorFilter(getColor(videoIsActive ? 2131034140 : android.R.color.white));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CAMERAX SETUP
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Binds preview, image capture and video capture to the lifecycle as one
     * use-case group. Does nothing until the camera provider is available; if the
     * bind fails, {@link #bindFallbackUseCases()} is used instead.
     */
    public final void bindCameraUseCases() {
        if (cameraProvider == null) return;
        // Releases everything bound earlier, so each call leaves only the use cases created here.
        cameraProvider.unbindAll();

        // Video mode always uses 1 for the preview; photo mode uses the stored setting.
        int previewSetting = audioMode ? 1 : lensFacing;

        // ── Preview ───────────────────────────────────────────────────────────
        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetAspectRatio(previewSetting);
        previewUseCase = previewBuilder.build();
        previewUseCase.setSurfaceProvider(binding.previewView.getSurfaceProvider());

        // ── ImageCapture ──────────────────────────────────────────────────────
        ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
        captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        captureBuilder.setTargetAspectRatio(lensFacing);
        captureBuilder.setFlashMode(captureMode);
        captureUseCase = captureBuilder.build();

        // ── VideoCapture ──────────────────────────────────────────────────────
        Recorder recorder = new Recorder.Builder().setQualitySelector(buildQualityChoice()).build();
        videoUseCase = VideoCapture.withOutput(recorder);

        // ── Use-case group ────────────────────────────────────────────────────
        UseCaseGroup resolved = new UseCaseGroup.Builder().addUseCase(previewUseCase)
                .addUseCase(captureUseCase).addUseCase(videoUseCase).build();

        // Any failure to bind the full group drops to two use cases chosen by the current mode. On
        // that path the zoom highlight is not reset and no zoom observer is registered.
        try {
            cameraBinding = cameraProvider.bindToLifecycle(
                    this, cameraSelector, resolved);
        } catch (Exception e) {
            // Bind failed: fall back to preview with a single capture use case.
            bindFallbackUseCases();
            return;
        }

        // ── Setup after bind ──────────────────────────────────────────────────
        highlightZoomButton(1.0f);

        // Observe zoom-state changes, bound to this activity's lifecycle, to keep
        // the quick-zoom buttons in sync when the user pinches.
        Camera boundCamera = cameraBinding;
        if (boundCamera != null) {
            LiveData zoomState = boundCamera.getCameraInfo().getZoomState();
            CameraCallbacks observer = new CameraCallbacks(24, this);
            zoomState.removeObservers(this);
            zoomState.observe(this, observer);
        }
    }

    /**
     * Shows the remaining countdown seconds, ticking once per second; when it
     * reaches zero the countdown is hidden, the shutter re-enabled and the action run.
     */
    public final void startCountdown(int seconds,
                                     CapturePhotoTask action) {
        // The number is shown before the zero check, so a count of 0 or less runs the action at
        // once.
        binding.countdownText.setText(String.valueOf(seconds));

        if (seconds <= 0) {
            binding.countdownText.setVisibility(View.GONE);
            // The shutter is re-enabled only when the count reaches zero, not on the ticks before
            // it.
            binding.shutterButton.setEnabled(true);
            action.run();
            return;
        }

        // Each tick is posted on the main thread one second later; Rather than a loop,
        // CountdownTask carries the state to the next step.
        mainHandler.postDelayed(
                new CountdownTask(
                        this, seconds, action, 3),
                1000L
        );
    }

    /**
     * Builds the video quality choice: the current quality first, followed by the
     * remaining tiers, with a fallback based on the current quality.
     */
    public final QualitySelector buildQualityChoice() {
        // Ordered from UHD to SD, the reverse of VIDEO_QUALITIES.
        List<Quality> tiers = new ArrayList<>(
                Arrays.asList(
                        Quality.UHD,
                        Quality.FHD,
                        Quality.HD,
                        Quality.SD
                )
        );

        // Re-prioritise: chosen tier first, then the rest.
        tiers.remove(currentQuality);
        // Moves the chosen quality to the front: with currentQuality HD the order becomes HD, UHD,
        // FHD, SD. A quality not in the list is still added in front, giving five entries.
        tiers.add(0, currentQuality);

        return QualitySelector.fromOrderedList(
                tiers,
                FallbackStrategy.lowerQualityOrHigherThan(
                        currentQuality
                )
        );
    }

    /**
     * Fallback binding used when binding the full use-case group fails: binds the
     * preview with video capture in video mode, or with image capture in photo mode.
     */
    public final void bindFallbackUseCases() {
        // Same early return and unbind as the full bind. Exceptions from the binds below are not
        // caught here.
        if (cameraProvider == null) return;
        cameraProvider.unbindAll();

        // Video mode forces 1 for the preview, matching bindCameraUseCases.
        int previewSetting = audioMode ? 1 : lensFacing;

        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetAspectRatio(previewSetting);
        previewUseCase = previewBuilder.build();
        previewUseCase.setSurfaceProvider(binding.previewView.getSurfaceProvider());

        if (audioMode) {
            // Video config
            Recorder recorder = new Recorder.Builder().setQualitySelector(buildQualityChoice()).build();
            videoUseCase = VideoCapture.withOutput(recorder);

            // In video mode only preview and video are bound, so captureUseCase is null; code that
            // takes photos must check it.
            captureUseCase = null;
            cameraBinding = cameraProvider.bindToLifecycle(
                    this, cameraSelector, previewUseCase,
                    videoUseCase);
        } else {
            // Photo config
            ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
            captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
            captureBuilder.setTargetAspectRatio(lensFacing);
            captureBuilder.setFlashMode(captureMode);
            captureUseCase = captureBuilder.build();

            // In photo mode only preview and image capture are bound, so videoUseCase is null.
            videoUseCase = null;
            cameraBinding = cameraProvider.bindToLifecycle(
                    this, cameraSelector, previewUseCase,
                    captureUseCase);

        }
    }
}
