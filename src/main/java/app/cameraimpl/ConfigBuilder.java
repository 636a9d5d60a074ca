/*
 * A mutable option set backed by a fresh MutableOptionsBundle. put inserts an option's value or
 * replaces the value already there, and ConfigFactory later freezes the bundle.
 */
package app.cameraimpl;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;

/** A mutable option set (CameraX's MutableOptionsBundle). */
public final class ConfigBuilder {
    public final MutableOptionsBundle bundle = MutableOptionsBundle.create();

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public void put(Config.Option option, Object value) {
        bundle.insertOption(option, value);
    }
}
