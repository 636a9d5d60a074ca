/*
 * Holds a ConfigBuilder and turns it into a CameraConfig.
 */
package cameraimpl;

/** A use-case config builder of the copied ImageAnalysis; build() freezes its options. */
public class MutableConfig {
    public final ConfigBuilder options;

    public MutableConfig(ConfigBuilder options) {
        this.options = options;
    }

    public Config build() {
        // Snapshots the options at call time, so later puts do not reach a config that was already
        // built.
        return new CameraConfig(OptionsBundle.from(options));
    }
}
