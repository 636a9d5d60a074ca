/*
 * One static key, the input dynamic range, wrapped for this package's config lookups.
 */
package cameraimpl;

import androidx.camera.core.impl.ImageInputConfig;

/** The input dynamic range option (CameraX's ImageInputConfig key). */
public final class DynamicRangeOptions {
    public static final CaptureKeyOption DYNAMIC_RANGE = new CaptureKeyOption(ImageInputConfig.OPTION_INPUT_DYNAMIC_RANGE);
}
