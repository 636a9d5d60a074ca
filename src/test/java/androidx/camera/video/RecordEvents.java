/*
 * All three events share zero-valued stats and output options that point at the given file, so
 * tests can feed a listener without a running Recorder.
 */
package androidx.camera.video;

import android.net.Uri;

import java.io.File;

/**
 * The events a Recorder gives its listener, made here because their factories are package-private
 * in CameraX.
 */
public final class RecordEvents {
    private RecordEvents() {
    }

    /**
     * Zero duration and zero bytes, with audio disabled and no amplitude.
     */
    private static RecordingStats stats() {
        return RecordingStats.of(0, 0, AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null,
                AudioStats.AUDIO_AMPLITUDE_NONE, 0));
    }

    public static VideoRecordEvent start(File file) {
        return VideoRecordEvent.start(new FileOutputOptions.Builder(file).build(), stats());
    }

    public static VideoRecordEvent finalized(File file) {
        return VideoRecordEvent.finalize(new FileOutputOptions.Builder(file).build(), stats(),
                OutputResults.of(Uri.fromFile(file)));
    }

    public static VideoRecordEvent failed(File file, int error) {
        // The output URI is Uri.EMPTY and the cause is null; error is passed through as the
        // finalize error code.
        return VideoRecordEvent.finalizeWithError(new FileOutputOptions.Builder(file).build(), stats(),
                OutputResults.of(Uri.EMPTY), error, null);
    }
}
