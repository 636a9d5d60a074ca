/*
 * Loads CameraX's camera-core device quirk list once, when this class is first used, and shares it
 * through a static field.
 */
package app.corequirks;

import androidx.camera.core.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.impl.Quirks;

/** The camera-core device quirks (DeviceQuirks.getAll()) as FlashQuirkHelper reads them. */
public final class CoreQuirkRegistry {
    public static final Quirks quirks = DeviceQuirks.getAll();
}
