/*
 * Holds one key, created here from an id string, whose values are android.util.Range;
 * SessionBuilder.build reads it.
 */
package cameraimpl;

import android.util.Range;

/** The capture option of the expected frame rate (CameraX keeps its own key private). */
public final class CaptureStreamConfig {
    public static final CaptureKeyOption FRAME_RATE_RANGE = CaptureKeyOption.create("camerax.core.captureConfig.expectedFrameRate", Range.class);
}
