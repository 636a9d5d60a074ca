/*
 * Immutable holder of one CameraX Config; SessionOptions copies its keys into a session bundle.
 */
package captureoptions;

import androidx.camera.core.impl.Config;

/** Implementation options handed with a suggested stream (a CameraX Config). */
public final class CaptureOptions {
    public final Config options;

    public CaptureOptions(Config options) {
        this.options = options;
    }
}
