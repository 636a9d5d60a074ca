/*
 * Immutable value holding four stream settings, with toBuilder to start an editable copy. The
 * fields are final, but the objects they point to are shared rather than cloned.
 */
package cameraimpl;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.DynamicRange;

import app.capture.OptionValuesBuilder;
import captureoptions.CaptureOptions;

/** A suggested stream (CameraX's StreamSpec): resolution, options, frame rate and dynamic range. */
public final class DefaultOptionValues {
    public final Size resolution;
    public final CaptureOptions implementationOptions;
    public final Range frameRateRange;
    public final DynamicRange dynamicRange;

    public DefaultOptionValues(Size resolution, CaptureOptions implementationOptions, Range frameRateRange, DynamicRange dynamicRange) {
        this.resolution = resolution;
        this.implementationOptions = implementationOptions;
        this.frameRateRange = frameRateRange;
        this.dynamicRange = dynamicRange;
    }

    /**
     * Copies each reference into a new OptionValuesBuilder, so reassigning a builder field leaves
     * this object unchanged, while both still point at the same options, range and dynamic range.
     */
    public OptionValuesBuilder toBuilder() {
        OptionValuesBuilder builder = new OptionValuesBuilder();
        builder.resolution = resolution;
        builder.implementationOptions = implementationOptions;
        builder.frameRateRange = frameRateRange;
        builder.dynamicRange = dynamicRange;
        return builder;
    }
}
