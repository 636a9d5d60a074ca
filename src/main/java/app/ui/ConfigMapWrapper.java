/*
 * Immutable pair of a camera's StreamConfigurationMap and its OutputSizesCorrector, so the two
 * travel together. Both fields are final and set only in the constructor.
 */
package app.ui;

import android.hardware.camera2.params.StreamConfigurationMap;

import androidx.camera.camera2.internal.compat.workaround.OutputSizesCorrector;

/** A StreamConfigurationMap with the output-size corrector of its camera (CameraX's wrapper has no public constructor). */
public final class ConfigMapWrapper {
    public final StreamConfigurationMap map;
    public final OutputSizesCorrector corrector;

    public ConfigMapWrapper(StreamConfigurationMap map, OutputSizesCorrector corrector) {
        this.map = map;
        this.corrector = corrector;
    }
}
