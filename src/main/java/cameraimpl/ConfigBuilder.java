/*
 * Mutable option set: from copies an existing config's options into a new bundle, and put writes
 * through to that bundle.
 */
package cameraimpl;

import androidx.camera.core.impl.MutableOptionsBundle;

/** A mutable option set of the copied ImageAnalysis (CameraX's MutableOptionsBundle). */
public final class ConfigBuilder {
    public final MutableOptionsBundle bundle;

    public ConfigBuilder(MutableOptionsBundle bundle) {
        this.bundle = bundle;
    }

    public static ConfigBuilder from(OptionsMerger config) {
        return new ConfigBuilder(MutableOptionsBundle.from(config.options));
    }

    /**
     * insertOption replaces any value already stored under the same key, so the last put wins.
     */
    public void put(CaptureKeyOption option, Object value) {
        bundle.insertOption(option.option, value);
    }
}
