/*
 * Loads CameraX's camera2 device quirk list once, when this class is first used, and shares it
 * through a static field.
 */
package app.camera2quirks;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.impl.Quirks;

/** The camera2 device quirks (DeviceQuirks.getAll()) as FlashQuirkHelper reads them. */
public final class QuirkRegistry {
    public static final Quirks quirks = DeviceQuirks.getAll();
}
