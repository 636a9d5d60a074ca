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

/**
 * One listener class serves every camera control; the action code given to the constructor picks
 * the branch that onClick runs.
 */
public final class CameraClickListener implements View.OnClickListener {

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
                activity.setVideoMode(false);
                return;
            case 1:
                activity.setVideoMode(true);
                return;
            case 2: // cycle the flash mode
                // Flash cycles 2 to 1 to 0 and back to 2; any other stored value restarts the
                // cycle at 2.
                int nextFlash = (activity.captureMode == 2) ? 1
                        : (activity.captureMode == 1) ? 0 : 2;
                activity.captureMode = nextFlash;
                app.camera.analysis.M_2 imageCapture = activity.captureUseCase;
                if (imageCapture != null) {
                    if (nextFlash != 0 && nextFlash != 1 && nextFlash != 2) {
                        if (nextFlash != 3) {
                            throw new IllegalArgumentException(L.e_2.i("Invalid flash mode: ", nextFlash));
                        }
                        if (imageCapture.t_3.a == null) {
                            throw new IllegalArgumentException("ScreenFlash not set for FLASH_MODE_SCREEN");
                        }
                        if (imageCapture.c() != null) {
                            B.D_2 camera = imageCapture.c();
                            if ((camera != null ? camera.f().c() : -1) != 0) {
                                throw new IllegalArgumentException("Not a front camera despite setting FLASH_MODE_SCREEN");
                            }
                        }
                    }
                    // The mode write and the I() call both happen while holding imageCapture.p.
                    synchronized (imageCapture.p) {
                        imageCapture.r = nextFlash;
                        imageCapture.I();
                    }
                }

                // The button shows the "on" icon and white tint only for mode 2, and
                // flashAutoLabel is visible only for mode 0.
                boolean showOn = activity.captureMode == 2;
                boolean showOff = activity.captureMode == 0;

                activity.binding.flashButton.setImageResource(showOn
                        ? R.drawable.ic_flash_on_selector : R.drawable.ic_flash_off_selector);
                activity.binding.flashAutoLabel.setVisibility(showOff ? View.VISIBLE : View.GONE);
                activity.binding.flashButton.setColorFilter(activity.getColor(showOn ? android.R.color.white : R.color.atag_primary));

                return;
            case 3: // cycle the self-timer: off, 3 s, 10 s
                // zoomStep holds the timer value: 0 to 3 to 10 to 0, and any other value resets to
                // 0.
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
                // The click does nothing while a recording is active.
                if (activity.activeRecording == null) {
                    activity.lensFacing = activity.lensFacing == 0 ? 1 : 0;
                    // The label names the lens to switch to, so lensFacing 0 shows swap_to_back.
                    activity.binding.swapButton.setText(activity.lensFacing == 0
                            ? R.string.swap_to_back
                            : R.string.swap_to_front);
                    activity.bindCameraUseCases();
                }
                return;
            case 5:
                CameraActivity cameraActivity = this.activity;
                PopupMenu popup = new PopupMenu(cameraActivity, view);
                Q.g_2[] qualities = CameraActivity.videoQualities;

                // Item ids stay the array index, because VideoQualityMenuListener reads them back
                // as indexes. The display order is reversed: with 4 qualities, index 3 gets order
                // 0 and index 0 gets order 3.
                for (int i = qualities.length - 1; i >= 0; --i) {
                    popup.getMenu().add(0, i, qualities.length - 1 - i,
                            cameraActivity.getString(CameraActivity.qualityLabelIds[i]));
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
                // Selectors only switch while nothing is recording.
                if (activity.activeRecording == null) {
                    activity.cameraSelector = activity.cameraSelector == z.o_2.c
                            ? z.o_2.b
                            : z.o_2.c;
                    activity.bindCameraUseCases();
                }
                return;
            case 11:
                activity.binding.captureButton.performHapticFeedback(
                        android.view.HapticFeedbackConstants.VIRTUAL_KEY);

                if (activity.videoMode) {
                    // A press during a recording stops it and starts nothing new.
                    if (activity.activeRecording != null) {
                        activity.activeRecording.close();
                        return;
                    }
                    // The fallback binding is tried once; if it still leaves no video use case,
                    // the press does nothing.
                    if (activity.videoUseCase == null) {
                        activity.bindFallbackUseCases();
                        if (activity.videoUseCase == null)
                            return;
                    }

                    File movDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), "ATag");
                    // If the folder is missing and cannot be created, a toast is shown and no
                    // recording starts.
                    if (!movDir.exists() && !movDir.mkdirs()) {
                        Toast.makeText(activity, R.string.error_create_dir,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    File file = new File(movDir, "ATag_" + System.currentTimeMillis() + ".mp4");
                    Q.m_2 outputOptions = new Q.m_2(new Q.d_2(0L, 0L, file));
                    Q.C_2 recorder = (Q.C_2) activity.videoUseCase.J();

                    Context context = z.c_2.B(activity);
                    boolean withAudio;
                    // Audio is requested only when the RECORD_AUDIO check returns 0 (granted).
                    // Otherwise the recording runs silent. The second check, on the derived
                    // context, throws if it returns -1 (denied).
                    if (q0.f_2.a(activity, "android.permission.RECORD_AUDIO") == 0) {
                        if (q0.f_2.b(context, "android.permission.RECORD_AUDIO") == -1)
                            throw new SecurityException("Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted.");
                        t.j_2.j("The Recorder this recording is associated to doesn't support audio.",
                                ((Q.e_2) Q.C_2.l(recorder.B_3)).b.e != 0);
                        withAudio = true;
                    } else {
                        withAudio = false;
                    }

                    Executor executor = q0.e_2.a(activity);
                    G.e_2 clickListener = new G.e_2(activity, 4, file);
                    t.j_2.i(executor, "Listener Executor can't be null.");

                    // Reserve a recording id and register the pending recording with the recorder
                    IOException recordingException = null;
                    Q.h recording = null;
                    int recordingError = 0;
                    long recordingId;
                    // The id is reserved under recorder.g before the state is checked, so a
                    // refused or failed start still uses up an id.
                    synchronized (recorder.g) {
                        recordingId = recorder.n + 1L;
                        recorder.n = recordingId;

                        // Ordinals 1 and 2 take the pending recording m, and 4 and 5 take the
                        // active one l; both lead to the exception below. The other listed states
                        // register a new pending recording. The try block always breaks, so it
                        // never falls into case 4.
                        switch (recorder.i.ordinal()) {
                            case 1:
                            case 2:
                                recording = recorder.m;
                                Objects.requireNonNull(recording);
                                break;
                            case 0:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                                // When idle, the recorder must have neither a pending recording
                                // nor an active one.
                                if (recorder.i == Q.B_2.IDLING) {
                                    t.j_2.j("Expected recorder to be idle but a recording is either pending or in progress.",
                                            recorder.l == null && recorder.m == null);
                                }

                                try {
                                    Q.h pendingRecord = new Q.h(outputOptions, executor, clickListener,
                                            withAudio, recordingId);
                                    // An IOException here is not thrown; error code 5 and the
                                    // exception are kept and reported after the lock is released.
                                    pendingRecord.m(context);
                                    recorder.m = pendingRecord;
                                    Q.B_2 state2 = recorder.i;
                                    // From IDLING and from ERROR a task is posted on recorder.d,
                                    // variant 0 and 1 respectively. Other states only move to
                                    // PENDING_RECORDING.
                                    if (state2 == Q.B_2.IDLING) {
                                        recorder.z(Q.B_2.PENDING_RECORDING);
                                        recorder.d.execute(new Q.p_2(recorder, 0));
                                    } else if (state2 == Q.B_2.ERROR) {
                                        recorder.z(Q.B_2.PENDING_RECORDING);
                                        recorder.d.execute(new Q.p_2(recorder, 1));
                                    } else {
                                        recorder.z(Q.B_2.PENDING_RECORDING);
                                    }
                                    break;
                                } catch (IOException e) {
                                    recordingException = e;
                                    recordingError = 5;
                                    break;
                                }
                            case 4:
                            case 5:
                                recording = recorder.l;
                                break;
                            default:
                                break;
                        }
                    }

                    // This is thrown outside the lock, after the id has already been consumed.
                    if (recording != null) {
                        throw new IllegalStateException("A recording is already in progress. "
                                + "Previous recordings must be stopped before a new recording can be started.");
                    }

                    Q.h newRecording;
                    // On failure, a fresh record with the same id goes to recorder.j together with
                    // the error. activeRecording is still set, with the final flag true.
                    if (recordingError != 0) {
                        Objects.toString(recordingException);
                        newRecording = new Q.h(outputOptions, executor, clickListener,
                                withAudio, recordingId);
                        recorder.j(newRecording, recordingError, recordingException);
                        activity.activeRecording = new Q.E_2(recorder, recordingId, outputOptions, true);
                    } else {
                        activity.activeRecording = new Q.E_2(recorder, recordingId, outputOptions, false);
                    }
                } else {
                    CapturePhotoTask capture = new CapturePhotoTask(activity, 0);
                    // A timer of 0 captures at once. Otherwise the capture button stays disabled
                    // while the countdown from zoomStep runs, and the capture happens when it
                    // ends.
                    if (activity.zoomStep == 0) {
                        capture.run();
                    } else {
                        activity.binding.countdownLabel.setVisibility(View.VISIBLE);
                        activity.binding.captureButton.setEnabled(false);
                        activity.startCountdown(activity.zoomStep, capture);
                    }
                }
                return;
            case 12:
                activity.resetPreview();
                return;
            // The remaining action confirms the result, and only when an output file exists.
            // isPlaying selects the video or the image MIME type for the media scan.
            default:
                CameraActivity cameraActivity1 = this.activity;
                if (cameraActivity1.outputFile != null) {
                    String mimeType;

                    if (cameraActivity1.isPlaying)
                        mimeType = "video/mp4";
                    else
                        mimeType = "image/jpeg";

                    android.media.MediaScannerConnection.scanFile(
                            cameraActivity1,
                            new String[]{ cameraActivity1.outputFile.getAbsolutePath() },
                            new String[]{ mimeType },
                            null);
                    if (cameraActivity1.isPlaying) {
                        cameraActivity1.mainHandler.removeCallbacks(cameraActivity1.playbackTicker);
                        cameraActivity1.binding.videoView.stopPlayback();
                    }
                    // The field is cleared before finishing, so a repeated click fails the null
                    // check.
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
