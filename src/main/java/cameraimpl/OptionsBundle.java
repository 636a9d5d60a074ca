/*
 * Wraps a CameraX OptionsBundle: from takes a ConfigBuilder's current options, and CameraConfig
 * unwraps bundle in its constructor.
 */
package cameraimpl;

/** A frozen copy of a ConfigBuilder (CameraX's OptionsBundle). */
public final class OptionsBundle {
    public final androidx.camera.core.impl.OptionsBundle bundle;

    public OptionsBundle(androidx.camera.core.impl.OptionsBundle bundle) {
        this.bundle = bundle;
    }

    public static OptionsBundle from(ConfigBuilder builder) {
        return new OptionsBundle(androidx.camera.core.impl.OptionsBundle.from(builder.bundle));
    }
}
