/*
 * Exposes CameraX's background-executor option, wrapped as a CaptureKeyOption so it can be used
 * wherever that type is expected.
 */
package threading;

import cameraimpl.CaptureKeyOption;

/** The background-executor option (CameraX's ThreadConfig.OPTION_BACKGROUND_EXECUTOR). */
public final class ThreadConfig {
    public static final CaptureKeyOption BACKGROUND_EXECUTOR = new CaptureKeyOption(androidx.camera.core.internal.ThreadConfig.OPTION_BACKGROUND_EXECUTOR);
}
