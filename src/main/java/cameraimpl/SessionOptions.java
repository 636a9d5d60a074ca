/*
 * Mutable option bundle for repeating capture, filled by copying keys from CaptureOptions.
 */
package cameraimpl;

import androidx.camera.core.impl.MutableOptionsBundle;

import captureoptions.CaptureOptions;

/** The repeating-capture options of a SessionBuilder. */
public final class SessionOptions {
    public final ConfigBuilder options = new ConfigBuilder(MutableOptionsBundle.create());

    public void addImplementationOptions(CaptureOptions implementationOptions) {
        // Copies every key one by one and overwrites a key that is already present, so across two
        // calls the later options win.
        for (androidx.camera.core.impl.Config.Option option : implementationOptions.options.listOptions()) {
            options.bundle.insertOption(option, implementationOptions.options.retrieveOption(option));
        }
    }
}
