/*
 * Config builder tagged with an int kind, built on a MutableConfig over a ConfigBuilder.
 */
package builders;

import androidx.camera.core.impl.MutableOptionsBundle;

import cameraimpl.ConfigBuilder;
import cameraimpl.MutableConfig;

/** Kind 1: the builder of the copied ImageAnalysis config. */
public final class CameraBuilder extends MutableConfig {
    public final int kind;

    public CameraBuilder(int kind) {
        // The one-argument form starts from a fresh, empty MutableOptionsBundle wrapped in a
        // ConfigBuilder.
        this(new ConfigBuilder(MutableOptionsBundle.create()), kind);
    }

    public CameraBuilder(ConfigBuilder options, int kind) {
        super(options);
        this.kind = kind;
    }
}
