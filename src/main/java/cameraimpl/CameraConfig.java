/*
 * Read-only ImageAnalysis config over a frozen OptionsBundle, exposing typed keys for CameraX's
 * ImageAnalysisConfig options and lookups with a default. Its values are those in the bundle
 * passed at construction, and MutableConfig.build is the usual way one is made.
 */
package cameraimpl;

import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageInputConfig;

/**
 * The config of the copied ImageAnalysis (CameraX's ImageAnalysisConfig). The copy's option names
 * are misleading: ANALYSIS_MODE is the backpressure strategy, MIRRORED whether output rotation is
 * on, LEGACY_KEY the image reader provider and BACKPRESSURE_STRATEGY the output image format.
 */
public final class CameraConfig extends Config {
    public static final CaptureKeyOption ANALYSIS_MODE = new CaptureKeyOption(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY);
    public static final CaptureKeyOption QUEUE_DEPTH = new CaptureKeyOption(ImageAnalysisConfig.OPTION_IMAGE_QUEUE_DEPTH);
    public static final CaptureKeyOption MIRRORED = new CaptureKeyOption(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_ROTATION_ENABLED);
    public static final CaptureKeyOption LEGACY_KEY = new CaptureKeyOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER);
    public static final CaptureKeyOption PIXEL_SHIFT_OVERRIDE = new CaptureKeyOption(ImageAnalysisConfig.OPTION_ONE_PIXEL_SHIFT_ENABLED);
    public static final CaptureKeyOption BACKPRESSURE_STRATEGY = new CaptureKeyOption(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_FORMAT);

    public CameraConfig(OptionsBundle bundle) {
        super(bundle.bundle);
    }

    /**
     * Unwraps the CaptureKeyOption and asks the bundle; an unset key yields defaultValue, so a
     * null default lets callers tell that the option is absent.
     */
    public Object getOption(CaptureKeyOption option, Object defaultValue) {
        return options.retrieveOption(option.option, defaultValue);
    }

    public int getInputFormat() {
        // Falls back to YUV_420_888 when no input format was set; a stored value that is not an
        // Integer fails the cast with ClassCastException.
        return (Integer) options.retrieveOption(ImageInputConfig.OPTION_INPUT_FORMAT, android.graphics.ImageFormat.YUV_420_888);
    }
}
