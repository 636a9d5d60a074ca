/*
 * A mutable builder whose four fields, all null until set, go unchanged into a new
 * DefaultOptionValues on each build call. One builder can therefore make several values.
 */
package app.capture;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.DynamicRange;

import captureoptions.CaptureOptions;
import cameraimpl.DefaultOptionValues;

/** Builds a DefaultOptionValues (CameraX's StreamSpec.Builder). */
public final class OptionValuesBuilder {
    public Size resolution;
    public CaptureOptions implementationOptions;
    public Range frameRateRange;
    public DynamicRange dynamicRange;

    public DefaultOptionValues build() {
        return new DefaultOptionValues(resolution, implementationOptions, frameRateRange, dynamicRange);
    }
}
