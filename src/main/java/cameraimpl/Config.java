/*
 * Base use-case config: it keeps the CameraX Config it was built on and always reports
 * IMAGE_ANALYSIS as its capture type, whatever options it holds.
 */
package cameraimpl;

import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

/** A use-case config of the copied ImageAnalysis; its capture type is image analysis. */
public class Config extends OptionsMerger {
    /**
     * The surface occupancy priority key, shared by every config.
     */
    public static final CaptureKeyOption SURFACE_OCCUPANCY_PRIORITY = new CaptureKeyOption(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY);

    public Config(androidx.camera.core.impl.Config options) {
        super(options);
    }

    public UseCaseConfigFactory.CaptureType getCaptureType() {
        return UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS;
    }
}
