/*
 * Three static output keys: two wrap CameraX ImageOutputConfig options and one is created here
 * from an id string.
 */
package cameraimpl;

import androidx.camera.core.impl.ImageOutputConfig;

import resolution.ResolutionSelector;

/**
 * Output options of the copied ImageAnalysis config (CameraX's ImageOutputConfig keys). The
 * selector key holds the copy's own ResolutionSelector, so it is a key of its own.
 */
public final class OutputOptions {
    public static final CaptureKeyOption DEFAULT_RESOLUTION = new CaptureKeyOption(ImageOutputConfig.OPTION_DEFAULT_RESOLUTION);
    public static final CaptureKeyOption TARGET_ASPECT_RATIO = new CaptureKeyOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO);
    /**
     * The value stored under this key must be a resolution.ResolutionSelector, the class the key
     * is created with.
     */
    public static final CaptureKeyOption RESOLUTION_SELECTOR = CaptureKeyOption.create("camerax.core.imageOutput.copiedResolutionSelector", ResolutionSelector.class);
}
