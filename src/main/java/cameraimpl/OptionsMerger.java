/*
 * Immutable wrapper over a CameraX Config, with a static merge.
 */
package cameraimpl;

/** A read-only option set of the copied ImageAnalysis, over a CameraX Config. */
public class OptionsMerger {
    public final androidx.camera.core.impl.Config options;

    public OptionsMerger(androidx.camera.core.impl.Config options) {
        this.options = options;
    }

    /** The options of both; where both set one, b's value wins. */
    public static OptionsMerger merge(OptionsMerger a, OptionsMerger b) {
        // A null argument is passed on as null instead of being dereferenced, so either side may
        // be missing.
        return new OptionsMerger(androidx.camera.core.impl.Config.mergeConfigs(a == null ? null : a.options, b == null ? null : b.options));
    }
}
