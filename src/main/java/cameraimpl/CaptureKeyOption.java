/*
 * Thin wrapper that lets option keys pass through this package's config types while still holding
 * the CameraX Config.Option.
 */
package cameraimpl;

import androidx.camera.core.impl.Config;

/** One option key of the copied ImageAnalysis config, over CameraX's Config.Option. */
public final class CaptureKeyOption {
    public final Config.Option option;

    public CaptureKeyOption(Config.Option option) {
        this.option = option;
    }

    /**
     * Makes a new key from an id string and a value type, as FRAME_RATE_RANGE does.
     */
    public static CaptureKeyOption create(String id, Class valueClass) {
        return new CaptureKeyOption(Config.Option.create(id, valueClass));
    }
}
