/*
 * Turns a ConfigBuilder's bundle into CameraX's immutable OptionsBundle through
 * OptionsBundle.from.
 */
package app.cameraimpl;

import androidx.camera.core.impl.OptionsBundle;

/** Freezes a ConfigBuilder into CameraX's immutable OptionsBundle. */
public final class ConfigFactory {
    public static OptionsBundle copyOf(ConfigBuilder builder) {
        return OptionsBundle.from(builder.bundle);
    }
}
