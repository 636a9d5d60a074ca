/*
 * Builds, once when the class is loaded, the default configuration for image analysis. The
 * defaults are a 640x480 target resolution, surface occupancy priority 1 and target aspect ratio
 * 0. They also set SDR dynamic range and a resolution selector that pairs the default aspect ratio
 * policy with a resolution policy bounded by DefaultSizes.DEFAULT_BOUND_SIZE and fallback rule 1.
 */
package app.camera.analysis;

import android.util.Size;

import androidx.camera.core.DynamicRange;

import builders.CameraBuilder;

import cameraimpl.CameraConfig;
import cameraimpl.CaptureKeyOption;
import cameraimpl.Config;
import cameraimpl.ConfigBuilder;
import cameraimpl.DynamicRangeOptions;
import cameraimpl.OptionsBundle;
import cameraimpl.OutputOptions;

import resolution.AspectRatioPolicy;
import resolution.ResolutionPolicy;
import resolution.ResolutionSelector;

import sizes.DefaultSizes;

public final class ImageAnalysisDefaults {

    /**
     * Shared by every ImageAnalysisUseCase.getDefaultConfig call.
     */
    public final static CameraConfig DEFAULT_CONFIG;

    static {
        Size defaultTargetResolution = new Size(640, 480);
        DynamicRange dynamicRange = DynamicRange.SDR;
        AspectRatioPolicy aspectRatio = AspectRatioPolicy.DEFAULT;
        Size boundSize = DefaultSizes.DEFAULT_BOUND_SIZE;
        ResolutionPolicy resolutionPolicy = new ResolutionPolicy();
        resolutionPolicy.boundSize = boundSize;
        resolutionPolicy.fallbackRule = 1;
        ResolutionSelector selector = new ResolutionSelector(aspectRatio, resolutionPolicy);

        // All options go into this builder's option set before it is frozen below.
        CameraBuilder builder = new CameraBuilder(1);
        CaptureKeyOption resolutionOption = OutputOptions.DEFAULT_RESOLUTION;
        ConfigBuilder options = builder.options;
        options.put(resolutionOption, defaultTargetResolution);
        options.put(Config.SURFACE_OCCUPANCY_PRIORITY, 1);
        options.put(OutputOptions.TARGET_ASPECT_RATIO, 0);
        options.put(OutputOptions.RESOLUTION_SELECTOR, selector);
        if (!dynamicRange.equals(dynamicRange)) {
            throw new UnsupportedOperationException("ImageAnalysis currently only supports SDR");
        }
        options.put(DynamicRangeOptions.DYNAMIC_RANGE, dynamicRange);

        // The finished options are wrapped in a CameraConfig, so later changes must be made in
        // this block.
        DEFAULT_CONFIG = new CameraConfig(OptionsBundle.from(options));
    }
}
