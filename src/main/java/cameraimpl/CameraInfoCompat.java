/*
 * Exposes only the attached camera's quirks, as CameraX's Quirks collection.
 */
package cameraimpl;

import androidx.camera.core.impl.Quirks;

/** The camera info that onMergeConfig reads its quirks from. */
public interface CameraInfoCompat {
    Quirks getCameraQuirks();
}
