/*
 * Wraps an option set in Camera2ImplConfig at construction. optionFor turns a camera2
 * CaptureRequest key into the matching CameraX option, so values stored under that option apply to
 * capture requests.
 */
package app.camera2config;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.core.impl.Config;

/** Kind 14: capture-request options (CameraX's Camera2ImplConfig) over a frozen option set. */
public final class CaptureOptions {
    public final int kind;
    public final Camera2ImplConfig config;

    public CaptureOptions(int kind, Config options) {
        this.kind = kind;
        this.config = new Camera2ImplConfig(options);
    }

    public static Config.Option optionFor(CaptureRequest.Key key) {
        return Camera2ImplConfig.createCaptureRequestOption(key);
    }
}
